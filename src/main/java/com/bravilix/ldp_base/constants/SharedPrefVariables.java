/*
 * Defines the string keys for values kept in shared preferences: membership, user profile and
 * matching preferences, ad-related values, translation languages, coins, paging cursors and
 * payment flags. Because stored values persist under these exact strings, changing a value's text
 * makes data saved earlier unreachable under the new key.
 */
package com.bravilix.ldp_base.constants;

public class SharedPrefVariables {
    public static final String IS_MEMBER = "is_member";

    // User info
    public static final String USER_NAME = "user_name";
    public static final String USER_PHOTO = "user_photo";

    // Ad related
    public static final String USER_CONNECTED_LOCATION_CODE = "user_connected_location_code";
    public static final String PREF_LEARNS_CODE = "pref_learns_code";
    public static final String PREF_TEACHES_CODE = "pref_teaches_code";
    public static final String PREF_LOCATION = "pref_location";
    public static final String PREF_LOCATION_CODE = "pref_location_code";
    public static final String USER_AGE = "user_age";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_MOOD = "user_mood";
    public static final String ADVERTISING_ID = "advertising_id";
    public static final String AD_TYPE_BANNER = "ad_type_banner";
    public static final String AD_TYPE_INTERSTITIAL = "ad_type_interstitial";
    public static final String AD_TYPE_REWARDED = "ad_type_rewarded";
    public static final String AD_TYPE_NATIVE = "ad_type_native";
    public static final String AD_TYPE_APP_OPEN = "ad_type_app_open";
    public static final String LAST_INTERSTITIAL_SHOWED = "last_interstitial_showed";

    // Matching Preference Related
    public static final String PREF_AGE_LOWER_BOUND = "pref_age_lower_bound";
    public static final String PREF_AGE_UPPER_BOUND = "pref_age_upper_bound";
    public static final String PREF_GENDER = "pref_gender";
    public static final String PREF_INCLUDE_INCOMPLETE_PROFILES = "pref_include_incomplete_profiles";

    // Translations
    public static final String PREF_TRANSLATE_LANGUAGE_CODE_MY = "pref_translate_language_code_my";
    public static final String PREF_TRANSLATE_LANGUAGE_CODE_OTHERS = "pref_translate_language_code_others";

    // Profile completion and rewards
    public static final String IS_PROFILE_COMPLETE = "is_profile_complete_";
    public static final String REWARD_COIN_INCREMENT = "reward_coin_increment";

    // Free coins and sorting
    public static final String NEW_USER_FREE_COINS = "new_user_free_coins";
    public static final String PREF_SORT_BY_FIELD = "pref_sort_by_field";

    // Credit count and rating
    public static final String CREDIT_COUNT = "credit_count";
    public static final String HAS_RATED = "has_rated";

    // Cursors
    public static final String PICKS_CURSOR = "picks_cursor";
    public static final String BROWSE_CURSOR = "browse_cursor";

    // Random chat
    public static final String PREVIOUS_RANDOM_PARTNER = "previous_random_partner";

    // Countries
    public static final String BLACKLISTED_COUNTRIES = "blacklisted_countries";

    // Payment
    public static final String DO_WOMEN_PAY = "do_women_pay";
    public static final String DO_MEN_PAY = "do_men_pay";

    // Rate
    public static final String PREF_RATE_COUNTER = "pref_rate_counter";
}
