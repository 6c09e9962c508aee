/*
 * Model of a hello or match between two users, holding both sides' ids, emails, names and photos,
 * plus hello, matched and read flags and an event time. The full constructor copies names and
 * photos from two UserSimple objects, swapSenderRecipient mirrors the object to the other user's
 * point of view, and toJSONObject writes every field under its field name.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class MatchModel {

    /** ----- Class fields ----- */

    private static final String TAG = "MatchModel";
    private String matchId;
    private String matchSenderId;
    private String matchRecipientId;
    private boolean matchIsHello;
    private String matchSenderEmail;
    private String matchRecipientEmail;
    /**
     * The full constructor sets neither this flag, matchIsRead nor matchEventTime, so they start
     * as false, false and null until a setter runs.
     */
    private boolean matchIsMatched;
    private boolean matchIsRead;
    private Date matchEventTime;

    // Sender and recipient user info
    private String matchSenderName;
    private String matchSenderPhoto;
    private String matchRecipientName;
    private String matchRecipientPhoto;


    /** ----- Constructors ----- */

    public MatchModel() {
    }

    /**
     * Both UserSimple arguments must be non-null. Only names and photos are copied from them,
     * once, at construction.
     */
    public MatchModel(String matchId, String senderId, String recipientId, boolean isHello,
               String senderEmail, String recipientEmail, UserSimple senderSimple, UserSimple recipientSimple
               ) {
        this.matchId = matchId;
        this.matchSenderId = senderId;
        this.matchRecipientId = recipientId;
        this.matchIsHello = isHello;
        this.matchSenderEmail = senderEmail;
        this.matchRecipientEmail = recipientEmail;

        // Populate user info
        this.matchSenderName = senderSimple.getUserName();
        this.matchSenderPhoto = senderSimple.getUserPhoto();
        this.matchRecipientName = recipientSimple.getUserName();
        this.matchRecipientPhoto = recipientSimple.getUserPhoto();


    }

    /** ----- Utility methods ----- */

    public void swapSenderRecipient() {
        // Flip match object
        String tempSenderId = matchSenderId;
        // Each pair goes through a temporary so that neither value is lost. Only the four
        // sender/recipient pairs change; matchId, the flags and the event time stay as they are,
        // so calling this twice restores the original. For example, sender A to recipient B
        // becomes sender B to recipient A, with B's name and photo on the sender side.
        matchSenderId = matchRecipientId;
        matchRecipientId = tempSenderId;
        // Swap recipient and sender emails
        String tempSenderEmail = matchSenderEmail;
        matchSenderEmail = matchRecipientEmail;
        matchRecipientEmail = tempSenderEmail;
        // Swap user info
        String tempSenderName = matchSenderName;
        matchSenderName = matchRecipientName;
        matchRecipientName = tempSenderName;
        String tempSenderPhoto = matchSenderPhoto;
        matchSenderPhoto = matchRecipientPhoto;
        matchRecipientPhoto = tempSenderPhoto;
    }

    /** ----- Conversion methods ----- */

    public JSONObject toJSONObject() {
        // A null string or a null event time leaves its key out, as JSONObject.put with null
        // removes the key; the three booleans are always written.
        JSONObject jsonObj = new JSONObject();
        // Returning from finally hands back a possibly partial object if a put fails; the
        // exception is only logged.
        try {
            jsonObj.put("matchId", getMatchId());
            jsonObj.put("matchSenderId", getMatchSenderId());
            jsonObj.put("matchRecipientId", getMatchRecipientId());
            jsonObj.put("matchIsHello", isMatchIsHello());
            jsonObj.put("matchSenderEmail", getMatchSenderEmail());
            jsonObj.put("matchRecipientEmail", getMatchRecipientEmail());
            jsonObj.put("matchIsMatched", isMatchIsMatched());
            jsonObj.put("matchIsRead", isMatchIsRead());
            // The Date is stored as a Date object, not converted here to a number or a formatted
            // string.
            jsonObj.put("matchEventTime", getMatchEventTime());
            jsonObj.put("matchSenderName", matchSenderName);
            jsonObj.put("matchSenderPhoto", matchSenderPhoto);
            jsonObj.put("matchRecipientName", matchRecipientName);
            jsonObj.put("matchRecipientPhoto", matchRecipientPhoto);

        } catch (Exception e) {
            Log.e(TAG, "Error converting match object to JSON: " + e.getMessage());
            e.printStackTrace();

        } finally {
            return jsonObj;
        }
    }

    /** ----- Getters and setters ----- */

    public String getMatchId() {
        return matchId;
    }

    public void setMatchId(String matchId) {
        this.matchId = matchId;
    }

    public String getMatchSenderId() {
        return matchSenderId;
    }

    public void setMatchSenderId(String matchSenderId) {
        this.matchSenderId = matchSenderId;
    }

    public String getMatchRecipientId() {
        return matchRecipientId;
    }

    public void setMatchRecipientId(String matchRecipientId) {
        this.matchRecipientId = matchRecipientId;
    }

    /**
     * Boolean getters add the is prefix to the full field name, giving isMatchIsHello,
     * isMatchIsMatched and isMatchIsRead; toJSONObject reads the flags through them.
     */
    public boolean isMatchIsHello() {
        return matchIsHello;
    }

    public void setMatchIsHello(boolean matchIsHello) {
        this.matchIsHello = matchIsHello;
    }

    public String getMatchSenderEmail() {
        return matchSenderEmail;
    }

    public void setMatchSenderEmail(String matchSenderEmail) {
        this.matchSenderEmail = matchSenderEmail;
    }

    public String getMatchRecipientEmail() {
        return matchRecipientEmail;
    }

    public void setMatchRecipientEmail(String matchRecipientEmail) {
        this.matchRecipientEmail = matchRecipientEmail;
    }

    public boolean isMatchIsMatched() {
        return matchIsMatched;
    }

    public void setMatchIsMatched(boolean matchIsMatched) {
        this.matchIsMatched = matchIsMatched;
    }

    public boolean isMatchIsRead() {
        return matchIsRead;
    }

    public void setMatchIsRead(boolean matchIsRead) {
        this.matchIsRead = matchIsRead;
    }

    public Date getMatchEventTime() {
        return matchEventTime;
    }

    public void setMatchEventTime(Date matchEventTime) {
        this.matchEventTime = matchEventTime;
    }


    public String getMatchSenderName() {
        return matchSenderName;
    }

    public void setMatchSenderName(String matchSenderName) {
        this.matchSenderName = matchSenderName;
    }

    public String getMatchSenderPhoto() {
        return matchSenderPhoto;
    }

    public void setMatchSenderPhoto(String matchSenderPhoto) {
        this.matchSenderPhoto = matchSenderPhoto;
    }

    public String getMatchRecipientName() {
        return matchRecipientName;
    }

    public void setMatchRecipientName(String matchRecipientName) {
        this.matchRecipientName = matchRecipientName;
    }

    public String getMatchRecipientPhoto() {
        return matchRecipientPhoto;
    }

    public void setMatchRecipientPhoto(String matchRecipientPhoto) {
        this.matchRecipientPhoto = matchRecipientPhoto;
    }
}
