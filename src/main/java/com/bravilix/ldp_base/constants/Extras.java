/*
 * Defines the string keys under which values are put into and read from Intent extras, grouped by
 * feature. The edit-profile activities use the EDIT_PROFILE keys to receive a field's title,
 * prompt, format and current value, and to hand the edited value back in the result Intent.
 * Several values equal keys in FragmentArgs, such as forum_name and teacher_photo.
 */
package com.bravilix.ldp_base.constants;

public class Extras {

    // USER
    public static final String USER_PREF_LOCATIONS = "user_pref_locations";
    public static final String USER_PREF_LANGUAGE = "user_pref_language";
    public static final String USER_ID = "user_id";

    // CHATROOM
    public static final String CHATROOM_ID = "chatroom_id";
    public static final String IS_RANDOM_CHATROOM = "is_random_chatroom";

    // RANDOM CHAT
    public static final String RANDOM_QUEUE_ID = "random_queue_id";

    // REPORTS
    public static final String REPORT_OBJECT_ID = "report_object_id";
    public static final String REPORT_OBJECT_TYPE = "report_object_type";

    // POST
    public static final String POST_ID = "post_id";
    public static final String FORUM_ID = "forum_id";
    public static final String FORUM_NAME = "forum_name";
    public static final String FORUM_DESCRIPTION = "forum_description";
    public static final String FORUM_IMAGE = "forum_image";
    public static final String FORUM_FLAG = "forum_flag";

    // PROFILE
    public static final String PROFILE_USER_ID = "profile_user_id";

    //MEET
    public static final String TEACHER_ID = "teacher_id";
    public static final String TEACHER_NAME = "teacher_name";
    public static final String TEACHER_PHOTO = "teacher_photo";

    public static final String PARTNER_ID = "partner_id";

    public static final String MEET_SEQUENCE_TYPE = "meet_sequence_type";

    public static final String MATCH_ID = "match_id";
    /**
     * The value is meet_is_matched, which differs from the constant name.
     */
    public static final String MEET_IS_ALREADY_MATCHED = "meet_is_matched";

    // Flashcard stuff
    public static final String FLASHCARD_FRONT = "flashcard_front";
    public static final String FLASHCARD_BACK = "flashcard_back";
    public static final String FLASHCARD_ID = "flashcard_id";
    public static final String FLASHCARD_AUTHOR_NAME = "flashcard_author_name";
    public static final String FLASHCARD_CREATED_TIME = "flashcard_created_time";
    public static final String FLASHCARD_DIFFICULTY = "flashcard_difficulty";
    public static final String FLASHCARD_POSITION = "flashcard_position";

    // Edit
    public static final String EDIT_PROFILE_FIELD_INPUT = "edit_profile_field_input";
    public static final String EDIT_PROFILE_FIELD_TITLE = "edit_profile_field_title";
    public static final String EDIT_PROFILE_FIELD_PROMPT = "edit_profile_field_prompt";
    /**
     * Its values are compared against literal format strings, such as
     * edit_profile_field_input_format_number, in the edit-profile activities.
     */
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT = "edit_profile_field_input_format";
    /**
     * EditProfileCheckboxActivity returns its sorted selection under this key, while it reads the
     * starting selection from the string-array key below.
     */
    public static final String EDIT_PROFILE_FIELD_INPUT_LIST = "edit_profile_field_input_list";
    public static final String EDIT_PROFILE_FIELD_INPUT_STRING_ARRAY = "edit_profile_field_input_string_array";
    /**
     * Carries a birth date as epoch milliseconds both into and out of EditProfileAgeActivity; a
     * value of 0 on the way in is treated as no date.
     */
    public static final String EDIT_PROFILE_BIRTH_DATE_MILLIS = "edit_profile_birth_date_millis";
    public static final String EDIT_PROFILE_INTRO = "edit_profile_intro";

    // Registration
    public static final String REGISTRATION_EMAIL_ADDRESS = "registration_email_address";
    public static final String REGISTRATION_IS_NEW_GOOGLE_USER = "registration_is_new_google_user";
    public static final String REGISTRATION_IS_NEW_FACEBOOK_USER = "registration_is_new_facebook_user";
    public static final String REGISTRATION_NEW_GOOGLE_OR_FACEBOOK_TOKEN = "registration_new_google_or_facebook_token";

    // Custom actions
    public static final String FOLLOW_UP_ACTION = "follow_up_action";
}
