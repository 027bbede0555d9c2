/*
 * Wraps platform calls whose form depends on the API level. On API 26 and up, notifications go
 * through ApiTwentySixPlus and receivers are registered with flags, while older devices get a
 * NotificationCompat build or the flagless registration.
 */
package org.linphone.compatibility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.linphone.R;

/**
 * Chooses the API-level variant of a notification, an alarm or a receiver registration.
 */
public class Compatibility {

    public static Notification createCustomizedMsgNotification(Context context, String title, String text,
            PendingIntent intent, NotificationManager notificationManager, int notificationType) {
        // From API 26 on, the channel-aware builder in ApiTwentySixPlus is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiTwentySixPlus.createCustomizedMsgNotification(
                    context, title, text, intent, notificationManager, notificationType);
        }
        // Below API 26 the channel id, here notificationType as text, is ignored by the platform;
        // DEFAULT_ALL adds the default sound, vibration and lights, and a tap clears the
        // notification.
        return new NotificationCompat.Builder(context, Integer.toString(notificationType))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.notification_msg)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
    }

    /** Inexact while-idle alarms need no exact-alarm permission. */
    public static void scheduleAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent intent) {
        // type is an AlarmManager clock type; the alarm may fire during Doze, but its time can be
        // deferred.
        alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, intent);
    }

    /** The overload with flags exists from API 26 on; below it the receiver is registered without them. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LinphoneService passes RECEIVER_NOT_EXPORTED here.
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
