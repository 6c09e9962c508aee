/*
 * Defines the string keys used for arguments in Bundles, covering lesson booking, forum-tag
 * creation and user registration details. Some values equal keys in Extras, such as teacher_name
 * and forum_image, so a value stored under one class's constant can be read with the other's.
 */
package com.bravilix.ldp_base.constants;

public class FragmentArgs {
    // Tutorial resources
    public static final String TEACHER_PHOTO = "teacher_photo";
    public static final String TEACHER_NAME = "teacher_name";
    public static final String CLASS_SELECTION = "class_selection";
    public static final String VENUE_SELECTION = "venue_selection";
    public static final String DATE_SELECTION = "date_selection";
    public static final String DURATION_SELECTION = "duration_selection";
    // BookLessonReview related
    public static final String BOOK_LESSON_CHANNEL = "book_lesson_channel";
    public static final String BOOK_LESSON_TAG = "book_lesson_tag";  //Key to get tag string
    public static final String BOOK_LESSON_TIME = "book_lesson_time";
    public static final String BOOK_LESSON_CLASS = "book_lesson_class";
    public static final String BOOK_LESSON_VENUE = "book_lesson_venue";
    // CreateForumTagPreview related
    public static final String CREATE_FORUM_CHANNEL = "create_forum_channel";
    public static final String CREATE_FORUM_TAG = "create_forum_tag";
    public static final String CREATE_FORUM_TAG_NAME = "create_forum_tag_name";
    public static final String CREATE_FORUM_TAG_IMAGE = "create_forum_tag_image";
    public static final String CREATE_FORUM_TAG_LANGUAGE = "create_forum_tag_language";
    /**
     * The values user_name, user_photo, user_gender and user_mood also appear in
     * SharedPrefVariables.
     */
    public static final String USER_NAME = "user_name";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_PHOTO = "user_photo";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_GENDER = "user_gender";
    public static final String USER_MOOD = "user_mood";
    public static final String USER_INTRO = "user_intro";
    public static final String USER_IMAGES = "user_images";
    public static final String USER_REGISTRATION_CHANNEL = "user_registration_channel";
    /**
     * Four numbered tag keys, then a separate USER_REGISTRATION_TAG key whose value has no number,
     * so the five never collide.
     */
    public static final String USER_REGISTRATION_TAG_1 = "user_registration_tag_1";
    public static final String USER_REGISTRATION_TAG_2 = "user_registration_tag_2";
    public static final String USER_REGISTRATION_TAG_3 = "user_registration_tag_3";
    public static final String USER_REGISTRATION_TAG_4 = "user_registration_tag_4";
    public static final String USER_REGISTRATION_TAG = "user_registration_tag";  //Key to get tag string
    public static final String USER_REGISTRATION_TAG_PHOTOS = "user_registration_tag_photos";
    public static final String FORUM_NAME = "forum_name";
    public static final String FORUM_IMAGE = "forum_image";
    public static final String FORUM_LANGUAGE_CODE = "forum_language_code";
}
