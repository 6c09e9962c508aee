/*
 * String constants naming the fields inside stored documents, grouped by record prefix: forums,
 * messages, conversation summaries, reports, matches, posts, comments, users, flashcards and
 * random-chat entries. A field is found by its exact key, so the code that writes a field and the
 * code that reads it must use the same constant. Apart from the four REPORT_OBJECT_TYPE_*
 * constants, each value is the constant's name in camelCase, and no two constants share a value.
 */
package com.bravilix.ldp_base.firebasecommunication;

public class DocumentFields {

    /**
     * Forum keys; the three FORUM_LAST_MESSAGE* keys and FORUM_MESSAGE_COUNT sit alongside the
     * forum's own fields in the same prefix group.
     */
    public static final String FORUM_ID = "forumId";
    public static final String FORUM_NAME = "forumName";
    public static final String FORUM_OWNER_ID = "forumOwnerId";
    public static final String FORUM_DESCRIPTION = "forumDescription";
    public static final String FORUM_LANGUAGE = "forumLanguage";
    public static final String FORUM_IMAGE = "forumImage";
    public static final String FORUM_LAST_MESSAGE = "forumLastMessage";
    public static final String FORUM_LAST_MESSAGE_TIME = "forumLastMessageTime";
    public static final String FORUM_LAST_MESSAGE_TYPE = "forumLastMessageType";
    public static final String FORUM_MESSAGE_COUNT = "forumMessageCount";
    public static final String FORUM_DATE_CREATED = "forumDateCreated";
    public static final String FORUM_STAR_COUNT = "forumStarCount";

    /**
     * Message keys; MESSAGE_REPLY_TO_ID, MESSAGE_AUDIO_DURATION, MESSAGE_SYSTEM_MESSAGE_CODE and
     * MESSAGE_IS_RANDOM_CHAT are separate keys, so a reader finds each only if the writer used
     * that same constant.
     */
    public static final String MESSAGE_ID = "messageId";
    public static final String MESSAGE_SENDER_NAME = "messageSenderName";
    public static final String MESSAGE_SENDER_ID = "messageSenderId";
    public static final String MESSAGE_TEXT = "messageText";
    public static final String MESSAGE_TIME = "messageTime";
    public static final String MESSAGE_TYPE = "messageType";
    public static final String MESSAGE_REPLY_TO_ID = "messageReplyToId";
    public static final String MESSAGE_AUDIO_DURATION = "messageAudioDuration";
    public static final String MESSAGE_SYSTEM_MESSAGE_CODE = "messageSystemMessageCode";
    public static final String MESSAGE_IS_RANDOM_CHAT = "messageIsRandomChat";

    /**
     * Unprefixed keys whose values differ from the FORUM_LAST_MESSAGE* group, e.g. "lastMessage"
     * versus "forumLastMessage", so the two sets cannot stand in for each other.
     */
    public static final String LAST_MESSAGE = "lastMessage";
    public static final String LAST_MESSAGE_TIME = "lastMessageTime";
    public static final String LAST_MESSAGE_TYPE = "lastMessageType";
    public static final String PARTNER_ID = "partnerId";
    public static final String PARTNER_NAME = "partnerName";
    public static final String PARTNER_PHOTO = "partnerPhoto";
    public static final String DEVICE_TOKEN = "deviceToken";
    public static final String UNREAD_COUNT = "unreadCount";

    /**
     * Report keys, each starting with "report".
     */
    public static final String REPORT_ID = "reportId";
    public static final String REPORT_USER_ID = "reportUserId";
    public static final String REPORT_TYPE = "reportType";
    public static final String REPORT_OBJECT_ID = "reportObjectId";
    public static final String REPORT_OBJECT_TYPE = "reportObjectType";
    public static final String REPORT_DATE_CREATED = "reportDateCreated";
    public static final String REPORT_SCREENSHOT = "reportScreenshot";
    public static final String REPORT_COMMENT = "reportComment";

    /**
     * Unlike the camelCase keys around them, these four hold capitalized single words; any string
     * compared with one must match its exact case.
     */
    public static final String REPORT_OBJECT_TYPE_PROFILE = "Profile";
    public static final String REPORT_OBJECT_TYPE_POST = "Post";
    public static final String REPORT_OBJECT_TYPE_FORUM = "Forum";
    public static final String REPORT_OBJECT_TYPE_CHAT = "Chat";

