/*
 * Mutable value object holding what one user card shows: an id, a display name, a photo name and
 * four integer counts. The constructor sets all seven fields at once. Each field has a plain
 * getter and setter with no validation, so the counts can be any int, including negatives.
 */
package com.bravilix.ldp_base.objects;

public class UserCardModel {

    private String userId, userName, photoName;
    private int teacherRating, heartCount, lessonCount, imageCount;

    /**
     * Argument order matters: the four ints are rating, hearts, lessons and images, in that order.
     * Swapping two of them still compiles.
     */
    public UserCardModel(String userId, String userName, String photoName, int teacherRating, int heartCount, int lessonCount, int imageCount) {
        this.userId = userId;
        this.userName = userName;
        this.photoName = photoName;
        this.teacherRating = teacherRating;
        this.heartCount = heartCount;
        this.lessonCount = lessonCount;
        this.imageCount = imageCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhotoName() {
        return photoName;
    }

    public void setPhotoName(String photoName) {
        this.photoName = photoName;
    }

    public int getTeacherRating() {
        return teacherRating;
    }

    public void setTeacherRating(int teacherRating) {
        this.teacherRating = teacherRating;
    }

    public int getHeartCount() {
        return heartCount;
    }

    public void setHeartCount(int heartCount) {
        this.heartCount = heartCount;
    }

    public int getLessonCount() {
        return lessonCount;
    }

    public void setLessonCount(int lessonCount) {
        this.lessonCount = lessonCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }
}
