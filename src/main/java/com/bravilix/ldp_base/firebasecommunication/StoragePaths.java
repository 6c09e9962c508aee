/*
 * Top-level folder names in Firebase Storage. FirebaseCommunication builds object paths as
 * folder/fileName, uploading profile images to USER_PROFILE_IMAGES_FOLDER and resolving audio
 * through MESSAGE_AUDIO_FOLDER. Changing a value points reads and writes at a different folder,
 * and files already stored under the old name are no longer found.
 */
package com.bravilix.ldp_base.firebasecommunication;

public class StoragePaths
{
    public static final String USER_PROFILE_IMAGES_FOLDER = "user_profile_images";
    public static final String USER_HEADSHOT_IMAGES_FOLDER = "user_images";
    public static final String VERIFICATION_IMAGES_FOLDER = "verification_images";
    public static final String MESSAGE_IMAGES_FOLDER = "message_images";
    public static final String MESSAGE_AUDIO_FOLDER = "message_audios";
    public static final String MESSAGE_VIDEO_FOLDER = "message_videos";
    public static final String FORUM_IMAGES_FOLDER = "forum_images";
    public static final String POST_IMAGES_FOLDER = "post_images";
    public static final String REPORT_SCREENSHOTS_FOLDER = "report_screenshots";
}
