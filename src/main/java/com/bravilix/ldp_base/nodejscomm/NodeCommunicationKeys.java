/*
 * Holds the JSON field names used in request and response bodies, so senders and readers share one
 * spelling per key. Each value is sent or read exactly as written, so changing a string changes
 * what goes over the wire.
 */
package com.bravilix.ldp_base.nodejscomm;

public class NodeCommunicationKeys {

    /**
     * JSONInterface reads this from replies with getBoolean to choose the profile-disabled path,
     * so a reply must carry it as a boolean whenever checkProfileDisabled is set.
     */
    public static final String IS_PROFILE_DISABLED = "isProfileDisabled";
    public static final String USER_ID = "userId";
    public static final String RANDOMER_ID = "randomerId";
    /**
     * Put into every request built in JSONInterface: at the root beside "data" in sendJSON and
     * sendJSONSimple, or inside the payload in sendJSONforWriteLike.
     */
    public static final String SENDER_ID = "senderId";
    public static final String CHATROOM_ID = "chatroomId";
    public static final String CENSURE_SWITCH = "censureSwitch";
    public static final String PROMOTED_SWITCH = "promotedSwitch";
    public static final String DEVICE_TOKEN = "deviceToken";
    public static final String VERIFIED_SWITCH = "verifiedSwitch";
    public static final String PHOTO_NAME = "photoName";
    public static final String MESSAGE_ID = "messageId";
    public static final String PARTNER_ID = "partnerId";
    public static final String IS_PREMIER_MEMBER = "isPremierMember";
    public static final String IS_MATCHED = "isMatched";
    public static final String IS_FEMALE = "isFemale";

    /**
     * Most JSON_OBJECT_ values start with "jsonObject", but JSON_OBJECT_BODY is plain "body", so
     * the constant name does not predict the string.
     */
    public static final String JSON_OBJECT_MESSAGE = "jsonObjectMessage";
    public static final String JSON_OBJECT_COMMENT = "jsonObjectComment";
    public static final String JSON_OBJECT_MATCH = "jsonObjectMatch";
    public static final String JSON_OBJECT_POST = "jsonObjectPost";
    public static final String JSON_OBJECT_EMAIL = "jsonObjectEmail";
    public static final String JSON_OBJECT_RANDOMER = "jsonObjectRandomer";
    public static final String JSON_OBJECT_CHAT_PREVIEW_SELF = "jsonObjectChatPreviewSelf";
    public static final String JSON_OBJECT_CHAT_PREVIEW_PARTNER = "jsonObjectChatPreviewPartner";
    public static final String JSON_OBJECT_NOTIFICATION = "jsonObjectNotification";
    public static final String JSON_OBJECT_BODY = "body";
    public static final String BLACKLISTED_USER_ID = "blacklistedUserId";
    public static final String BLACKLISTED_AD_ID = "blacklistedAdId";
    public static final String IMAGE_DIRECTORY = "imageDirectory";
    /**
     * The EMAIL_ values use snake_case while the other keys use camelCase. Because the exact
     * strings are sent, keep each spelling as it stands rather than making them match.
     */
    public static final String EMAIL_CODE = "email_code";
    public static final String EMAIL_TITLE = "email_title";
    public static final String EMAIL_MESSAGE = "email_message";
    public static final String EMAIL_SENDER_ID = "email_sender_id";
    public static final String EMAIL_SENDER_NAME = "email_sender_name";
    public static final String EMAIL_RECIPIENT_ID = "email_recipient_id";
    public static final String EMAIL_RECIPIENT_EMAIL = "email_recipient_email";
    public static final String COMMENT_ID = "commentId";
    public static final String POST_ID = "postId";
    public static final String FLAG_STRAND = "flagStrand";
    public static final String BLOCKED_USER_ID = "blockedUserId";
    public static final String CREDIT_INCREMENT = "creditIncrement";
    public static final String SCORE_INCREMENT = "scoreIncrement";
}
