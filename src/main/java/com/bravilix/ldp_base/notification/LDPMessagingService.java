/*
 * Turns incoming push messages into visible notifications and forwards refreshed device tokens to
 * ServerAPI. onMessageReceived reduces a data payload and a notification payload each to a
 * title/text map for sendNotification, so a message carrying both posts twice. sendNotification
 * posts one message notification and a group summary that share a group key, a channel and a tap
 * intent to LandingPageActivity. getMessageNotificationId keeps one id per title in shared
 * preferences, so a repeated title replaces its earlier notification, while the summary always
 * reuses one fixed id.
 */
package com.bravilix.ldp_base.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LDPMessagingService extends FirebaseMessagingService {

    /** ----- Class fields ----- */

    private static final String TAG = "LDPMessagingService";
    NotificationCompat.Builder groupBuilder;
    /**
     * Time-based ids from getMessageNotificationId start at 1000000 (day 01, 00:00:00), so this
     * four-digit id never collides with them, and each new summary replaces the last one.
     */
    private static final int GROUP_NOTIFICATION_ID = 5678;


    /** ----- Override methods ----- */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload?
        Map<String, String> data = remoteMessage.getData();
        // Downstream, only the keys equal to NotificationFields.NOTIFICATION_TITLE and
        // NOTIFICATION_TEXT are read; other data keys are only logged.
        if(data != null && data.size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            sendNotification(data);
        }

        // Check if message contains a notification payload?
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if(notification != null) {
            Log.d(TAG, "Message Notification Body: " + notification.getBody());

            // Copies the notification payload into the same key layout as a data payload, so one
            // display path serves both.
            Map<String, String> newData = new HashMap<>();
            newData.put(NotificationFields.NOTIFICATION_TITLE, notification.getTitle());
            newData.put(NotificationFields.NOTIFICATION_TEXT, notification.getBody());
            sendNotification(newData);

        }
    }

    /**
     * Forwards each new token unchanged to ServerAPI, with this service as the context.
     */
    @Override
    public void onNewToken(String token ) {
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }


    /** ----- Class Methods ----- */

    private void scheduleJob() {}

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendRegistrationToServer(String token) {
        ServerAPI.updateDeviceToken(this, token);
    }

    /**
     * A missing or non-String title or text falls back to an empty string. Every exception is
     * caught and logged, so a failure drops this notification without stopping the service.
     */
    private void sendNotification(Map data) {
        try {

            String notificationTitle = "";
            String notificationText = "";
            if (data.get(NotificationFields.NOTIFICATION_TITLE) != null && data.get(NotificationFields.NOTIFICATION_TITLE) instanceof String) {
                notificationTitle = (String) data.get(NotificationFields.NOTIFICATION_TITLE);
            }
            if (data.get(NotificationFields.NOTIFICATION_TEXT) != null && data.get(NotificationFields.NOTIFICATION_TEXT) instanceof String) {
                notificationText = (String) data.get(NotificationFields.NOTIFICATION_TEXT);
            }


            //Create the pending intent to launch the activity
            Intent intent = new Intent(this, LandingPageActivity.class);
            // NEW_TASK lets a service context start an activity; CLEAR_TOP reuses an existing
            // LandingPageActivity and clears the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code is always 0, so every notification shares the PendingIntent for this
            // same intent; it is not one-shot, so each of them can still be tapped.
            int pendingFlags = PendingIntent.FLAG_IMMUTABLE;
            // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require on
            // every PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);

            //Set the notification content
            Notification notificationContent = new NotificationCompat.Builder(this, getString(R.string.messaging_service_channel_id))
                    .setSmallIcon(R.drawable.logo_h_dark_on_transparent)
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setGroup("GROUP_KEY_WORK_EMAIL")
                    .setAutoCancel(true)
                    .setChannelId("my_channel")
                    .setContentIntent(pendingIntent)
                    .build();


            // The summary carries the latest title and text, and setGroupSummary makes it bundle
            // every notification with the same group key. Both builders swap the resource channel
            // id for "my_channel", which is the channel created below.
            Notification groupNotificationContent = new NotificationCompat.Builder(this, getString(R.string.messaging_service_channel_id))
                    .setContentTitle(notificationTitle)
                    .setContentText(notificationText)
                    .setSmallIcon(R.drawable.logo_h_dark_on_transparent)
                    .setGroup("GROUP_KEY_WORK_EMAIL")
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setChannelId("my_channel")
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Channels exist only from Android 8.0, where a notification posted to a missing
            // channel is not shown; calling this again with the same id adds no second channel.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "my_channel",
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Display the notifications
            // Notifications with the same title reuse the same id and replace each other
            int messageNotificationId = getMessageNotificationId(getApplicationContext(), notificationTitle);
            notificationManager.notify(messageNotificationId, notificationContent);
            notificationManager.notify(GROUP_NOTIFICATION_ID, groupNotificationContent);
        } catch (Exception e) {
            Log.e(TAG, "Error trying to send a notification: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Uses -1 as the absent marker for the title key. A new title gets its day of month and time
     * as an int: the 5th at 14:30:09 formats to "05143009" and parses to 5143009, and the largest
     * value, 31235959, fits in an int. commit writes synchronously, so the id is stored before
     * notify uses it.
     */
    private static int getMessageNotificationId(Context context, String notificationTitle) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        int messageNotificationId = sharedPreferences.getInt(notificationTitle, -1);
        if (messageNotificationId == -1) {
            // If not found, calculate the next number based on time
            Date now = new Date();
            String dateString = new SimpleDateFormat("ddHHmmss", Locale.US).format(now);
            messageNotificationId = Integer.parseInt(dateString);
            sharedPreferences.edit().putInt(notificationTitle, messageNotificationId).commit();
        }
        return messageNotificationId;
    }

}
