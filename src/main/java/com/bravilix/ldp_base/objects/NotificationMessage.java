/*
 * Builds an immutable notification payload. The constructor fixes the title, text, sender,
 * recipient and code, and toJSONObject maps them onto snake_case keys plus two extra keys. Nothing
 * can change after construction, so each different notification needs a new instance.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import org.json.JSONObject;

public class NotificationMessage {

    private static final String TAG = "NotificationMessage.java";

    private final String notificationTitle;
    private final String notificationText;
    private final String notificationSenderId;
    private final String notificationRecipientId;
    /**
     * Serialized as a string, not a number: a code of 3 becomes "3".
     */
    private final int notificationCode;




    public NotificationMessage(String title, String text, String senderId, String recipientId, int code) {
        this.notificationTitle = title;
        this.notificationText = text;
        this.notificationSenderId = senderId;
        this.notificationRecipientId = recipientId;
        this.notificationCode = code;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getNotificationSenderId() {
        return notificationSenderId;
    }

    public String getNotificationRecipientId() {
        return notificationRecipientId;
    }

    public int getNotificationCode() {
        return notificationCode;
    }

    /**
     * Reads through the getters rather than the fields. The "title" key always carries a fixed
     * literal, while "message" repeats the notification title, so the title appears under two
     * keys. Null sender or recipient ids drop their keys. The return in finally means a failure is
     * logged and the partial object is returned.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("notification_text", getNotificationText());
            obj.put("notification_title", getNotificationTitle());
            obj.put("notification_sender_id",getNotificationSenderId());
            obj.put("notification_recipient_id", getNotificationRecipientId());
            obj.put("notification_code", String.valueOf(getNotificationCode()));
            obj.put("title", "bravilix.ldp");
            obj.put("message", getNotificationTitle());
        } catch (Exception e) {
            Log.e(TAG, "Error converting match object to JSON: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return obj;
        }
    }
}
