/*
 * Represents a feed post together with a snapshot of its author's profile, and serializes it to a
 * JSONObject. The five-argument constructor copies name, age, location code, photo, mood and
 * gender out of a UserSimple at creation time. Later changes to that user therefore do not reach
 * the post unless the matching setters are called. Like and comment counters, the creation date
 * and the list of liking user ids start at 0 or null and are filled through setters. toJSONObject
 * writes every field except postIsBeingUpdated.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Post {

    private static final String TAG = "Post Model";

    private String postId;
    private String postImage;
    private String postText;
    /**
     * Comes from its own constructor parameter, separate from the user whose details are copied;
     * nothing here checks that the two belong together.
     */
    private String postAuthorId; //authors ID

    //author details copied from the user
    private String postAuthorName;
    private int postAuthorAge;
    private String postAuthorConnectedLocationCode;
    private String postAuthorPhoto; //not to be confused with postImage
    private String postAuthorMood;
    private String postAuthorGender;

    /**
     * The like counter and postUsersWhoLiked are separate fields; this class never keeps the count
     * equal to the list size.
     */
    private int postLikeCount;
    private int postCommentCount;
    private Date postDateCreated;
    /**
     * Null until setPostUsersWhoLiked is called.
     */
    private List<String> postUsersWhoLiked; //a list containing IDs of users who liked this post
    /**
     * Kept only in memory: it is the one field toJSONObject leaves out.
     */
    private boolean postIsBeingUpdated;



    /**
     * Leaves every field null, 0 or false for callers to fill through the setters.
     */
    public Post() {}


    /**
     * user must not be null, since six getters are called on it.
     */
    public Post(String postId, String postImage, String postText, String postAuthorId, UserSimple user) {
        this.postId = postId;
        this.postImage = postImage;
        this.postText = postText;
        this.postAuthorId = postAuthorId;
        this.postAuthorName = user.getUserName();
        this.postAuthorAge = user.getUserAge();
        this.postAuthorConnectedLocationCode = user.getUserConnectedLocationCode();
        this.postAuthorPhoto = user.getUserPhoto();
        this.postAuthorMood = user.getUserMood();
        this.postAuthorGender = user.getUserGender();
    }

    /**
     * Keys equal the field names. With org.json a null String value removes its key, so unset text
     * or image fields simply do not appear. postUsersWhoLiked is wrapped in a new JSONArray, and
     * postDateCreated is put in as the Date object itself. Any exception is logged, and because
     * the return is inside finally, the partly filled object is still returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("postId", postId);
            obj.put("postImage", postImage);
            obj.put("postText", postText);
            obj.put("postAuthorId", postAuthorId);
            obj.put("postLikeCount", postLikeCount);
            obj.put("postCommentCount", postCommentCount);
            obj.put("postDateCreated", postDateCreated);
            obj.put("postUsersWhoLiked", new JSONArray(postUsersWhoLiked));
            obj.put("postAuthorName", postAuthorName);
            obj.put("postAuthorAge", postAuthorAge);
            obj.put("postAuthorConnectedLocationCode", postAuthorConnectedLocationCode);
            obj.put("postAuthorPhoto", postAuthorPhoto);
            obj.put("postAuthorMood", postAuthorMood);
            obj.put("postAuthorGender", postAuthorGender);
        } catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return obj;
        }

    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getPostImage() {
        return postImage;
    }

    public void setPostImage(String postImage) {
        this.postImage = postImage;
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getPostAuthorId() {
        return postAuthorId;
    }

    public void setPostAuthorId(String postAuthorId) {
        this.postAuthorId = postAuthorId;
    }

    public int getPostLikeCount() {
        return postLikeCount;
    }

    public void setPostLikeCount(int postLikeCount) {
        this.postLikeCount = postLikeCount;
    }

    public int getPostCommentCount() {
        return postCommentCount;
    }

    public void setPostCommentCount(int postCommentCount) {
        this.postCommentCount = postCommentCount;
    }

    public Date getPostDateCreated() {
        return postDateCreated;
    }

    public void setPostDateCreated(Date postDateCreated) {
        this.postDateCreated = postDateCreated;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this post.
     */
    public List<String> getPostUsersWhoLiked() {
        return postUsersWhoLiked;
    }

    public void setPostUsersWhoLiked(List<String> postUsersWhoLiked) {
        this.postUsersWhoLiked = postUsersWhoLiked;
    }


    public boolean isPostIsBeingUpdated() {
        return postIsBeingUpdated;
    }

    public void setPostIsBeingUpdated(boolean postIsBeingUpdated) {
        this.postIsBeingUpdated = postIsBeingUpdated;
    }


    public String getPostAuthorName() {
        return postAuthorName;
    }

    public void setPostAuthorName(String postAuthorName) {
        this.postAuthorName = postAuthorName;
    }

    public int getPostAuthorAge() {
        return postAuthorAge;
    }

    public void setPostAuthorAge(int postAuthorAge) {
        this.postAuthorAge = postAuthorAge;
    }

    public String getPostAuthorConnectedLocationCode() {
        return postAuthorConnectedLocationCode;
    }

    public void setPostAuthorConnectedLocationCode(String postAuthorConnectedLocationCode) {
        this.postAuthorConnectedLocationCode = postAuthorConnectedLocationCode;
    }

    public String getPostAuthorPhoto() {
        return postAuthorPhoto;
    }

    public void setPostAuthorPhoto(String postAuthorPhoto) {
        this.postAuthorPhoto = postAuthorPhoto;
    }

    public String getPostAuthorMood() {
        return postAuthorMood;
    }

    public void setPostAuthorMood(String postAuthorMood) {
        this.postAuthorMood = postAuthorMood;
    }

    public String getPostAuthorGender() {
        return postAuthorGender;
    }

    public void setPostAuthorGender(String postAuthorGender) {
        this.postAuthorGender = postAuthorGender;
    }
}
