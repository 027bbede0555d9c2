/*
 * Builds the notification for an incoming or ongoing call on newer Android versions. One static
 * method registers a notification channel whose id is the notification type as text, then fills a
 * NotificationCompat builder for that same id. In heads-up mode it also adds reject and accept
 * buttons, and how the accept button is delivered depends on the platform version. The channel is
 * created before the builder because on Android 8 and later a notification must name an existing
 * channel to be shown.
 */
package org.linphone.compatibility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.linphone.R;
import org.linphone.newstyle.dial.InCallActivity;
import org.linphone.newstyle.util.Logger;

public class ApiTwentyNinePlus {
    /**
     * Used only for the single log line in createInCallNotification.
     */
    private static final String TAG = "ApiTwentyNinePlus_UCNotificationBuilder";

    public static Notification createInCallNotification(
            final Context context,
            String title,
            String msg,
            int iconID,
            Bitmap contactIcon,
            String contactName,
            PendingIntent intent,
            NotificationManager notificationManager,
            int notificationType,
            boolean isHeadsUp) {
        Logger.i(
                TAG,
                "createInCallNotification, contactName: "
                        + contactName
                        + " , notificationType: "
                        + notificationType
                        + " , isHeadsUp: "
                        + isHeadsUp);
        NotificationChannel channel;
        // Both branches use the same channel id and differ only in name and importance. Recreating
        // an existing id does not raise its importance, so whichever mode first registered a given
        // type keeps its importance for later calls.
        if (isHeadsUp) {
            channel =
                    new NotificationChannel(
                            Integer.toString(notificationType),
                            "InCallStatus",
                            NotificationManager.IMPORTANCE_HIGH);
        } else {
            channel =
                    new NotificationChannel(
                            Integer.toString(notificationType),
                            "InCallNotify",
                            NotificationManager.IMPORTANCE_DEFAULT);
        }
        // Hides the notification's contents on a secure lock screen unless the user's settings say
        // otherwise.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        // The builder's channel id must equal the id registered just above, or the notification
        // has no channel to post to.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, Integer.toString(notificationType));
        builder.setAutoCancel(false);
        // The title shown is contactName; the title and contactIcon arguments do not reach the
        // builder.
        builder.setContentTitle(contactName);
        builder.setContentText(msg);
        builder.setContentIntent(intent);
        builder.setSmallIcon(iconID);
        // The content intent is reused as the full-screen intent, and true marks it urgent so it
        // can open over other apps during an incoming call.
        builder.setFullScreenIntent(intent, true);
        if (isHeadsUp) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            PendingIntent acceptIntent;
            // From Android 12 (S), a notification action cannot start an activity through a
            // broadcast receiver. So on S and above, accept opens InCallActivity directly with the
            // accept-by-notification extra. Below S it sends a broadcast with action "accept".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intentAccept = new Intent(context, InCallActivity.class);
                intentAccept.setAction("accept");
                intentAccept.putExtra(InCallActivity.EXTRA_ACCEPT_BY_NOTIFICATION, true);
                // CLEAR_TASK together with NEW_TASK finishes any existing task for InCallActivity
                // and starts a fresh one.
                intentAccept.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_IMMUTABLE is required for PendingIntents on S and above. UPDATE_CURRENT
                // replaces the extras of an existing matching PendingIntent instead of reusing old
                // ones.
                acceptIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                intentAccept,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                // This intent names no component or package, so it reaches whatever receivers are
                // registered for the "accept" action.
                Intent intentAccept = new Intent();
                intentAccept.setAction("accept");
                acceptIntent =
                        PendingIntent.getBroadcast(
                                context,
                                0,
                                intentAccept,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Intent intentReject = new Intent();
            intentReject.setAction("reject");
            // Reject always goes out as a broadcast. It shares request code 0 with the pre-S
            // accept broadcast, but the two actions differ, so the system keeps them as two
            // separate PendingIntents.
            PendingIntent rejectIntent =
                    PendingIntent.getBroadcast(
                            context,
                            0,
                            intentReject,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // Reject is added before accept, so it appears first in the action row. Icon 0 means
            // the action has no icon.
            builder.addAction(
                    0,
                    context.getResources()
                            .getString(R.string.incall_notification_btn_reject),
                    rejectIntent);
            builder.addAction(
                    0,
                    context.getResources()
                            .getString(R.string.incall_notification_btn_accept),
                    acceptIntent);
        } else {
            builder.setPriority(NotificationManager.IMPORTANCE_DEFAULT);
        }

        return builder.build();
    }
}