    /**
     * Sender and recipient get parallel id, name, email and photo keys, so each side of a match
     * has the same four keys under a different prefix.
     */
    public static final String MATCH_ID = "matchId";
    public static final String MATCH_SENDER_ID = "matchSenderId";
    public static final String MATCH_SENDER_NAME = "matchSenderName";
    public static final String MATCH_SENDER_EMAIL = "matchSenderEmail";
    public static final String MATCH_SENDER_PHOTO = "matchSenderPhoto";
    public static final String MATCH_RECIPIENT_ID = "matchRecipientId";
    public static final String MATCH_RECIPIENT_NAME = "matchRecipientName";
    public static final String MATCH_RECIPIENT_EMAIL = "matchRecipientEmail";
    public static final String MATCH_RECIPIENT_PHOTO = "matchRecipientPhoto";
    public static final String MATCH_EVENT_TIME = "matchEventTime";

    /**
     * Three separate flags; MATCH_IS_MATCHED ("matchIsMatched") is a different key from IS_MATCHED
     * ("isMatched") below.
     */
    public static final String MATCH_IS_HELLO = "matchIsHello";
    public static final String MATCH_IS_MATCHED = "matchIsMatched";
    public static final String MATCH_IS_READ = "matchIsRead";

    public static final String IS_MATCHED = "isMatched";
    public static final String DATE_CREATED = "dateCreated";
    public static final String REQUEST_ID = "requestId";
    public static final String SENDER_ID = "senderId";
    public static final String VENUE_SELECTION = "venueSelection";

    /**
     * Post author details use their own keys, e.g. "postAuthorGender" rather than USER_GENDER's
     * "userGender", so a post field is read with the POST_ constant.
     */
    public static final String POST_ID = "postId";
    public static final String POST_AUTHOR_NAME = "postAuthorName";
    public static final String POST_AUTHOR_ID = "postAuthorId";
    public static final String POST_AUTHOR_PHOTO = "postAuthorPhoto";
    public static final String POST_AUTHOR_MOOD = "postAuthorMood";
    public static final String POST_AUTHOR_GENDER = "postAuthorGender";
    public static final String POST_AUTHOR_AGE = "postAuthorAge";
    public static final String POST_AUTHOR_CONNECTED_LOCATION_CODE = "postAuthorConnectedLocationCode";
    public static final String POST_TEXT = "postText";
    public static final String POST_DATE_CREATED = "postDateCreated";
    public static final String POST_LIKE_COUNT = "postLikeCount";
    public static final String POST_COMMENT_COUNT = "postCommentCount";
    public static final String POST_IMAGE = "postImage";

    /**
     * Comment author keys cover name, id, photo and gender only, with no mood or age counterpart
     * to the post author keys.
     */
    public static final String COMMENT_ID = "commentId";
    public static final String COMMENT_POST_ID = "commentPostId";
    public static final String COMMENT_AUTHOR_NAME = "commentAuthorName";
    public static final String COMMENT_AUTHOR_ID = "commentAuthorId";
    public static final String COMMENT_AUTHOR_PHOTO = "commentAuthorPhoto";
    public static final String COMMENT_AUTHOR_GENDER = "commentAuthorGender";
    public static final String COMMENT_TEXT = "commentText";
    public static final String COMMENT_TIME = "commentTime";

