/*
 * Finds the in-call notification's action buttons among the app's active notifications and fires
 * the matching PendingIntent to accept or reject a call, and handles the notification permission
 * needed from API 33. Both call actions read live notifications from the system
 * NotificationManager on each call, so nothing is cached.
 */
package org.linphone.manager

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import arrow.core.flatten

import java.util.Optional
import java.util.function.Consumer

import org.linphone.R
import org.linphone.newstyle.util.StrUtils

object UCNotificationManager {

    /**
     * 仅当存在活动通知时，
     * 才将当前实例交给 consumer 处理。
     * */
    fun ifActive(context: Context, consumer: Consumer<UCNotificationManager>) {
        // The consumer gets this object only when at least one notification is active; with none,
        // the Optional is empty and nothing runs.
        Optional.ofNullable(getNotificationManager(context).activeNotifications.let {
            if (it.isNotEmpty())
                this@UCNotificationManager
            else
                null
        }).ifPresent(consumer::accept)
    }

    fun acceptCall(context: Context) {
        // If no active action has the accept string as its title, the lookup yields null and
        // nothing is sent.
        getActiveNotificationPendingIntent(context, StrUtils.fromResource(context, R.string.incall_notification_btn_accept))?.send()
    }

    @Throws(PendingIntent.CanceledException::class)
    fun rejectCall(context: Context) {
        getActiveNotificationPendingIntent(context, StrUtils.fromResource(context, R.string.incall_notification_btn_reject))?.send()
    }

    /**
     * Flattens every notification's actions into one list and returns the intent of the first
     * whose title equals actionTitle; a notification with null actions adds an empty list, so a
     * match in a later one is still found.
     */
    private fun getActiveNotificationPendingIntent(context: Context, actionTitle: String): PendingIntent? {
        return getNotificationManager(context)
            .activeNotifications
            .filterNotNull()
            .map { statusBarNotification ->
                statusBarNotification.notification.actions?.toList() ?: emptyList()
            }.flatten().firstOrNull {
                it.title == actionTitle
            }?.actionIntent
    }

    private fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * 请求系统权限
     * */
    private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
    /**
     * Returns early below API 33 or when already granted; on API 33+ a null activity throws at the
     * grant check before any request.
     */
    fun requestPermissionOnV13(activity: Activity?) {
        if (!shouldRequestPermissionOnV13()) return
        if (isPermissionGrantedOnV13(activity)) return
        ActivityCompat.requestPermissions(
            activity!!,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST_CODE
        )
    }

    private fun shouldRequestPermissionOnV13(): Boolean = SDK_INT >= Build.VERSION_CODES.TIRAMISU

    fun isPermissionGrantedOnV13(context: Context?): Boolean {
        return ContextCompat.checkSelfPermission(
            context!!,
            android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }
}
