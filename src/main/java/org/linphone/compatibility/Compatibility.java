package org.linphone.compatibility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.linphone.R;

/**
 * Chooses the API-level variant of a notification or an alarm.
 */
public class Compatibility {

    public static Notification createCustomizedMsgNotification(Context context, String title, String text,
            PendingIntent intent, NotificationManager notificationManager, int notificationType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return ApiTwentySixPlus.createCustomizedMsgNotification(
                    context, title, text, intent, notificationManager, notificationType);
        }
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
        alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, intent);
    }
}
