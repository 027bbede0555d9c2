/*
 * Prompts for the notification permission on Android 13 and later, where POST_NOTIFICATIONS is a
 * runtime permission. checkNotificationPermissionGranted is the entry point and hands off to the
 * API 33 check. When the permission is not granted, that check opens a dialog the user cannot
 * dismiss. The dialog's two buttons either send the user to the system notification settings or
 * end the app process.
 */
package org.linphone.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import kotlin.system.exitProcess

import org.linphone.R
import org.linphone.newstyle.util.Logger

class PermissionManager {

    companion object {

        val TAG = "[PermissionManager]"

        private var context: Context? = null

        fun init(context: Context) {
            this.context = context
        }

        /**
         * Below API 33 nothing is checked; only a log line is written.
         */
        fun checkNotificationPermissionGranted(activity: Activity){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                checkNotificationPermissionGranted13(activity)
            } else {
                Logger.i(TAG,"Version Not handle, Current SDK Version: ${Build.VERSION.SDK_INT}")
            }
        }

        fun checkNotificationPermissionGranted13(activity: Activity){
            val isPermissionDenied = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            // A missing grant leads to the dialog. When the permission is granted, a short toast
            // appears only if the rationale check returns true.
            if (isPermissionDenied) {
                showAllowNotificationPermissionDialog(activity)
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS)) {
                    Toast.makeText(activity, R.string.permission_notification_denied_dialog_title, Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Opens the system list of notification settings for all apps in a new task, instead of
         * the runtime permission request. The permission is not checked again after the user
         * returns.
         */
        private fun gotoNotificationSystemSetting(activity: Activity){
            val intent = Intent().apply {
                action = Settings.ACTION_ALL_APPS_NOTIFICATION_SETTINGS
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        }

        /**
         * setCancelable(false) leaves the two buttons as the only way out. Cancel calls
         * exitProcess(0), which ends the whole process at once with status 0.
         */
        private fun showAllowNotificationPermissionDialog(activity: Activity){
            AlertDialog.Builder(activity)
                .setTitle(R.string.permission_notification_denied_dialog_title)
                .setMessage(R.string.allow_notification_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.settings) { _, _ ->
                    gotoNotificationSystemSetting(activity);
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    exitProcess(0)
                }.create().show()
        }

    }
}
