/*
 * Holds shared string keys and int codes for notification payloads. One group names JSON object
 * fields, another names the HashMap keys used to build that JSON, and the int codes tag the kind
 * of notification by feature.
 */
package com.bravilix.ldp_base.notification;

public class NotificationFields {

    // Constants
    public static final String SENDER_ID = "senderId";
    public static final String DATA = "data";
    public static final String NOTIFICATION_CODE = "notification_code";

    // Keys used by JSON object
    public static final String NOTIFICATION_JSON_TO = "to";
    public static final String NOTIFICATION_JSON_MESSAGE = "message";
    public static final String NOTIFICATION_JSON_TITLE = "title";

    // Keys used in HashMap to construct JSON object
    public static final String NOTIFICATION_SENDER_ID = "notification_sender_id";
    public static final String NOTIFICATION_SENDER_NAME = "notification_sender_name";
    public static final String NOTIFICATION_RECIPIENT_ID = "notification_recipient_id";
    /**
     * LDPMessagingService reads this key and NOTIFICATION_TEXT from an incoming map to fill the
     * notification's title and text.
     */
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_TEXT = "notification_text";


    // Forums
    public static final int NOTIFICATION_CODE_FORUM_TEXT = 3551;
    public static final int NOTIFICATION_CODE_FORUM_IMAGE = 3552;
    public static final int NOTIFICATION_CODE_FORUM_VIDEO = 3553;
    // Private chat
    public static final int NOTIFICATION_CODE_PRIVATE_CHAT_TEXT = 3501;
    public static final int NOTIFICATION_CODE_PRIVATE_CHAT_IMAGE = 3502;
    public static final int NOTIFICATION_CODE_PRIVATE_CHAT_VIDEO = 3503;
    public static final int NOTIFICATION_CODE_PRIVATE_CHAT_PROFILE = 3504;
    // Profile
    public static final int NOTIFICATION_CODE_HI = 3601;
    public static final int NOTIFICATION_CODE_LIKE = 3602;
    public static final int NOTIFICATION_CODE_COMMENT = 3701;
    public static final int NOTIFICATION_CODE_MATCHED = 3605;

}
