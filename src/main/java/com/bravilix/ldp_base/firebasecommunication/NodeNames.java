/*
 * Names of top-level Realtime Database nodes shared across the app. runIfNotBlocked reads Blocks
 * keyed by the blocking user and then the current user's id, and runIfNotBlacklisted reads
 * Blacklisted_Ad_Ids keyed by advertising id.
 */
package com.bravilix.ldp_base.firebasecommunication;

public class NodeNames
{
    public static final String TOKENS = "Tokens";
    public static final String MESSAGE_COUNT = "Message_Count";
    public static final String BLOCKS = "Blocks";
    public static final String BLOCK_TIMESTAMP = "Block_Timestamp";
    public static final String RATED = "Rated";
    public static final String RATED_TIMESTAMP = "Rated_Timestamp";
    public static final String DISABLED_PROFILES = "Disabled_Profiles";
    public static final String COINS = "Coins";

    public static final String BLACKLISTED_TOKENS = "Blacklisted_Tokens";
    public static final String BLACKLISTED_AD_IDS = "Blacklisted_Ad_Ids";
    public static final String BLACKLIST_TIMESTAMP = "Blacklist_Timestamp";
}
