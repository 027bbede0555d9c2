/*
 * Each constant holds four string resource ids: a title, a message, and the labels for a confirm
 * button and a cancel button. It turns them into an AlertDialog styled by AlertDialogManagerTheme.
 * build adds both buttons and buildConfirmDialog adds only the confirm one, and each passes clicks
 * on to optional callbacks. The dialogs cannot be dismissed by the back key or a tap outside them,
 * and the caller must show the returned dialog itself.
 */
package org.linphone.manager

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import org.linphone.R

/**
 * A global alert dialog manager
 */
enum class AlertDialogManager(
    @StringRes private val title: Int,
    @StringRes private val message: Int,
    @StringRes private val confirm: Int,
    @StringRes private val cancel: Int
) {
    CLOSE_FEEDBACK_DIALOG_WITHOUT_SUBMIT(
        R.string.pref_feedback_title,
        R.string.dialog_feed_back_without_submit_alert,
        R.string.confirm,
        R.string.cancel
    ),
    UNSUPPORTED_GSM_CODEC(
        R.string.audio_codec_unsupported_title,
        R.string.audio_codec_unsupported_message,
        R.string.confirm,
        R.string.cancel
    ),
    NETWORK_UNAVAILABLE(
        R.string.network_error_dialog_title,
        R.string.network_error_dialog_message,
        R.string.confirm,
        R.string.cancel
    ),
    LOST_CONNECTION_TO_SERVER(
        R.string.disturb_upload_fail_message_title,
        R.string.disturb_upload_fail_message_body,
        R.string.confirm,
        R.string.cancel
    ),
    DELETE_ALL_CALL_LOGS(
        R.string.call_log_clear_title,
        R.string.call_log_clear_msg,
        R.string.ok,
        R.string.cancel
    ),
    DELETE_SELECTED_CALL_LOGS(
        R.string.call_log_delete_title,
        R.string.call_log_delete_msg,
        R.string.ok,
        R.string.cancel
    ),
    INTERCOM_STATION(
        R.string.empty,
        R.string.intercom_station_message,
        R.string.confirm,
        R.string.cancel
    ),

    /**
     * Here the confirm button is the retry action and the cancel button is the close action, so
     * callers pass the retry logic as onConfirm.
     */
    REGISTER_NEW_SERVER_FAILED(
        R.string.empty,
        R.string.disturb_upload_fail_message_body,
        R.string.register_server_failed_retry,
        R.string.register_server_failed_close
    ),
    NOTIFICATION_PERMISSION_DENY(
        R.string.permission_notification_denied_dialog_title,
        R.string.allow_notification_permission,
        R.string.settings,
        R.string.cancel
    );

    @SuppressLint("PrivateResource")
    fun build(c: Context): AlertDialog {
        // With no callbacks, either button only closes the dialog.
        return build(c, null, null)
    }

    @SuppressLint("PrivateResource")
    fun build(c: Context, onConfirm: ((DialogInterface, Int) -> Unit)?, onCancel: ((DialogInterface, Int) -> Unit)?): AlertDialog {

        val builder = AlertDialog.Builder(c, R.style.AlertDialogManagerTheme)
        // With cancelable off, the back key and touches outside do not close the dialog, so the
        // user has to press one of its buttons.
        builder.setCancelable(false)
        builder.setTitle(title)

        builder.setMessage(message)

        // A null callback still shows the button, and a click then just closes the dialog.
        builder.setPositiveButton(confirm) { dialogInterface, i ->
            onConfirm?.invoke(dialogInterface, i)
        }

        builder.setNegativeButton(cancel) { dialogInterface, i ->
            onCancel?.invoke(dialogInterface, i)
        }

        // create builds the dialog without showing it, so the caller must call show() on the
        // result.
        return builder.create()
    }

    fun buildConfirmDialog(c: Context): AlertDialog {
        return buildConfirmDialog(c, null)
    }

    /**
     * The cancel resource is not used here, so the dialog has a single button.
     */
    fun buildConfirmDialog(c: Context, onConfirm: ((DialogInterface, Int) -> Unit)?): AlertDialog {

        val builder = AlertDialog.Builder(c, R.style.AlertDialogManagerTheme)
        builder.setCancelable(false)
        builder.setTitle(title)

        builder.setMessage(message)

        builder.setPositiveButton(confirm) { dialogInterface, i ->
            onConfirm?.invoke(dialogInterface, i)
        }

        return builder.create()
    }
}
