/*
 * Plain model of a comment on a post, holding ids, text, author details and a time. The second
 * constructor snapshots the author's name, photo and gender from a UserSimple. toJSONObject
 * serialises every field except the time, under camelCase keys that match the field names.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class Comment {

    /** ----- Class fields ----- */

    private static final String TAG = "Comment Model";
    private String commentId;
    private String commentText;
    private String commentPostId;
    private String commentAuthorId;
    private String commentAuthorName;
    private String commentAuthorPhoto;
    private String commentAuthorGender;
    /**
     * Neither constructor sets this and toJSONObject does not write it, so it only moves through
     * its setter and getter.
     */
    private Date commentTime;

    /** ----- Constructors ----- */

    public Comment() {
    }

    /**
     * userSimple must not be null. Author details are copied once, so later changes to that
     * UserSimple do not reach this comment; commentTime stays null.
     */
    public Comment(String commentId, String commentText, String commentPostId, String commentAuthorId, UserSimple userSimple) {
        this.commentId = commentId;
        this.commentText = commentText;
        this.commentPostId = commentPostId;
        this.commentAuthorId = commentAuthorId;
        this.commentAuthorName = userSimple.getUserName();
        this.commentAuthorPhoto = userSimple.getUserPhoto();
        this.commentAuthorGender = userSimple.getUserGender();
    }

    /** ----- Conversion methods ----- */

    public JSONObject toJSONObject() {
        // A null field is left out of the result, because JSONObject.put with a null value removes
        // the key rather than storing JSON null.
        JSONObject jsonObj = new JSONObject();
        // Returning from finally means the caller always gets an object, holding whatever keys
        // were put before any failure; the caught exception is only logged.
        try {
            jsonObj.put("commentId", commentId);
            jsonObj.put("commentText", commentText);
            jsonObj.put("commentPostId", commentPostId);
            jsonObj.put("commentAuthorId", commentAuthorId);
            jsonObj.put("commentAuthorName", commentAuthorName);
            jsonObj.put("commentAuthorPhoto", commentAuthorPhoto);
            jsonObj.put("commentAuthorGender", commentAuthorGender);

        } catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();

        } finally {
            return jsonObj;
        }
    }

    /** ----- Getters and setters ----- */

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }

    public String getCommentAuthorName() {
        return commentAuthorName;
    }

    public void setCommentAuthorName(String commentAuthorName) {
        this.commentAuthorName = commentAuthorName;
    }

    public String getCommentAuthorId() {
        return commentAuthorId;
    }

    public void setCommentAuthorId(String commentAuthorId) {
        this.commentAuthorId = commentAuthorId;
    }

    public String getCommentPostId() {
        return commentPostId;
    }

    public void setCommentPostId(String commentPostId) {
        this.commentPostId = commentPostId;
    }

    public Date getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(Date commentTime) {
        this.commentTime = commentTime;
    }

    public String getCommentAuthorPhoto() {
        return commentAuthorPhoto;
    }

    public void setCommentAuthorPhoto(String commentAuthorPhoto) {
        this.commentAuthorPhoto = commentAuthorPhoto;
    }

    public String getCommentAuthorGender() {
        return commentAuthorGender;
    }

    public void setCommentAuthorGender(String commentAuthorGender) {
        this.commentAuthorGender = commentAuthorGender;
    }
}
