package com.bravilix.ldp_base.nodejscomm;

/**
 * Endpoint URLs. The two roots are read from system properties when this class is initialised, so
 * the URLs are not compile-time constants and are not inlined into the classes that read them.
 */
public class ServerEnvironment {

    //General
    /**
     * From the system property ldp.root_api_url, read once at class init (set it before this class
     * is first loaded).
     */
    public static final String ROOT_API_URL = System.getProperty("ldp.root_api_url", "https://api.example/ldp/");
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * Each endpoint is appended directly to the root, so ROOT_API_URL must keep its trailing
     * slash, and so must the property. For example, ROOT_API_URL + "notify" gives ".../ldp/notify".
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
     * The translate endpoints are on a separate host and do not share ROOT_API_URL. From the
     * system property ldp.translate_api_url, with the same trailing slash rule.
     */
    public static final String TRANSLATE_API_URL = System.getProperty("ldp.translate_api_url", "https://translate-api.example/");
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
    public static final String SET_PREMIER_MEMBER = ROOT_API_URL + "set-premier-member";
    public static final String ENTER_RANDOM_QUEUE = ROOT_API_URL + "enter-random-queue";
    public static final String SET_RANDOMER_MATCHED = ROOT_API_URL + "set-randomer-matched";
    public static final String DELETE_RANDOM_QUEUE = ROOT_API_URL + "delete-random-queue";

    /**
     * These int constants are still inlined at compile time, and each must stay distinct.
     */
    public static final int EMAIL_CODE_HELLO = 101;
    public static final int EMAIL_CODE_LIKE = 102;

}
