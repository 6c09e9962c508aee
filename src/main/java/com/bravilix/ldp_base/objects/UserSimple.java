package com.bravilix.ldp_base.objects;

/**
 * The public display details of a user: the subset of User that posts, comments and matches copy.
 * Built by User.getUserSimple and SharedPrefUtil.loadSelfUserSimple.
 */
public class UserSimple {
    private String userName;
    private String userPhoto;
    private String userMood;
    private String userConnectedLocationCode;
    private int userAge;
    private String userGender;

    public UserSimple(String userName, String userPhoto, String userMood, String userConnectedLocationCode, int userAge, String userGender) {
        this.userName = userName;
        this.userPhoto = userPhoto;
        this.userMood = userMood;
        this.userConnectedLocationCode = userConnectedLocationCode;
        this.userAge = userAge;
        this.userGender = userGender;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getUserMood() {
        return userMood;
    }

    public String getUserConnectedLocationCode() {
        return userConnectedLocationCode;
    }

    public int getUserAge() {
        return userAge;
    }

    public String getUserGender() {
        return userGender;
    }
}
