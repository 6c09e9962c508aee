/*
 * Static helpers shared across the app's screens: connectivity checks, time and date text, chat
 * and match ID handling, translation of stored profile values, image rotation, dialogs and
 * list-view updates. Several methods depend on one another. getBilatId and getChatroomId build the
 * same "smaller_larger" ID that getPartnerId and getParticipantIds later split on the underscore.
 * treatMessageAsText and sendSystemMessage rely on the two getTranslatedSystemMsg overloads. The
 * current user ID comes from FirebaseCommunication, and writes go through ServerAPI. The only
 * persisted state touched here is SharedPreferences: a per-user profile-complete flag and the
 * previous random chat partner.
 */
package com.bravilix.ldp_base.util;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.fragment_post.PostListAdapter;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.notification.NotificationFields;
import com.bravilix.ldp_base.objects.MatchModel;
import com.bravilix.ldp_base.objects.MessageModel;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.objects.UserSimple;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.verification.VerificationActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Utilities {

    /**
     * Log tag used by fetchUserBasicsWithUser and getDeviceHashedId.
     */
    private static final String TAG = "Utilities.java";

    public static final int characterLimit = 500;  // Limit on the number of characters

    /**
     * Returns true only when a ConnectivityManager exists and it reports an active network that is
     * available. A missing service or no active network yields false.
     */
    public static boolean connectionAvailable(Context context)
    {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // getActiveNetworkInfo is queried a second time here instead of reusing
                // activeNetwork, so the result reflects the state at this call.
                return cm.getActiveNetworkInfo().isAvailable();
            }
        }

        return false;

    }

    /**
     * Returns true if any character falls outside ASCII letters, digits and the space. For example
     * "a_b" and "héllo" return true, while "" returns false. A null argument throws, because
     * matcher is called on it.
     */
    public static boolean containsSpecialCharacters(String s) {
        // Let's check for non-alphanumeric chars
        Pattern ptr = Pattern.compile("[^a-z0-9 ]",
                Pattern.CASE_INSENSITIVE);
        return ptr.matcher(s).find();
    }

    /**
     * Compares the calendar date in the device's default time zone. Two times an hour apart can
     * differ when midnight falls between them. Both DAY_OF_YEAR and YEAR must match, so the same
     * day number in different years is not the same day.
     */
    public static boolean isSameDay(long time1, long time2){
        Calendar cal1 = Calendar.getInstance();

        Calendar cal2 = Calendar.getInstance();

        cal1.setTimeInMillis(time1);
        cal2.setTimeInMillis(time2);

        return cal1.get(Calendar.DAY_OF_YEAR) ==
                cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

    }

    /**
     * Like isSameDay but also requires the same hour of day and minute. For example 10:15:59 and
     * 10:16:00 return false although they are one second apart, while 10:15:00 and 10:15:59 return
     * true.
     */
    public static boolean isSameMinute(long time1, long time2){
        Calendar cal1 = Calendar.getInstance();

        Calendar cal2 = Calendar.getInstance();

        cal1.setTimeInMillis(time1);
        cal2.setTimeInMillis(time2);

        return cal1.get(Calendar.DAY_OF_YEAR) ==
                cal2.get(Calendar.DAY_OF_YEAR) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY) &&
                cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE)
                ;
    }

    /**
     * Non-text messages get a localized placeholder instead of their stored body. Unknown or empty
     * types, including text, return the body unchanged.
     */
    public static String treatMessageAsText(Context context, String textBody, String messageType){
        // Replaces the body of non-text messages with a descriptive text.

        if (messageType != null && !messageType.isEmpty()){
            if (messageType.equals("message_type_image")){
                // If the message is just a photo
                textBody = context.getString(R.string.image_file_shared);
            }
            else if (messageType.equals("message_type_audio")){
                // If the message is just an audio
                textBody = context.getString(R.string.audio_file_shared);
            }
            else if (messageType.equals("message_type_profile")){
                textBody = context.getString(R.string.user_profile_shared);
            }
            else if (messageType.equals("message_type_system")){
                // System messages are matched against the three hard-coded texts known to the
                // String overload. Any other system text becomes "".
                textBody = getTranslatedSystemMsg(context, textBody);
            }
        }
        return textBody;

    }

    /**
     * The two IDs are ordered by String.compareTo, so either user computes the same ID. For
     * example ("b1", "a9") and ("a9", "b1") both give "a9_b1". The result has the same form as
     * getChatroomId.
     */
    public static String getBilatId (String userId, String partnerId){
        // The logic to form a match ID that is consistent between the two people
        // in that match.

        if (userId.compareTo(partnerId) < 0){
            // If userId comes before partnerId alphabetically,
            // place that firstly into the pair.
            return userId + "_" + partnerId;
        }
        else{
            // Equal IDs also land here, giving "x_x".
            return partnerId + "_" + userId;
        }
    }

    /**
     * Cuts previews to 100 characters. A 150-character string becomes its first 100 characters
     * plus "...", 103 in all, while a string of exactly 100 is returned as is. A null argument
     * throws.
     */
    public static String truncateMessage(String someString){
        int messagePreviewLimit = 100;

        if (someString.length() > messagePreviewLimit){
            someString = someString.substring(0, messagePreviewLimit) + "...";
        }

        return someString;
    }

    /**
     * Returns the clock time for today, the localized "yesterday" for the previous calendar day,
     * and a numeric date otherwise. Days are compared in the device's default time zone using YEAR
     * and DAY_OF_YEAR.
     */
    public static String getTimeAgo(Context context, long previousTime){

        // this gets a string to return containing time/date/other text
        // info about when the message was written or other event happened

        Calendar previous = Calendar.getInstance();
        previous.setTimeInMillis(previousTime);
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        // Subtracting one day through Calendar handles year boundaries, so a time on December 31
        // counts as yesterday when today is January 1.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        String resultDate = "";
        if (previous.get(Calendar.YEAR) == now.get(Calendar.YEAR) && previous.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            // Locale.US fixes the AM/PM marker to English, so 15:05 is shown as "3:05 PM" whatever
            // the device language.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a", Locale.US);
            resultDate = simpleDateFormat.format(previous.getTime());
        } else if (previous.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && previous.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)){
            resultDate = context.getString(R.string.yesterday);
        }
        else {
            // No locale is given, so this uses the device's default locale for digits. The pattern
            // is month/day/year.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            resultDate = sdf.format(previous.getTime());
        }
        return resultDate;
    }

    /**
     * Measures the gap against FirebaseCommunication.getFirebaseTime rather than the device clock.
     * Thresholds run from just now through minutes, hours, yesterday and days, then fall back to a
     * date. Counts are truncated by integer division.
     */
    public static String getTimeAgoComplex(Context context, long oldTime) {
        long now = FirebaseCommunication.getFirebaseTime();

        // Negative when oldTime lies ahead of now. The first branch catches that case before any
        // threshold compares it.
        long ago = now - oldTime;

        String resultDate = "";
        if (oldTime > now) {
            // A time newer than the current server time is treated as "now"
            resultDate = context.getString(R.string.now);
        } else if (ago < 60 * 1000) {
            resultDate = context.getString(R.string.now);
        } else if (ago < 2 * 60 * 1000) {
            resultDate = context.getString( R.string.a_minute_ago);
        } else if (ago < 59 * 60 * 1000) {
            // Covers 2 to 58 minutes. For example ago = 300,000 ms gives "5". At exactly 59
            // minutes (3,540,000 ms) this test fails and the next branch answers "an hour ago".
            resultDate = context.getString(R.string.x_minutes_ago, String.valueOf(ago / (60 * 1000)));
        } else if (ago < 1.5 * 60 * 60 * 1000) {
            // The int product is compared with a double. Anything under 5,400,000 ms, which is 90
            // minutes, counts as an hour ago.
            resultDate = context.getString(R.string.an_hour_ago);
        }
        else if (ago < 24 * 60 * 60 * 1000){
            // Covers 90 minutes up to 24 hours. Integer division truncates, so 150 minutes gives
            // "2" hours.
            resultDate = context.getString(R.string.x_hours_ago, String.valueOf(ago / (60 * 60 * 1000)) );
        }
        else if (ago < 2 * 24 * 60 * 60 * 1000){
            resultDate = context.getString(R.string.yesterday);
        }
        else if (ago < 7 * 24 * 60 * 60 * 1000){  // Within 1 week
            // Covers 2 to 7 days. For example 3.9 days truncates to "3". The constant 604,800,000
            // still fits in an int.
            resultDate = context.getString(R.string.x_days_ago, String.valueOf(ago / (24 * 60 * 60 * 1000)) );
        }
        else {
            Calendar calendarTime = Calendar.getInstance();
            calendarTime.setTimeInMillis(oldTime);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            resultDate = sdf.format(calendarTime.getTime());
        }
        return resultDate;

    }

    /**
     * Returns true when the last activity was less than 7 days before the FirebaseCommunication
     * time. A future lastActivityTime gives a negative gap and also counts as recent. The context
     * is not read.
     */
    public static boolean isRecentlyActive(Context context, long lastActivityTime) {
        long now = FirebaseCommunication.getFirebaseTime();

        // 604,800,000 ms, computed in int arithmetic without overflow.
        long millisAgoMax = 1000 * 60 * 60 * 24 * 7;
        long lastActivityAgo = now - lastActivityTime;

        // If user was last active within 7 days, treat as recently active
        boolean recentlyOnline = lastActivityAgo < millisAgoMax;
        if (recentlyOnline) return true;

        return false;
    }

    /**
     * Joins items with ", ", for example ["a", "b"] gives "a, b". A null list gives "" and a null
     * element appears as "null". The trim only affects whitespace at the very start or end of the
     * joined text.
     */
    public static String listToStringComma(List<String> someList){
        String someString = "";
        if (someList != null) {
            for (int i = 0; i < someList.size(); i++) {
                if (i != someList.size() - 1) {
                    someString += someList.get(i) + ", ";
                } else {
                    someString += someList.get(i);
                }
            }
            someString = someString.trim();
        }
        return someString;
    }

    /**
     * Same as listToStringComma but joins with newlines. Trimming also removes a trailing empty
     * line left by an empty last item.
     */
    public static String listToStringLine(List<String> someList){
        String someString = "";
        if (someList != null) {
            for (int i = 0; i < someList.size(); i++) {
                if (i != someList.size() - 1) {
                    someString += someList.get(i) + "\n";
                } else {
                    someString += someList.get(i);
                }
            }
            someString = someString.trim();
        }
        return someString;
    }

    /**
     * Joins like listToStringComma, but a null or empty list yields the localized "all countries"
     * text instead of "".
     */
    public static String locationListToString(Context context, List<String> someList){
        if (someList != null && someList.size() > 0){
            // If the list is not empty

            String someString = "";
            for (int i=0; i<someList.size(); i++){
                if (i!=someList.size()-1){
                    someString += someList.get(i) + ", ";
                }
                else{
                    someString += someList.get(i);
                }
            }
            return someString.trim();
        }
        else{
            return context.getString(R.string.all_countries);
        }

    }

    /**
     * The three views receive the time with weekday, the long date, and the full time zone name.
     * Each formatter uses the device's default time zone, so the values shown are in that zone
     * even if certainTime was set up in another one.
     */
    public static void showTimeIn3Lines(Calendar certainTime, TextView tvTime, TextView tvWeekday, TextView tvTimeZone){
        // Display the time in 3 lines: time with weekday, date, and time zone name.

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a (EEEE)", Locale.US);
        // The pattern puts the English weekday in parentheses after the time, for example "3:05 PM
        // (Monday)".
        tvTime.setText(simpleDateFormat.format(certainTime.getTime()));

        String datePattern1 = "MMMM d, yyyy";
        SimpleDateFormat smfDate = new SimpleDateFormat(datePattern1, Locale.US);
        tvWeekday.setText(smfDate.format(certainTime.getTime()));

        String datePattern2 = "zzzz";

        smfDate = new SimpleDateFormat(datePattern2, Locale.US);
        // "zzzz" gives the long zone name, which changes with daylight saving time.
        tvTimeZone.setText(smfDate.format(certainTime.getTime()));

    }

    // Returns date string in the format of January 1, 2021 for example
    public static String getDateString(long previousTime){
        // Uses the default locale for month names. SimpleDateFormat.format accepts the long here
        // as a Number of epoch milliseconds.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
        return simpleDateFormat.format(previousTime);
    }

    /**
     * Returns the current local date as year-month-day with zero padding, which also sorts
     * correctly as a string.
     */
    public static String getDateStringToday(){
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(today);
    }

    // Returns photo name from photo ID
    public static String getPhotoName(String photoID){
        // Takes in the photo ID and returns the
        // complete photo name, for example xyz becomes xyz.jpg

        if (photoID != null && !photoID.isEmpty()){
            return photoID + ".jpg";
        }
        return "";
    }

    // Returns audio name from audio ID
    public static String getAudioName(String audioID){
        // Only for audio

        if (audioID != null && !audioID.isEmpty()){
            return audioID + ".3gp";
        }
        return "";
    }

    // Convenience method that combines both non-text
    // file name functions above
    public static String getFileName(String fileID, String messageType){
        // Only image and audio types map to a file name. Every other type, including a null one,
        // returns "".
        if (messageType != null && !messageType.isEmpty()) {
            if (messageType.equals("message_type_image")) {
                return getPhotoName(fileID);
            } else if (messageType.equals("message_type_audio")) {
                return getAudioName(fileID);
            }
        }
        return "";
    }

    /**
     * Splits a chatroom ID on every underscore. An ID built from user IDs that themselves contain
     * "_" yields more than two parts. The list from Arrays.asList is fixed-size.
     */
    public static List<String> getParticipantIds(String chatroomId){
        return Arrays.asList(chatroomId.split("_"));
    }

    /**
     * Produces the same ID as getBilatId for the same pair.
     */
    public static String getChatroomId(String userId, String partnerId) {
        if (userId.compareTo(partnerId) < 0) {
            return userId + "_" + partnerId;
        }
        return partnerId + "_" + userId;
    }

    /**
     * Uses the signed-in user's ID from FirebaseCommunication to pick the other half of the
     * chatroom ID.
     */
    public static String getPartnerId(String chatroomId) {
        String userId = FirebaseCommunication.getCurrentUserId();

        // The ID must split into exactly two parts, and one of them must equal the user's ID.
        // Otherwise the error is logged and "" is returned.
        String[] ids = chatroomId.split("_");
        if (ids.length == 2) {
            if (ids[0].equals(userId)) {
                return ids[1];
            } else if (ids[1].equals(userId)) {
                return ids[0];
            }
        }
        Log.i("ERROR", "Something went wrong in parsing chatroomId!");
        return "";
    }

    /**
     * Same parsing as the overload above, but with an explicit user ID, so it works for users
     * other than the signed-in one.
     */
    public static String getPartnerId(String chatroomId, String userId) {
        String[] ids = chatroomId.split("_");
        if (ids.length == 2) {
            if (ids[0].equals(userId)) {
                return ids[1];
            } else if (ids[1].equals(userId)) {
                return ids[0];
            }
        }
        Log.i("ERROR", "Something went wrong in parsing chatroomId!");
        return "";
    }

    /**
     * Null sender or recipient IDs are treated as "". If the current user is neither party, the
     * result stays "".
     */
    public static String getPartnerId(MatchModel match){
        // This gives a user the other user's id in a match.
        String userId = FirebaseCommunication.getCurrentUserId();
        String senderId = match.getMatchSenderId() != null ? match.getMatchSenderId() : "";
        String recipientId = match.getMatchRecipientId() != null ? match.getMatchRecipientId() : "";

        String result = "";

        if (userId.equals(senderId)){
            result = recipientId;
        }
        else if (userId.equals(recipientId)){
            result = senderId;
        }

        return result;
    }

    /**
     * The dialog cannot be cancelled, so the user must pick one of the two buttons. Both buttons
     * run runNextProfile when it is non-null; "send message" first opens ChatActivity with the
     * partner's ID.
     */
    public static void sendMatchDialog(Context context, MatchModel match, String alertTitle, String alertMessage, Runnable runNextProfile){
        new MaterialAlertDialogBuilder(context)
                .setTitle(alertTitle)
                .setMessage(alertMessage)
                .setPositiveButton(R.string.send_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The partner ID is resolved at click time from the signed-in user, not
                        // when the dialog is built.
                        String partnerId = getPartnerId(match);

                        Intent i = new Intent(context, ChatActivity.class);
                        i.putExtra("partner_id", partnerId);
                        context.startActivity(i);

                        if (runNextProfile != null) {
                            runNextProfile.run();
                        }
                    }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (runNextProfile != null) {
                            runNextProfile.run();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static Date getCurrentDate(){
        return new Date(System.currentTimeMillis());
    }

    // This method will make sure a list has a certain length,
    // by padding it with empty strings if needed
    public static List<String> standardizeListStringLength(List<String> someList, int expectedLength){

        // A null list is replaced by a new ArrayList, so the method never returns null.
        if (someList == null){
            someList = new ArrayList<>();
        }

        if (someList.size() < expectedLength){

            // Pads the passed list in place. For example ["a"] with length 3 becomes ["a", "",
            // ""]. A fixed-size list, such as one from Arrays.asList, throws
            // UnsupportedOperationException here.
            for (int i=0; i<expectedLength; i++){
                if (someList.size() <= i) someList.add("");
            }
        }
        else if (someList.size() > expectedLength){
            // subList returns a view backed by the original list, not a copy. Changes through
            // either list show in the other.
            someList = someList.subList(0, expectedLength);
        }

        return someList;

    }

    // Rotates photos according to their EXIF orientation so that they are displayed upward
    public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {

        // Reads the EXIF orientation from the Uri and rotates the bitmap to match. Orientations
        // other than 90, 180 and 270 degrees, including flips and missing tags, return the bitmap
        // unchanged.
        ExifInterface ei;
        // The ExifInterface(InputStream) constructor exists from API 24. Older versions read the
        // Uri's path as a file path instead. The stream is closed once the tags are read.
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            if (Build.VERSION.SDK_INT > 23)
                ei = new ExifInterface(input);
            else
                ei = new ExifInterface(selectedImage.getPath());
        }

        // When the tag is absent, ORIENTATION_NORMAL is the default, which leads to the default
        // branch.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);

            default:
                return img;
        }
    }

    /**
     * Builds a rotated copy with filtering. The input bitmap is then recycled, so callers must use
     * only the returned bitmap after a rotation.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        // After recycle, the original bitmap's pixels can no longer be drawn or read.
        img.recycle();
        return rotatedImg;
    }

    /**
     * Accepts what Integer.parseInt accepts: an optional sign and decimal digits within int range.
     * "+5" is true, while " 5", "" and "2147483648" are false.
     */
    public static boolean isInteger(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    // Returns the message time in milliseconds, or 0 when the
    // MessageModel object or its time is null
    public static long getLongMessageTime(MessageModel message){
        Date dateObject = message != null ? message.getMessageTime() : null;
        return dateObject == null ? 0 : dateObject.getTime();
    }

    // Convenience method for frequently used system messages
    public static void sendSystemMessage(Context context, String someChatroomId, int messageCode, String partnerId,
                                         boolean cueHeader, User partnerUser){

        // The text is localized on the sender's device. The numeric code is stored as well, so the
        // message keeps its code alongside the text.
        String systemMessage = getTranslatedSystemMsg(context, messageCode);

        MessageModel message = new MessageModel(null, systemMessage, "", "",
                "message_type_system", "", cueHeader);

        // The code is set after construction because the constructor has no parameter for it.
        message.setMessageSystemMessageCode(messageCode);

        String userId = FirebaseCommunication.getCurrentUserId();

        // The message is written with the signed-in user as sender and a null in the sixth
        // position, handed to ServerAPI along with the partner's User.
        ServerAPI.writeMessage(context, message, userId, partnerId,
                someChatroomId, null, partnerUser);
    }

    /**
     * Unlike connectionAvailable, this counts a network that is still connecting as connected. It
     * calls getActiveNetworkInfo on the service without a null check.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        if (activeNetwork != null) { // connected to internet
            return activeNetwork.isConnectedOrConnecting();
        } else {
            // not connected to the internet
            return false;
        }
    }

    /**
     * Asks for confirmation first. Only on OK is the progress view shown and ServerAPI.blockUser
     * called, with the same view passed along. pbLoading is used without a null check.
     */
    public static void blockClick(Context context, String blockedUserId, View pbLoading){
        Runnable okRunnable = new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.VISIBLE);

                ServerAPI.blockUser(context, blockedUserId, pbLoading
                );
            }
        };
        DialogUtil.showDialogConfirmCancel(context, context.getString(R.string.block_user),
                context.getString(R.string.this_user_will_not_be_able_to_send_you_likes_or_messages_or_post_on_your_contents),
                okRunnable);
    }

    /**
     * Confirm-then-act flow like blockClick. The progress view may be null here, and cleanupAfter
     * is handed to ServerAPI.deleteChatPreview to run as that method decides.
     */
    public static void runDeleteChatSequence(Context context, String chatroomId, Runnable cleanupAfter, View pbLoading){
        Runnable okRunnable = new Runnable() {
            public void run() {
                if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
                ServerAPI.deleteChatPreview(context, chatroomId, cleanupAfter, pbLoading);
            }
        };

        DialogUtil.showDialogConfirmCancel(context, context.getString(R.string.delete_chat),
                context.getString(R.string.you_will_lose_the_conversation_history_but_the_partner_can_still_send_you_messages),
                okRunnable);
    }

    /**
     * Display names come out in input order, not sorted, unlike sortCountryCodesAndDisplay.
     */
    public static String getStringCountryDisplayNames(Context context, List<String> listCountryCode,
                                                      boolean areLanguages){
        return listToStringComma(getListCountryDisplayNames(context, listCountryCode, areLanguages));
    }

    public static List<String> getListCountryDisplayNames(Context context, List<String> listCountryCode,
                                                      boolean areLanguages){
        // Takes a List object with each member being a country code and outputs a list
        // of the country names

        List<String> listCountryDisplayName = new ArrayList<>();

        // A null list throws here. Null or empty codes are skipped, as are codes whose display
        // name comes back empty, so the output can be shorter than the input.
        for (String countryCode : listCountryCode){
            if (countryCode != null && !countryCode.isEmpty()){
                String countryDisplayName;
                if (areLanguages){  // If the contents are languages
                    countryDisplayName = getLanguageDisplayName(context, countryCode);
                }
                else{  // Otherwise, the contents are countries
                    countryDisplayName = getCountryDisplayName(context, countryCode);
                }
                if (countryDisplayName != null && !countryDisplayName.isEmpty()){
                    listCountryDisplayName.add(countryDisplayName);
                }

            }

        }

        return listCountryDisplayName;
    }

    /**
     * Null or empty input shows the placeholder. Otherwise names are sorted by String natural
     * order, which puts uppercase before lowercase and is not locale-aware, then joined with
     * commas.
     */
    public static void sortCountryCodesAndDisplay(Context context, List<String> listCountryCode,
                                                      boolean areLanguages, TextView textView, String noItemsPlaceholder){
        // Takes a List object with each member being a country code and displays
        // the sorted country names

        if (listCountryCode != null && !listCountryCode.isEmpty()){

            List<String> listCountryDisplayName = getListCountryDisplayNames(context, listCountryCode, areLanguages);

            // Sort the country names
            Collections.sort(listCountryDisplayName);

            String someString = listToStringComma(listCountryDisplayName);

            textView.setText(someString);

        }
        else{
            textView.setText(noItemsPlaceholder);
        }
    }


    public static String getCountryDisplayName(Context context, String countryCode){
        if (countryCode != null && !countryCode.isEmpty()) {
            // To figure out a display name of a country
            Locale locale = new Locale("", countryCode);
            // The country name is given in the device's default locale. An empty country code
            // never reaches here; it gets the undefined-value text instead.
            return locale.getDisplayCountry();
        }
        else{
            return context.getString(R.string.undefined_value);
        }
    }

    /**
     * Treats the value as a language code and returns its name in the device's default locale, for
     * example "fr" gives "French" on an English device.
     */
    public static String getLanguageDisplayName(Context context, String language){
        if (language != null && !language.isEmpty()) {
            // To figure out a display name of a language
            Locale locale = new Locale(language);
            return locale.getDisplayLanguage();
        }
        else{
            return context.getString(R.string.undefined_value);
        }
    }

    /**
     * Stored genders are the fixed strings from the hard_coded resources. Each is mapped to its
     * translatable resource, and any other value returns "".
     */
    public static String getTranslatedGender(Context context, String gender){
        // The purpose of this function is to figure out a gender in
        // the user's desired language.

        String result = "";

        // The stored values are the hard-coded strings; they are mapped
        // to their translatable counterparts.

        if (gender != null &&  !gender.isEmpty()) {
            if (gender.equals(context.getString(R.string.hard_coded_gender_male))) {
                result = context.getString(R.string.translatable_gender_male1);
            } else if (gender.equals(context.getString(R.string.hard_coded_gender_female))) {
                result = context.getString(R.string.translatable_gender_female1);
            }
        }

        return result;

    }

    /**
     * Same mapping as getTranslatedGender, for gender preferences. An unrecognized value gives "".
     */
    public static String getTranslatedGenderPref(Context context, String genderPref){
        // The purpose of this function is to figure out a gender pref in
        // the user's desired language.

        String result = "";

        if (genderPref != null && !genderPref.isEmpty()) {
            if (genderPref.equals(context.getString(R.string.hard_coded_gender_pref_men))) {
                result = context.getString(R.string.translatable_gender_pref_men);
            } else if (genderPref.equals(context.getString(R.string.hard_coded_gender_pref_women))) {
                result = context.getString(R.string.translatable_gender_pref_women);
            }
        }

        return result;

    }

    /**
     * Output keeps the input's size and order. Unrecognized preferences become "" entries rather
     * than being dropped.
     */
    public static List<String> getTranslatedGenderPrefList(Context context, List<String> genderPrefList){
        // The purpose of this function is to figure out a list of gender prefs in
        // the user's desired language.

        List<String> result = new ArrayList<>();

        if (genderPrefList != null && genderPrefList.size() != 0){
            for (String genderPref : genderPrefList){
                result.add(getTranslatedGenderPref(context, genderPref));
            }
        }

        return result;

    }

    /**
     * Unlike the gender mappings, an unrecognized relationship preference is returned unchanged
     * rather than as "".
     */
    public static String getTranslatedRelPref(Context context, String relPref){
        // The purpose of this function is to figure out a relationship
        // pref in the user's desired language.

        String result = "";

        // The stored values are the hard-coded strings; they are mapped
        // to their translatable counterparts.

        if (relPref != null && !relPref.isEmpty()) {
            if (relPref.equals(context.getString(R.string.hard_coded_rel_pref_language_exchange))) {
                result = context.getString(R.string.translatable_rel_pref_language_exchange);
            } else if (relPref.equals(context.getString(R.string.hard_coded_rel_pref_friendship))) {
                result = context.getString(R.string.translatable_rel_pref_friendship);
            } else if (relPref.equals(context.getString(R.string.hard_coded_rel_pref_serious_relationship))) {
                result = context.getString(R.string.translatable_rel_pref_serious_relationship);
            } else if (relPref.equals(context.getString(R.string.hard_coded_rel_pref_marriage))) {
                result = context.getString(R.string.translatable_rel_pref_marriage);
            } else {
                result = relPref;
            }
        }
        return result;

    }

    /**
     * Keeps size and order. Null items translate to "", while unknown values pass through as they
     * are.
     */
    public static List<String> getTranslatedRelPrefList(Context context, List<String> relPrefList){
        // The purpose of this function is to figure out a list of
        // relationship prefs in the user's desired language.

        List<String> result = new ArrayList<>();

        if (relPrefList != null && relPrefList.size() != 0){
            for (String relPref : relPrefList){
                result.add(getTranslatedRelPref(context, relPref));
            }
        }

        return result;

    }

    /**
     * Only three system messages can be recognized from stored text. The random-chat enter and
     * exit messages are handled only by the int overload. Unmatched or empty text returns "".
     */
    public static String getTranslatedSystemMsg(Context context, String systemMessage) {
        // The purpose of this function is to translate
        // a system message into the user's desired language.

        String result = "";

        if (systemMessage != null && !systemMessage.isEmpty()) {

            if (systemMessage.equals(context.getString(R.string.hard_coded_system_message_new_forum))) {
                result = context.getString(R.string.translatable_system_message_new_forum);
            } else if (systemMessage.equals(context.getString(R.string.hard_coded_system_message_new_friends))) {
                result = context.getString(R.string.translatable_system_message_new_friends);
            } else if (systemMessage.equals(context.getString(R.string.hard_coded_system_message_new_match))) {
                result = context.getString(R.string.translatable_system_message_new_match);
            }
        }
        return result;
    }

    /**
     * Maps the five MessageModel system codes to localized text. Any other code returns "".
     */
    public static String getTranslatedSystemMsg(Context context, int systemMessageCode) {
        // The purpose of this function is to translate
        // a system message code into the user's desired language.

        String result = "";

        switch (systemMessageCode) {
            case MessageModel.SYSTEM_MESSAGE_NEW_FORUM:
                result = context.getString(R.string.translatable_system_message_new_forum);
                break;
            case MessageModel.SYSTEM_MESSAGE_NEW_FRIENDS:
                result = context.getString(R.string.translatable_system_message_new_friends);
                break;
            case MessageModel.SYSTEM_MESSAGE_NEW_MATCH:
                result = context.getString(R.string.translatable_system_message_new_match);
                break;
            case MessageModel.SYSTEM_MESSAGE_ENTER_RANDOM_CHAT:
                result = context.getString(R.string.translatable_system_message_random_chat);
                break;
            case MessageModel.SYSTEM_MESSAGE_EXIT_RANDOM_CHAT:
                result = context.getString(R.string.translatable_system_message_random_chat_exit);
                break;
        }

        return result;
    }

    /**
     * Maps a message type to a NotificationFields code. Unlisted types, for example
     * "message_type_audio", return 0. A null messageType throws, because switching on a null
     * String throws a NullPointerException.
     */
    public static int getNotificationCode (Context context, String messageType, boolean withSound){

        int result = 0;

        switch (messageType) {
            case "message_type_text":
                result = NotificationFields.NOTIFICATION_CODE_PRIVATE_CHAT_TEXT;
                break;
            case "message_type_image":
                result = NotificationFields.NOTIFICATION_CODE_PRIVATE_CHAT_IMAGE;
                break;
            case "message_type_video":
                result = NotificationFields.NOTIFICATION_CODE_PRIVATE_CHAT_VIDEO;
                break;
            case "message_type_profile":
                result = NotificationFields.NOTIFICATION_CODE_PRIVATE_CHAT_PROFILE;
        }

        return result;

    }

    /**
     * The span runs from the first occurrence of partialString to the end of its last occurrence.
     * For "Read the terms" and "terms" that is 9 to 14. If partialString is absent, indexOf
     * returns -1 and setSpan throws.
     */
    public static TextView createPartialTextViewLink(TextView someTextView, String fullString, String partialString, ClickableSpan clickableSpan){
        // To easily create a segment of a TextView that is clickable
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(clickableSpan, fullString.indexOf(partialString), fullString.lastIndexOf(partialString) + partialString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        someTextView.setText(ss);
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not receive taps.
        someTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return someTextView;
    }

    /**
     * Rounds half-up to the given number of decimal places; negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // Going through Double.toString keeps the shortest decimal form. For example 2.675 becomes
        // "2.675" and rounds to 2.68, whereas the exact binary value 2.67499... would round to
        // 2.67.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Formats a duration in seconds with an "s" suffix.
     */
    public static String getAudioTimerText(long millisecondsDuration, int roundPlaces){
        if (roundPlaces == 0) {
            // Math.round returns a long, so there is no decimal point: 1500 ms gives "2s".
            return Math.round(millisecondsDuration / 1000d) + "s";
        }
        else {
            // Concatenating a double always prints at least one decimal. 1540 ms with one place
            // gives "1.5s", and 2000 ms gives "2.0s".
            return round(millisecondsDuration / 1000d, roundPlaces) + "s";
        }
    }

    /**
     * Prefers the SIM's country, then falls back to the network's country. The fallback is skipped
     * on CDMA phones, and any exception yields "".
     */
    public static String getUserCountryCode(Context context){
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // based on the SIM card's country locale.
            String country;
            // A value counts only if it has exactly two characters; anything else moves on to the
            // fallback.
            country = tm.getSimCountryIso();
            if (country != null && country.length() == 2){
                return country;
            }
            else{
                // CDMA phones do not provide ISO 3166 country codes via MCC
                if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    country = tm.getNetworkCountryIso();
                    if (country != null && country.length() == 2){
                        return country;
                    }
                }
            }
        }
        catch (Exception ignored) {}
        return "";
    }

    /**
     * DatePicker months are zero-based like Calendar's, so they pass through unchanged. The time
     * of day is kept from the current moment, not reset to midnight.
     */
    public static Date getDateFromDatePicker(DatePicker datePicker) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year = datePicker.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        return calendar.getTime();
    }

    /**
     * Year difference reduced by one until this year's birthday arrives. For example, born on
     * March 15 and today March 10 thirty years later gives 30 - 1 = 29. On the birthday itself the
     * full 30 is returned.
     */
    public static int getAge(Date messageDateObject) {
        Calendar currentTime = Calendar.getInstance();

        Calendar birthdate = Calendar.getInstance();
        birthdate.setTime(messageDateObject);
        int age = currentTime.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);

        // Subtract a year if this year's birthday hasn't come yet
        if (currentTime.get(Calendar.MONTH) < birthdate.get(Calendar.MONTH) ||
                (currentTime.get(Calendar.MONTH) == birthdate.get(Calendar.MONTH) && (currentTime.get(Calendar.DAY_OF_MONTH) < birthdate.get(Calendar.DAY_OF_MONTH)))){
            // Both MONTH values are zero-based, so comparing them directly is consistent.
            age -= 1;
        }
        return age;
    }

    /**
     * Keeps the current time of day. A negative daysAgo moves forward instead. The context is not
     * read.
     */
    public static Date getDaysAgo(Context context, int daysAgo){
        // Gets the date that was a certain number of days ago

        Calendar currentTime = Calendar.getInstance();
        currentTime.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return currentTime.getTime();
    }

    public static Date getDateFromMillis(long milliseconds){
        // Gets the date that corresponds to a certain time in milliseconds

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(milliseconds);
        return currentTime.getTime();
    }

    /**
     * A null user throws. An empty or null location code gives the localized "unknown location"
     * text.
     */
    public static String getUserConnectedLocation(Context context, User user){
        // Display name of the user's connected location country,
        // or "Unknown location" if that information isn't there

        return user.getUserConnectedLocationCode() != null && !user.getUserConnectedLocationCode().isEmpty() ?
                getCountryDisplayName(context, user.getUserConnectedLocationCode()) : context.getString(R.string.unknown_location);
    }

    /**
     * The flag is stored per user under "is_profile_complete_" plus the user ID, so switching
     * accounts reads a different key. It defaults to false.
     */
    public static boolean isSharedPrefProfileComplete(Context context){
        // Obtain the shared preference that indicates the completeness of the profile
        // of the current user

        String userId = FirebaseCommunication.getCurrentUserId();
        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        return sharedPref.getBoolean("is_profile_complete_" + userId, false);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. A
     * read right after this call already sees the new value.
     */
    public static void setSharedPrefProfileComplete(Context context, boolean isComplete){
        // Set the shared preference that indicates the completeness of the profile
        // of the current user

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        String loggedInUserId = FirebaseCommunication.getCurrentUserId();
        sharedPref.edit().putBoolean("is_profile_complete_" + loggedInUserId, isComplete).apply();
    }

    /**
     * Sets the year directly and keeps month, day and time of day.
     */
    public static Date yearsAgo(Context context, int yearsAgo){
        Calendar currentTime = Calendar.getInstance();
        currentTime.set(Calendar.YEAR, currentTime.get(Calendar.YEAR) - yearsAgo);
        return currentTime.getTime();
    }

    /**
     * Colors the entry at index green and every other entry gray. An index outside the list leaves
     * all entries gray.
     */
    public static void selectedIndicator(Context context, int index, List<TextView> tvList){
        //indicate the selected sorting criteria

        for (int i=0; i<tvList.size(); i++){
            if (i != index){
                tvList.get(i).setTextColor(context.getResources().getColor(R.color.light_gray, null));
            }
            else{
                tvList.get(i).setTextColor(context.getResources().getColor(R.color.check_green, null));
            }
        }
    }

    /**
     * Looks up a class named after the app's package plus ".AdminFunctions" and invokes its static
     * adminReportClick(Context, String, String). Any failure, such as the class being absent, is
     * printed and swallowed.
     */
    public static void reportClickAdmin(Context context, String reportedObjectId, String reportObjectType){
        // Calls AdminFunctions.adminReportClick through reflection

        String methodPackageName = context.getPackageName() + ".AdminFunctions";
        String methodName = "adminReportClick";

        try {
            Class<?> c = Class.forName(methodPackageName);
            Method method = c.getMethod(methodName, Context.class, String.class, String.class);
            // The null receiver means the method must be static, or invoke throws, which is also
            // caught.
            method.invoke(null, context, reportedObjectId, reportObjectType);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The two extras are read by ReportActivity under these exact keys.
     */
    public static void reportClick(Context context, String reportedObjectId, String reportObjectType){
        // Opens the report screen for the given object

        Intent reportIntent = new Intent(context, ReportActivity.class);
        reportIntent.putExtra("report_object_id", reportedObjectId);
        reportIntent.putExtra("report_object_type", reportObjectType);
        context.startActivity(reportIntent);
    }

    /**
     * Sending a like to oneself only shows a toast, whose wording depends on cueLike. A null
     * partner or partner ID does nothing. Otherwise a MatchModel carrying both users' summaries is
     * built and handed to ServerAPI.writeLike with the progress view and the callback.
     */
    public static void sendLike(Context context, User partnerUser, boolean cueLike, View pbSendLike, Runnable performAfterLike){
        // Coordinates the task of sending a like from one user to another

        String userId = FirebaseCommunication.getCurrentUserId();
        String userEmail = FirebaseCommunication.getCurrentUserEmail(context);

        if (partnerUser != null && partnerUser.getUserId() != null){

            // A null current user ID skips this check and falls through to getBilatId, which then
            // calls compareTo on the null and throws.
            if (userId != null && userId.equals(partnerUser.getUserId())){
                Toast.makeText(context, cueLike ? context.getString(R.string.you_cannot_say_hello_to_yourself) :
                        context.getString(R.string.you_cannot_send_a_like_to_yourself),
                        Toast.LENGTH_SHORT).show();
            }
            else{

                // The progress view is shown before the write starts. ServerAPI.writeLike receives
                // it along with the callback.
                pbSendLike.setVisibility(View.VISIBLE);

                // The match ID uses the same ordering as chatroom IDs, so both users' likes
                // resolve to one match record.
                String bilat = getBilatId(userId, partnerUser.getUserId());

                // Creating the match
                UserSimple userSimple = new SharedPrefUtil(context).loadSelfUserSimple();
                UserSimple partnerUserSimple = partnerUser.getUserSimple();
                MatchModel match = new MatchModel(bilat, userId, partnerUser.getUserId(), cueLike,
                        userEmail, partnerUser.getUserEmail(), userSimple, partnerUserSimple);

                ServerAPI.writeLike(context, match, pbSendLike, performAfterLike);

            }

        }
    }

    /**
     * Returns six digits, year then zero-padded month, in the current local time. Strings of this
     * form sort in chronological order.
     */
    public static String getMonthString() {
        Date date = new Date();
        String monthPart = (String) DateFormat.format("MM", date);
        String yearPart = (String) DateFormat.format("yyyy", date);
        return yearPart + monthPart;
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest for positive values. For example 3 dp at
        // density 1.5 gives (int) 5.0 = 5.
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Inverse of dpToPx with the same rounding; 5 px at density 1.5 gives (int) 3.83 = 3.
        return (int) (px / density + 0.5f);
    }

    /**
     * Adds the user to the likers list when absent, creating the list if needed. The count goes up
     * by one on every call, whether or not the ID was already listed.
     */
    public static void incrementPostLikes(Context context, Post post, String currentUserId) {
        if (post.getPostUsersWhoLiked() == null) {
            post.setPostUsersWhoLiked(new ArrayList<String>());
        }
        if (post.getPostUsersWhoLiked() != null
                && !post.getPostUsersWhoLiked().contains(currentUserId)) {
            post.getPostUsersWhoLiked().add(currentUserId);
        }
        post.setPostLikeCount(post.getPostLikeCount() + 1);
    }

    /**
     * Returns a receiver that marks a post as being updated when a like starts. The post is
     * identified by the "post_id" extra, and unknown IDs give a negative position and are ignored.
     */
    public static BroadcastReceiver getBrPostLikeInitiate(Context context, PostListAdapter postListAdapter, RecyclerView rvPosts) {
        // The list is captured once, when the receiver is created, so later reads go to this same
        // list object.
        List<Post> listPosts = postListAdapter.getListPosts();
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String postId = intent.getStringExtra("post_id");
                int position = postListAdapter.getPositionById(postId);
                if (position >= 0) {
                    listPosts.get(position).setPostIsBeingUpdated(true);
                    // findViewHolderForAdapterPosition returns null when the row is not currently
                    // laid out.
                    PostListAdapter.PostViewHolder holder = (PostListAdapter.PostViewHolder) rvPosts.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        holder.ivLike.setVisibility(View.GONE);
                        holder.pbPostLike.setVisibility(View.VISIBLE);
                        // Removing the listener blocks repeated taps while the like is in flight.
                        holder.ivLike.setOnClickListener(null);
                    } else {
                        // An off-screen row is rebound by the adapter instead of being edited
                        // directly.
                        postListAdapter.notifyItemChanged(position);
                    }
                }
            }
        };
    }

    /**
     * Finishing counterpart of getBrPostLikeInitiate: it applies the like locally, clears the
     * updating flag and refreshes the row.
     */
    public static BroadcastReceiver getBrPostLikeComplete(Context context, PostListAdapter postListAdapter, RecyclerView rvPosts) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String postId = intent.getStringExtra("post_id");
                // Unlike the initiate receiver, the list is fetched from the adapter on each
                // broadcast.
                List<Post> currentListPosts = postListAdapter.getListPosts();
                int position = postListAdapter.getPositionById(postId);

                if (position >= 0) {
                    String currentUserId = FirebaseCommunication.getCurrentUserId();
                    // The count is raised locally on receipt. Receiving the same post's broadcast
                    // twice raises it twice.
                    incrementPostLikes(context, currentListPosts.get(position), currentUserId);
                    currentListPosts.get(position).setPostIsBeingUpdated(false);

                    PostListAdapter.PostViewHolder holder = (PostListAdapter.PostViewHolder) rvPosts.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        holder.ivLike.setImageResource(R.drawable.ic_heart);
                        holder.tvLikeCount.setText(String.valueOf(currentListPosts.get(position).getPostLikeCount()));
                        // The filled heart stays without a click listener, so the post cannot be
                        // liked again from this row.
                        holder.ivLike.setOnClickListener(null);
                        holder.ivLike.setVisibility(View.VISIBLE);
                        holder.pbPostLike.setVisibility(View.GONE);
                    } else {
                        postListAdapter.notifyItemChanged(position);
                    }
                }
            }
        };
    }

    public static boolean isEmptyNS(String text) {
        if (text == null || text.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Tapping the view shows a non-cancelable-flag dialog whose positive button opens
     * VerificationActivity. The button texts are literal English strings, not resources, and the
     * negative action is null.
     */
    public static void attachVerifyOnClickListener(Context context, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = context.getString(R.string.verified_photos);
                String strMessage = context.getString(R.string.this_users_profile_photos_have_been_verified_to_be_genuine_pictures_of_the_user_would_you_like_to_verify_your_photos);
                Runnable onYes = new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(context, VerificationActivity.class);
                        context.startActivity(intent);

                    }
                };
                DialogUtil.showDialogPositiveNegative(context, title, strMessage, "Verify",
                        "Later", false, onYes, null);
            }
        });
    }

    /**
     * Copies the text as plain text with the label "app clipboard" and shows a confirmation toast.
     */
    public static void copyToClipboard(Context context, String sourceText) {
        // Assign clipboard manager.
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("app clipboard", sourceText);
        clipboardManager.setPrimaryClip(clipData);
        Toast.makeText(context, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Formats in the device's default locale with no fraction digits. A null or empty currency
     * code means "USD", and an unknown code makes Currency.getInstance throw
     * IllegalArgumentException.
     */
    public static String getFormattedPrice(Context context, double price, String currencyCode) {
        String result = "";
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        // With zero fraction digits the amount is rounded by NumberFormat's default half-even
        // mode, so 9.99 shows as 10 and 2.5 shows as 2.
        currencyFormat.setMaximumFractionDigits(0);
        if (isEmptyNS(currencyCode)) {
            currencyCode = "USD";
        }
        currencyFormat.setCurrency(Currency.getInstance(currencyCode));
        result = currencyFormat.format(price);
        return result;
    }

    /**
     * Fills whichever views are non-null with the user's name, photo, mood, age, location and
     * gender. Age, location and gender may be TextViews or Chips. A null user falls back to
     * fillUnknownUserBasics.
     */
    public static void fetchUserBasicsWithUser(Context context, User partnerUser, TextView tvUserName,
                                               ImageView ivUserImage,
                                               int defaultPhotoResource,
                                               TextView tvUserMood,
                                               View tvUserAge,
                                               View tvUserLocation,
                                               View tvUserGender) {

        Log.e(TAG, "Fetching user basics");

        // Fills the given views with the user's name, photo, mood, age,
        // location and gender.

        try {

            // The fallback sets tvUserName without a null check, so callers passing a null user
            // must supply that view.
            if (partnerUser == null) {
                fillUnknownUserBasics(tvUserName, tvUserMood, tvUserAge, tvUserLocation, ivUserImage);

            } else {
                String userName = partnerUser.getUserName() != null && !partnerUser.getUserName().isEmpty() ?
                        partnerUser.getUserName() : context.getString(R.string.default_user_name);



                String photoFileName = partnerUser.getUserPhoto() != null ? partnerUser.getUserPhoto() : "";

                Log.e(TAG, "tvUserName = " + tvUserName);


                if (tvUserName != null) {
                    tvUserName.setText(userName);
                }
                // The photo is loaded from the "user_images" location. A missing file name is
                // passed as "", along with the default photo resource.
                FirebaseCommunication.loadGlideImage(context, ivUserImage, photoFileName, "user_images", defaultPhotoResource, false);


                if (tvUserMood != null) {
                    tvUserMood.setText(partnerUser.getUserMood() != null ? partnerUser.getUserMood() :
                            context.getString(R.string.default_mood));
                }
                if (tvUserAge != null){
                    // If it's possible to get the user's birthdate then calculate their age from that
                    // Otherwise, just get the age.
                    Date userBirthDate = partnerUser.getUserBirthDate();
                    // An age computed from the birth date takes precedence over the stored age
                    // value.
                    int age = userBirthDate != null ? Utilities.getAge(userBirthDate) : partnerUser.getUserAge();

                    if (tvUserAge instanceof TextView){
                        ((TextView) tvUserAge).setText(String.valueOf(age));
                    }
                    else if (tvUserAge instanceof Chip){
                        ((Chip) tvUserAge).setText(String.valueOf(age));
                    }
                }


                if (tvUserLocation != null) {
                    String userLocation = Utilities.getUserConnectedLocation(context, partnerUser);
                    if (tvUserLocation instanceof TextView){
                        ((TextView) tvUserLocation).setText(userLocation);
                    }
                    else if (tvUserLocation instanceof Chip){
                        ((Chip) tvUserLocation).setText(userLocation);
                    }
                }

                if (tvUserGender != null){

                    String displayedGender = "";

                    // Falls back to the undefined-value text when the gender is null or does not
                    // match one of the hard-coded values.
                    if (partnerUser.getUserGender() != null && !getTranslatedGender(context, partnerUser.getUserGender()).isEmpty()){
                        displayedGender = getTranslatedGender(context, partnerUser.getUserGender());
                    }
                    else{
                        displayedGender = context.getString(R.string.undefined_value);
                    }

                    if (tvUserGender instanceof TextView){
                        ((TextView) tvUserGender).setText(displayedGender);
                    }
                    else if (tvUserGender instanceof Chip){
                        ((Chip) tvUserGender).setText(displayedGender);
                    }
                }
            }
        } catch (NullPointerException e) {
            // Any NullPointerException in the block above is caught here, so a partially filled
            // set of views is possible.
            Log.e(TAG, "Context seems destroyed - null pointer exception triggered: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Shows default placeholders. tvUserName must be non-null, while every other view is optional.
     */
    public static void fillUnknownUserBasics(TextView tvUserName, TextView tvUserMood, View tvUserAge,
                                             View tvUserLocation, ImageView ivUserImage) {
        tvUserName.setText(R.string.default_user_name);
        if (tvUserMood != null) {
            tvUserMood.setText(R.string.default_mood);
        }
        if (tvUserAge != null) {
            if (tvUserAge instanceof TextView){
                ((TextView) tvUserAge).setText(R.string.unknown_age);
            }
            else if (tvUserAge instanceof Chip){
                ((Chip) tvUserAge).setText(R.string.unknown_age);
            }
        }
        if (tvUserLocation != null) {
            if (tvUserLocation instanceof TextView){
                ((TextView) tvUserLocation).setText(R.string.default_location);
            }
            else if (tvUserLocation instanceof Chip){
                ((Chip) tvUserLocation).setText(R.string.default_location);
            }
        }
        if (ivUserImage != null) {
            ivUserImage.setImageResource(R.drawable.default_user);
        }
    }

    /**
     * Hashes the device's ANDROID_ID with MD5 and returns it as lowercase hex, 32 characters for
     * the 16-byte digest. Only a missing algorithm is caught and gives "".
     */
    public static final String getDeviceHashedId(Context context) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. A null ANDROID_ID throws here, and that
            // exception is not caught.
            md.update(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; ++i) {
                // Masking with 0xFF turns a signed byte into 0 to 255: byte -1 gives "ff" and byte
                // 10 gives "a", padded below to "0a".
                String s = Integer.toHexString(digest[i] & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Opens ChatActivity as a random chatroom and records the partner in SharedPrefUtil first, so
     * the value is stored before the activity starts.
     */
    public static void startRandomChat(Context context, String userId, String partnerId,
                                       String chatroomId, String randomQueueId) {

        Intent i = new Intent(context, ChatActivity.class);
        i.putExtra("user_id", userId);
        i.putExtra("partner_id", partnerId);

        // Record the previous random partner; staff members store "NA" instead.
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        // Staff accounts store "NA" instead of the partner ID as the previous random partner.
        if (AuthenticationUtil.isStaff(context)){
            sharedPrefUtil.setString("previous_random_partner", "NA");
        }
        else{
            sharedPrefUtil.setString("previous_random_partner", partnerId);
        }

        i.putExtra("chatroom_id", chatroomId);
        i.putExtra("random_queue_id", randomQueueId);
        i.putExtra("is_random_chatroom", true);
        context.startActivity(i);
    }

}
