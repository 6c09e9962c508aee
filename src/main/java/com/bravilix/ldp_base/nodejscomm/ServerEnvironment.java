package com.bravilix.ldp_base.nodejscomm;

/**
 * Endpoint URLs. Static final String constants are inlined into the classes that read them, so
 * changing one here needs those classes recompiled too.
 */
public class ServerEnvironment {

    //General
    public static final String ROOT_API_URL = "https://api.example/ldp/";
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Each endpoint is appended directly to the root, so ROOT_API_URL must keep its trailing
     * slash. For example, ROOT_API_URL + "notify" gives ".../ldp/notify".
     */
    public static final String NOTIFICATION_API_URL = ROOT_API_URL + "notify";
    public static final String UPDATE_PROFILE = ROOT_API_URL + "update-profile";
    public static final String DISMISS_PROFILE_API_URL = ROOT_API_URL + "fs-dismiss-profile";
    public static final String WRITE_LIKE_API_URL_V2 = ROOT_API_URL + "write-match-v2";
    public static final String REWARD_CREDIT = ROOT_API_URL + "reward-credit";
    public static final String SPEND_CREDIT = ROOT_API_URL + "spend-credit";
    public static final String WRITE_POST = ROOT_API_URL + "write-post";
    public static final String DELETE_POST = ROOT_API_URL + "delete-post";
    public static final String WRITE_COMMENT = ROOT_API_URL + "write-comment";
    public static final String DELETE_COMMENT = ROOT_API_URL + "delete-comment";
    public static final String DISMISS_CHAT = ROOT_API_URL + "dismiss-chat";
    /**
     * The translate endpoints are on a separate host and do not share ROOT_API_URL.
     */
    public static final String TRANSLATE_API_URL = "https://translate-api.example/";
    public static final String TRANSLATE_TEXT = TRANSLATE_API_URL + "translate";
    public static final String REGISTER_POST_LIKE = ROOT_API_URL + "register-post-like";
    public static final String DELETE_PHOTO = ROOT_API_URL + "delete-photo";
    public static final String DELETE_PROFILE = ROOT_API_URL + "delete-profile";
    public static final String WRITE_REPORT = ROOT_API_URL + "write-report";
    public static final String DELETE_MESSAGE = ROOT_API_URL + "delete-message";
    public static final String WRITE_MESSAGE = ROOT_API_URL + "write-message";
    public static final String DELETE_MATCH = ROOT_API_URL + "dismiss-match";
    public static final String RESET_UNREAD_COUNT = ROOT_API_URL + "reset-unread-count";
    public static final String UPDATE_LAST_LOGIN = ROOT_API_URL + "update-last-login";
    public static final String UPDATE_DEVICE_TOKEN = ROOT_API_URL + "update-device-token";
    public static final String SEND_VERIFICATION_REQUEST = ROOT_API_URL + "send-verification-request";
    public static final String CLAIM_NEW_USER_CREDITS = ROOT_API_URL + "claim-new-user-credits";
    public static final String SET_MATCH_AS_READ = ROOT_API_URL + "set-match-as-read";
    public static final String BLOCK_USER = ROOT_API_URL + "block-user";

    /**
     * These int constants are also inlined at compile time, and each must stay distinct.
     */
    public static final int EMAIL_CODE_HELLO = 101;
    public static final int EMAIL_CODE_LIKE = 102;

}
