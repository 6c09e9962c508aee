/*
 * Immutable record of an outgoing email. The constructor sets every field once, getters expose
 * them, and toJSONObject serialises them under snake_case keys, adding a fixed bracketed tag in
 * front of the title.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import org.json.JSONObject;

public class Email {

    /** ----- Class fields ----- */

    private static final String TAG = "Email.java";
    private final String emailTitle;
    private final String emailMessage;
    private final String emailSenderId;
    private final String emailSenderName;
    private final String emailRecipientId;
    private final String emailRecipientEmail;
    /**
     * Written to JSON as a number, unlike the string fields.
     */
    private final int emailCode;


    /** ----- Constructors ----- */

    public Email(String title, String message, String senderId, String senderName, String recipientId, String recipientEmail, int code) {
        this.emailTitle = title;
        this.emailMessage = message;
        this.emailSenderId = senderId;
        this.emailSenderName = senderName;
        this.emailRecipientId = recipientId;
        this.emailRecipientEmail = recipientEmail;
        this.emailCode = code;
    }

    /** ----- Getters ----- */

    public String getEmailTitle() {
        return emailTitle;
    }
    public String getEmailMessage() {
        return emailMessage;
    }
    public String getEmailSenderId() {
        return emailSenderId;
    }
    public String getEmailSenderName() {
        return emailSenderName;
    }
    public String getEmailRecipientId() {
        return emailRecipientId;
    }
    public String getEmailRecipientEmail() {
        return emailRecipientEmail;
    }
    public int getEmailCode() {
        return emailCode;
    }

    /** ----- Conversion methods ----- */

    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        // Null string fields are left out, since JSONObject.put with null removes the key; the
        // finally block returns the object even if a put fails.
        try {
            // The tag is added only in the JSON form, and getEmailTitle still returns the bare
            // title. A null title becomes the text "null" after the tag, because string
            // concatenation never yields null.
            jsonObj.put("email_title", "[DatePal] " + emailTitle);
            jsonObj.put("email_message", emailMessage);
            jsonObj.put("email_sender_id", emailSenderId);
            jsonObj.put("email_sender_name", emailSenderName);
            jsonObj.put("email_recipient_email", emailRecipientEmail);
            jsonObj.put("email_recipient_id", emailRecipientId);
            jsonObj.put("email_code", emailCode);

        } catch (Exception e) {
            Log.e(TAG, "Error converting match object to JSON: " + e.getMessage());
            e.printStackTrace();

        } finally {
            return jsonObj;
        }
    }


}
