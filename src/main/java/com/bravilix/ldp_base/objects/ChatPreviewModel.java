package com.bravilix.ldp_base.objects;

import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

/**
 * Model of one entry of the chat list: a chatroom as its owner sees it, with the partner's display
 * info and the last message copied in. Stored in Alerts/{userId}/Alert_Chats/{chatroomId}. An entry
 * with a null chatroomId is an ad placeholder in the chat list.
 */
public class ChatPreviewModel {

    /** ----- Class fields ----- */

    private static final String TAG = "ChatPreviewModel";
    private String chatroomId;
    private String lastMessage;
    private Date lastMessageTime;
    private String lastMessageType;
    private String partnerId;
    private String partnerName;
    private String partnerPhoto;
    private int unreadCount;


    /** ----- Constructors ----- */

    public ChatPreviewModel() {
    }

    /**
     * partnerId and partner are the user the owner of this preview sees. lastMessageTime stays null
     * and unreadCount 0; the server sets both.
     */
    public ChatPreviewModel(String chatroomId, String partnerId, String lastMessage, String lastMessageType, UserSimple partner) {
        this.chatroomId = chatroomId;
        this.partnerId = partnerId;
        this.lastMessage = lastMessage;
        this.lastMessageType = lastMessageType;

        // Populate partner info
        if (partner != null) {
            this.partnerName = partner.getUserName();
            this.partnerPhoto = partner.getUserPhoto();
        }
    }

    /** ----- Conversion methods ----- */

    public JSONObject toJSONObject() {
        // As in MatchModel, a null field leaves its key absent, because org.json removes a key
        // when it is given a null value.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("chatroomId", chatroomId);
            jsonObj.put("lastMessage", lastMessage);
            jsonObj.put("lastMessageTime", lastMessageTime);
            jsonObj.put("lastMessageType", lastMessageType);
            jsonObj.put("partnerId", partnerId);
            jsonObj.put("partnerName", partnerName);
            jsonObj.put("partnerPhoto", partnerPhoto);
            jsonObj.put("unreadCount", unreadCount);

        } catch (Exception e) {
            Log.e(TAG, "Error converting chat preview object to JSON: " + e.getMessage());
            e.printStackTrace();

        } finally {
            return jsonObj;
        }
    }

    /** ----- Getters and setters ----- */

    public String getChatroomId() {
        return chatroomId;
    }

    public void setChatroomId(String chatroomId) {
        this.chatroomId = chatroomId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getLastMessageType() {
        return lastMessageType;
    }

    public void setLastMessageType(String lastMessageType) {
        this.lastMessageType = lastMessageType;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getPartnerPhoto() {
        return partnerPhoto;
    }

    public void setPartnerPhoto(String partnerPhoto) {
        this.partnerPhoto = partnerPhoto;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
