/*
 * Defines string constants, grouped by feature area, whose names mark them as broadcast actions.
 * Code that sends one of these and code that listens for it must use the same constant so the two
 * strings compare equal.
 */
package com.bravilix.ldp_base.constants;

public class Broadcast {
    /* LANDING PAGE ACTIONS*/
    public static final String BROADCAST_LANDING_PAGE_REFRESH_DRAWER = "landing_page_refresh_drawer";

    /* CHAT*/
    public static final String BROADCAST_EXIT_CHAT = "broadcast_exit_chat";
    public static final String BROADCAST_REFRESH_CHAT_PREVIEW = "broadcast_refresh_chat_preview";

    /* FLASHCARD ACTIONS*/
    public static final String BROADCAST_REFRESH_FLASHCARDS = "broadcast_refresh_flashcards";

    /* FORUM ACTIONS*/
    public static final String BROADCAST_EXIT_FORUM = "broadcast_exit_forum";

    /* POST LIKE ACTIONS */
    public static final String BROADCAST_POST_LIKE_INITIATE = "broadcast_post_like_initiate";
    public static final String BROADCAST_POST_LIKE_COMPLETE = "broadcast_post_like_complete";

    /* MEMBERSHIP ACTIONS*/
    public static final String BROADCAST_REFRESH_MEMBERSHIP_UI = "broadcast_membership_ui";

    /* MATCH MAKING ACTIONS */
    public static final String BROADCAST_REMOVE_MATCH_HOLDER_UPON_MATCH_EVENT = "broadcast_remove_match_holder_upon_match_event";

    /* SECOND LEVEL ACTIVITIES */
    public static final String BROADCAST_FINISH_SECOND_LEVEL_ACTIVITIES = "broadcast_finish_second_level_activities";
}
