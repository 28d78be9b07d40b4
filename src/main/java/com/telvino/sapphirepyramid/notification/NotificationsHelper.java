/*
 * Creates the app's notification channel and posts or clears the new-challenge notification. On
 * Android 8.0 and later createNotificationChannel must run before
 * showNewChallengeAvailableNotification, because the notification is posted to DEFAULT_CHANNEL_ID
 * and is not shown without that channel. Tapping it opens the splash screen with a
 * challengeClicked extra set to true.
 */
package com.telvino.sapphirepyramid.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvino.sapphirepyramid.R;
import com.telvino.sapphirepyramid.activities.SplashScreenActivity;

public class NotificationsHelper {

    /**
     * Used by both the channel creation and the builder, so the two always refer to the same
     * channel.
     */
    public static final String DEFAULT_CHANNEL_ID = "default_channel";

    //Notification IDs
    public static final int NEW_CHALLENGE_CREATED_NOTIFICATION_ID = 1001;

    //Flags
    private static final String CHALLENGE_CLICKED_KEY = "challengeClicked";

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26; on older versions this does nothing and the builder's
        // channel ID is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = context.getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Cancels every notification this app has posted, not only the challenge one.
     */
    public static void hideAllNotifications(Context context) {
        NotificationManagerCompat.from(context).cancelAll();
    }

    public static void showNewChallengeAvailableNotification(Context context) {

        Intent intent = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TOP closes activities above an existing splash screen in the task instead of
        // stacking a new one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(CHALLENGE_CLICKED_KEY, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String title = context.getString(R.string.new_challenge_available);
        String message = context.getString(R.string.new_challenge_available_notification_message);

        // Create notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.logo_sapphire_pyramid_notif)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        // Show notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The fixed ID 1001 makes a repeat call replace a notification still on screen instead of
        // adding a second one; auto-cancel removes it once tapped.
        notificationManager.notify(NEW_CHALLENGE_CREATED_NOTIFICATION_ID, notificationBuilder.build());
    }

}
