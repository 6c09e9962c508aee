/*
 * Holds one chat message as a mutable bean and turns it into a JSONObject. Fields are filled
 * through the seven-argument constructor or the setters, and toJSONObject then reads them.
 * messageTime and messageTranslated live only in memory and are never written to the JSON. The
 * class declares MESSAGE_TYPE_ strings and SYSTEM_MESSAGE_ codes as values for messageType and
 * messageSystemMessageCode, but it never checks either field against them.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

public class MessageModel {

    private static final String TAG = "Message Model";

    private String messageId;
    private String messageText;
    private String messageSenderName;
    private String messageSenderId;
    private String messageType;
    private String messageReplyToId;
    private Date messageTime;
    /**
     * Left at 0 unless set, and serialized for every message type, not only audio ones.
     */
    private int messageAudioDuration;
    private String messageTranslated; //translated text
    private boolean messageIsRandomChat;
    /**
     * Defaults to 0, which matches none of the SYSTEM_MESSAGE_ codes (1 to 5), so a non-system
     * message carries 0 in the JSON.
     */
    private int messageSystemMessageCode;

    /**
     * The six type strings are plain values for readers of messageType to compare against; this
     * class stores whatever string it is given.
     */
    public static final String MESSAGE_TYPE_TEXT = "message_type_text";
    public static final String MESSAGE_TYPE_IMAGE = "message_type_image";
    public static final String MESSAGE_TYPE_AUDIO = "message_type_audio";
    public static final String MESSAGE_TYPE_VIDEO = "message_type_video";
    public static final String MESSAGE_TYPE_PROFILE = "message_type_profile";
    public static final String MESSAGE_TYPE_SYSTEM = "message_type_system";

    //system message codes
    public static final int SYSTEM_MESSAGE_NEW_FORUM = 1;
    public static final int SYSTEM_MESSAGE_NEW_FRIENDS = 2;
    public static final int SYSTEM_MESSAGE_NEW_MATCH =3;
    public static final int SYSTEM_MESSAGE_ENTER_RANDOM_CHAT =4;
    public static final int SYSTEM_MESSAGE_EXIT_RANDOM_CHAT =5;

    /**
     * The explicit false matches Java's default for a boolean field; every other field stays null
     * or 0 until a setter runs.
     */
    public MessageModel() {
        messageIsRandomChat = false;
    }

    /**
     * Leaves messageTime, messageAudioDuration, messageTranslated and messageSystemMessageCode at
     * their defaults. An audio duration or system code is therefore only non-zero in the JSON if
     * its setter is called before serializing.
     */
    public MessageModel(String messageId, String messageText, String messageSenderName, String messageSenderId, String messageType, String messageReplyToId, boolean messageIsRandomChat) {
        this.messageId = messageId;
        this.messageText = messageText;
        this.messageSenderName = messageSenderName;
        this.messageSenderId = messageSenderId;
        this.messageType = messageType;
        this.messageReplyToId = messageReplyToId;
        this.messageIsRandomChat = messageIsRandomChat;
    }

    /**
     * Copies nine fields into a new JSONObject under keys equal to the field names. With org.json,
     * putting a null value removes the key, so a message with no reply target has no
     * messageReplyToId key at all rather than a null entry. Because the return sits in finally,
     * any exception is logged and the partly filled object is still returned instead of
     * propagating.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("messageId", messageId);
            obj.put("messageText", messageText);
            obj.put("messageSenderName", messageSenderName);
            obj.put("messageSenderId", messageSenderId);
            obj.put("messageType", messageType);
            obj.put("messageReplyToId", messageReplyToId);
            obj.put("messageAudioDuration", messageAudioDuration);
            obj.put("messageIsRandomChat", messageIsRandomChat);
            obj.put("messageSystemMessageCode", messageSystemMessageCode);
        } catch (Exception e) {
            Log.e(TAG, "Error converting match object to JSON: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return obj;
        }

    }


    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }


    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(String messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public String getMessageSenderId() {
        return messageSenderId;
    }

    public void setMessageSenderId(String messageSenderId) {
        this.messageSenderId = messageSenderId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getMessageReplyToId() {
        return messageReplyToId;
    }

    public void setMessageReplyToId(String messageReplyToId) {
        this.messageReplyToId = messageReplyToId;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    public int getMessageAudioDuration() {
        return messageAudioDuration;
    }

    public void setMessageAudioDuration(int messageAudioDuration) {
        this.messageAudioDuration = messageAudioDuration;
    }

    public String getMessageTranslated() {
        return messageTranslated;
    }

    public void setMessageTranslated(String messageTranslated) {
        this.messageTranslated = messageTranslated;
    }

    public boolean isMessageIsRandomChat() {
        return messageIsRandomChat;
    }

    public void setMessageIsRandomChat(boolean messageIsRandomChat) {
        this.messageIsRandomChat = messageIsRandomChat;
    }

    public int getMessageSystemMessageCode() {
        return messageSystemMessageCode;
    }

    public void setMessageSystemMessageCode(int messageSystemMessageCode) {
        this.messageSystemMessageCode = messageSystemMessageCode;
    }
}
