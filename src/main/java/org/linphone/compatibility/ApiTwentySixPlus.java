/*
 * Builds four kinds of notifications for the Android 8+ channel model: missed call, in-call,
 * voicemail and a customized message. Each static method creates a channel whose id is the
 * notification type as text, with its own name and importance. Each then configures a
 * NotificationCompat builder on that id and returns the built Notification without posting it. Two
 * methods also load the round launcher icon as the large icon.
 */
package org.linphone.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.linphone.R;
import org.linphone.newstyle.util.Utility;

public class ApiTwentySixPlus {

    /**
     * Missed-call notification, auto-cancelled on tap, with an optional count badge.
     */
    public static Notification createMissedCallNotification(
            Context context,
            String title,
            String text,
            PendingIntent intent,
            NotificationManager notificationManager,
            int notificationType,
            int missCallCount) {
        // The channel id is notificationType as text, shared with any other builder given the same
        // type. The importance set here only counts when that id is first created.
        NotificationChannel channel =
                new NotificationChannel(
                        Integer.toString(notificationType),
                        "MissedCall",
                        NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, Integer.toString(notificationType));
        // A count of zero or less leaves the number unset, so no badge count is shown; a count of
        // 3 shows 3.
        if (missCallCount > 0) {
            builder.setNumber(missCallCount);
        }
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.notification_missed);
        // The large icon is the round launcher mipmap, loaded through VectorDrawableCompat and
        // turned into a Bitmap by Utility.getBitmap.
        builder.setLargeIcon(
                Utility.getBitmap(
                        VectorDrawableCompat.create(
                                context.getResources(),
                                R.mipmap.ic_launcher_round,
                                null)));
        // Removes the notification when the user taps it.
        builder.setAutoCancel(true);
        // On Android 8 and later these defaults are ignored in favour of the channel's sound,
        // vibration and light settings; they only matter on older versions.
        builder.setDefaults(
                Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS);
        // Stamps the notification with the time it was built; the Notification returned comes from
        // build() on the next line.
        builder.setWhen(System.currentTimeMillis()).getNotification();
        return builder.build();
    }

    /**
     * In-call notification, marked ongoing so the user cannot swipe it away while the call lasts.
     */
    public static Notification createInCallNotification(
            Context context,
            String title,
            String msg,
            int iconID,
            Bitmap contactIcon,
            String contactName,
            PendingIntent intent,
            NotificationManager notificationManager,
            int notificationType) {
        // Uses channel name "InCallNotify" at default importance, so it does not pop up as
        // heads-up on first creation.
        NotificationChannel channel =
                new NotificationChannel(
                        Integer.toString(notificationType),
                        "InCallNotify",
                        NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, Integer.toString(notificationType));
        builder.setContentTitle(contactName);
        builder.setContentText(msg);
        builder.setContentIntent(intent);
        builder.setSmallIcon(iconID);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        // Priority affects only versions before Android 8; from 8 on, the channel's default
        // importance decides.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Asks for full visibility on the lock screen, while the channel itself is created with
        // private lock-screen visibility.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The call category lets the system rank this notification as a call, for example under Do
        // Not Disturb rules.
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        return builder.build();
    }

    /**
     * Voicemail notification, auto-cancelled on tap, using a dedicated voicemail icon and channel
     * name "VoiceMailNotify".
     */
    public static Notification createVoiceMailNotification(
            Context context,
            String title,
            String text,
            PendingIntent intent,
            NotificationManager notificationManager,
            int notificationType) {
        NotificationChannel channel =
                new NotificationChannel(
                        Integer.toString(notificationType),
                        "VoiceMailNotify",
                        NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, Integer.toString(notificationType));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.icon_voicemail_notification);
        builder.setAutoCancel(true);
        // As with the in-call notification, this priority only matters before Android 8; the
        // channel's default importance governs later versions.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);

        return builder.build();
    }

    /**
     * Customized message notification. It uses the only high-importance channel in this class, so
     * on first creation it can appear heads-up.
     */
    public static Notification createCustomizedMsgNotification(
            Context context,
            String title,
            String text,
            PendingIntent intent,
            NotificationManager notificationManager,
            int notificationType) {
        NotificationChannel channel =
                new NotificationChannel(
                        Integer.toString(notificationType),
                        "CustomizedMsg",
                        NotificationManager.IMPORTANCE_HIGH);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, Integer.toString(notificationType));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(intent);
        builder.setSmallIcon(R.drawable.notification_msg);
        builder.setLargeIcon(
                Utility.getBitmap(
                        VectorDrawableCompat.create(
                                context.getResources(),
                                R.mipmap.ic_launcher_round,
                                null)));
        builder.setAutoCancel(true);
        // Ignored on Android 8 and later in favour of the channel settings, as in the missed-call
        // builder.
        builder.setDefaults(
                Notification.DEFAULT_SOUND
                        | Notification.DEFAULT_VIBRATE
                        | Notification.DEFAULT_LIGHTS);
        builder.setWhen(System.currentTimeMillis()).getNotification();
        return builder.build();
    }
}
