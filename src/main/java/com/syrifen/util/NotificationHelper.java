/*
 * Shows one progress notification on a low-importance "download" channel. The caller creates the
 * helper with a fixed notification id, calls show to set title, icon, tap action and alerts on the
 * kept builder, then calls updateProgress, which is the only step that posts. Every post reuses
 * the same id, so each update replaces the previous notification instead of adding one.
 */
package com.syrifen.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

/**
 * Helper class to show notifications
 */
@SuppressLint("NewApi")
public class NotificationHelper {
    private static final String CHANNEL_ID = "download";

    int id = (int) SystemClock.uptimeMillis();

    private Context context;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder builder;

    private Notification notification;

    private int notificationId;

    public NotificationHelper(Context context, int notificationId) {
        this.notificationId = notificationId;
        this.context = context;

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8 a notification is shown only in a channel of the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later this channel's low importance, not the builder's priority,
            // decides how the notification alerts.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        // The builder is kept and changed across calls, so settings from show carry into every
        // progress post.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID);
    }

    /**
     * Configure the notification builder
     */
    @SuppressWarnings("deprecation")
    private void configureBuilder(PendingIntent pendingIntent,
            int smallIcon,
            String notificationTitle,
            String notificationText,
            String notificationTickerText,
            boolean isSoundDefault,
            boolean isVibrateDefault,
            boolean isLightDefault) {
        // set the pendingIntent for the notification
        builder.setContentIntent(pendingIntent);

        // small icon
        builder.setSmallIcon(smallIcon);

        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setTicker(notificationTickerText);

        //when the event occurred
        builder.setWhen(System.currentTimeMillis());

        // Tapping fires the pending intent and dismisses the notification.
        builder.setAutoCancel(true);

        // max priority
        builder.setPriority(Notification.PRIORITY_MAX);

        // Builds a bitmask of the chosen system defaults: sound and lights only gives
        // DEFAULT_SOUND | DEFAULT_LIGHTS, none gives 0.
        int defaults = 0;

        if (isSoundDefault) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (isVibrateDefault) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (isLightDefault) {
            defaults |= Notification.DEFAULT_LIGHTS;
        }

        builder.setDefaults(defaults);
    }

    public void updateProgress(int progress) {
        if (builder != null) {
            // The maximum is fixed at 100, so progress is a percentage; false makes the bar
            // determinate.
            builder.setProgress(100, progress, false);
            // show should run before the first update, since the small icon and texts come from
            // it.
            postNotification();
        }
    }

    /**
     * Configure the notification; it is posted on progress updates
     */
    public void show(PendingIntent pendingIntent,
            int smallIcon,
            String notificationTitle,
            String notificationText,
            String notificationTickerText,
            boolean isSoundDefault,
            boolean isVibrateDefault,
            boolean isLightDefault) {

        // Nothing is posted here; the notification first appears on the next updateProgress.
        configureBuilder(pendingIntent, smallIcon, notificationTitle, notificationText,
                notificationTickerText,
                isSoundDefault, isVibrateDefault, isLightDefault);

    }

    /**
     * Build the notification and post it
     */
    private void postNotification() {
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Clears all notifications of this app
     */
    public void cancelAll() {
        notificationManager.cancelAll();
    }
}
