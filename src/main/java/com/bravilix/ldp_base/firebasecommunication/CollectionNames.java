/*
 * String constants naming the data collections used by the Firebase communication code, kept in
 * one place so every caller uses one spelling. Each value is the literal collection name, so
 * editing one points every caller at a different collection.
 */
package com.bravilix.ldp_base.firebasecommunication;

public class CollectionNames {
    /**
     * Values mix single words with underscore-joined names such as "Post_Comments"; each must
     * match the stored name exactly.
     */
    public static final String USERS = "Users";
    public static final String POSTS = "Posts";
    public static final String POST_COMMENTS = "Post_Comments";

    public static final String CONVERSATIONS = "Conversations";
    public static final String MESSAGES = "Messages";
    public static final String INTERACTIONS = "Interactions";
    public static final String MATCHES = "Matches";

    public static final String RANDOM_CHATS = "Random_Chats";
    public static final String ALERT_CHATS = "Alert_Chats";
    public static final String UNREAD_CHATS = "Unread_Chats";

    public static final String RANDOM = "Random";
    public static final String VERIFICATION = "Verification";

    public static final String REPORTS = "Reports";
    public static final String ALERTS = "Alerts";

    public static final String TOKENS = "Tokens";
    public static final String PUSH_ID = "Push_ID";
}