    /**
     * USER_LOCATION and USER_LOCATION_CODE are separate keys, and USER_CONNECTED_LOCATION_CODE
     * further down is a third.
     */
    public static final String USER_ID = "userId";
    public static final String USER_NAME = "userName";
    public static final String USER_EMAIL = "userEmail";
    public static final String USER_PHOTO = "userPhoto";
    public static final String USER_GENDER = "userGender";
    public static final String USER_BIRTH_DATE = "userBirthDate";
    public static final String USER_MOOD = "userMood";
    public static final String USER_GENDER_PREFERENCE = "userGenderPreference";
    public static final String USER_RELATIONSHIP_TYPE = "userRelationshipType";
    public static final String USER_INTRO = "userIntro";
    public static final String USER_LOCATION = "userLocation";
    public static final String USER_LOCATION_CODE = "userLocationCode";
    public static final String USER_AD_ID = "userAdId";
    public static final String USER_IMAGE_FILES = "userImageFiles";
    public static final String USER_WARNING_COUNT = "userWarningCount";
    public static final String RECENT_LIKE_COUNT = "recentLikeCount";
    public static final String PROFILE_SCORE = "profileScore";
    public static final String PROFILE_LIKES = "profileLikes";
    public static final String USERS_WHO_LIKED = "usersWhoLiked";
    public static final String USER_LAST_LIKED = "userLastLiked";
    public static final String USER_LAST_ACTIVITY_TIME = "userLastActivityTime";
    public static final String USER_DATE_CREATED = "userDateCreated";
    /**
     * Grouped with the user keys but distinct from USERS_WHO_LIKED: "postUsersWhoLiked" versus
     * "usersWhoLiked".
     */
    public static final String POST_USERS_WHO_LIKED = "postUsersWhoLiked";

    /**
     * TEACHER_RATING and TEACHER_LESSON_COUNT are keys apart from USER_RATING and
     * USER_LESSON_COUNT.
     */
    public static final String USER_TEACH_CODES = "userTeachCodes";
    public static final String USER_LEARN_CODES = "userLearnCodes";
    public static final String USER_RATING = "userRating";
    public static final String USER_LESSON_COUNT = "userLessonCount";
    public static final String USER_CONNECTED_LOCATION_CODE = "userConnectedLocationCode";
    public static final String USER_LESSON_RATE = "userLessonRate";
    public static final String TEACHER_RATING = "teacherRating";
    public static final String TEACHER_LESSON_COUNT = "teacherLessonCount";
    public static final String TARGET_LANGUAGE_CODE = "targetLanguageCode";

    public static final String USER_LIKE_COUNT = "userLikeCount";
    public static final String USER_HEART_COUNT = "userHeartCount";

    /**
     * TEXT and TIMESTAMP carry no record prefix, unlike the keys around them.
     */
    public static final String TEXT = "text";
    public static final String TIMESTAMP = "timestamp";
    public static final String USER_IS_CENSURED = "userIsCensured";
    public static final String USER_IS_DISABLED = "userIsDisabled";
    public static final String USER_IS_COMPLETE = "userIsComplete";
    /**
     * Author and editor each have their own id and name keys.
     */
    public static final String FLASHCARD_FRONT = "flashcardFront";
    public static final String FLASHCARD_BACK = "flashcardBack";
    public static final String FLASHCARD_AUTHOR_ID = "flashcardAuthorId";
    public static final String FLASHCARD_AUTHOR_NAME = "flashcardAuthorName";

    public static final String FLASHCARD_EDITOR_ID = "flashcardEditorId";
    public static final String FLASHCARD_EDITOR_NAME = "flashcardEditorName";

    public static final String FLASHCARD_CREATED_TIME = "flashcardCreatedTime";
    public static final String FLASHCARD_DIFFICULTY = "flashcardDifficulty";
    public static final String IMAGE_FILE = "imageFile";
    public static final String USER_IS_ONLINE = "userIsOnline";
    public static final String CHATROOM_ID = "chatroomId";
    public static final String DOCUMENT_USER_LIST = "documentUserList";

    /**
     * RANDOMER_CHATROOM_ID ("randomerChatroomId") is distinct from the unprefixed CHATROOM_ID
     * ("chatroomId").
     */
    public static final String RANDOMER_USER_ID = "randomerUserId";
    public static final String RANDOMER_PARTNER_ID = "randomerPartnerId";
    public static final String RANDOMER_IS_MATCHED = "randomerIsMatched";
    public static final String RANDOMER_CHATROOM_ID = "randomerChatroomId";
    public static final String RANDOMER_TIMESTAMP = "randomerTimestamp";
    public static final String RANDOMER_IS_FEMALE = "randomerIsFemale";

    /**
     * Distinct from DOCUMENT_USER_LIST: "randomUserList" versus "documentUserList".
     */
    public static final String RANDOM_USER_LIST = "randomUserList";


}
