/*
 * Key names grouped as forced-update settings, ad unit ids per ad format, blacklisted countries,
 * coin amounts and whether each gender pays. Each value is the exact key string, so editing a
 * value changes which parameter is read, while renaming the constant does not.
 */
package com.bravilix.ldp_base.firebasecommunication;

public class RemoteConfigKeys
{
    // Remote config keys
    public static final String IS_FORCE_UPDATE_REQUIRED = "force_update_required";
    /**
     * The key string reads current_version_code although the constant says last stable version
     * code.
     */
    public static final String FORCE_UPDATE_LAST_STABLE_VERSION_CODE = "force_update_current_version_code";
    public static final String FORCE_UPDATE_STORE_URL = "force_update_store_url";
    public static final String AD_UNIT_ID_BANNER = "ad_unit_id_banner";
    public static final String AD_UNIT_ID_APP_OPEN = "ad_unit_id_app_open";
    public static final String AD_UNIT_ID_INTERSTITIAL = "ad_unit_id_interstitial";
    public static final String AD_UNIT_ID_REWARDED = "ad_unit_id_rewarded";
    public static final String AD_UNIT_ID_NATIVE = "ad_unit_id_native";
    public static final String BLACKLISTED_COUNTRIES = "blacklisted_countries";
    public static final String NEW_USER_FREE_COINS = "new_user_free_coins";
    public static final String REWARD_COIN_INCREMENT = "reward_coin_increment";
    public static final String DO_MEN_PAY = "do_men_pay";
    public static final String DO_WOMEN_PAY = "do_women_pay";
}
