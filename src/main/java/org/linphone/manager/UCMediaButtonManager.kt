/*
 * Keeps a single MediaSessionCompat that receives media button presses and routes key-down events
 * to the call screens and to UCNotificationManager. register builds and activates the session and
 * points its media-button receiver at androidx MediaButtonReceiver; unregister deactivates and
 * releases it. Both methods share the one session field. register skips its work only while the
 * session in that field is active.
 */
package org.linphone.manager

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import org.linphone.newstyle.dial.InCallActivity
import org.linphone.newstyle.dial.IncomingCallActivity
import org.linphone.newstyle.util.Logger

object UCMediaButtonManager
{
    private const val TAG = "[UCMediaButtonManager]"

    private const val TAG_MEDIA_BUTTON_EVENT = "abuc_media_button_event"

    private var mMediaSessionCompat: MediaSessionCompat? = null

    @SuppressLint("UnspecifiedImmutableFlag")
    fun register(context: Context) {
        // unregister leaves the released session in the field with isActive false. A later
        // register therefore builds a fresh session instead of returning here.
        mMediaSessionCompat?.let {
            if (it.isActive) {
                return
            }
        }

        mMediaSessionCompat = MediaSessionCompat(context, TAG_MEDIA_BUTTON_EVENT).also {
            it.setCallback(object : MediaSessionCompat.Callback() {
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    // Intents without the media-button action, or without a KeyEvent extra, go
                    // straight to the default handling.
                    if (Intent.ACTION_MEDIA_BUTTON != mediaButtonEvent.action) {
                        Logger.i(TAG, "onMediaButtonEvent: no media button information")
                        return super.onMediaButtonEvent(mediaButtonEvent)
                    }

                    val event =
                        mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                            ?: run {
                                Logger.i(TAG, "onMediaButtonEvent: keyEvent is null")
                                return super.onMediaButtonEvent(mediaButtonEvent)
                            }

                    Logger.i(TAG, "onMediaButtonEvent: Action: ${event.action} , KeyCode: ${event.keyCode}")
                    // Only ACTION_DOWN is acted on, so one press and release triggers once. The
                    // key goes to each call activity that is currently instantiated, possibly
                    // both. Then, from API 24 on, UCNotificationManager.ifActive receives a block
                    // that calls acceptCall.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        if (IncomingCallActivity.isInstanciated()) {
                            IncomingCallActivity.instance().onKeyDown(event.keyCode, event)
                        }

                        if (InCallActivity.isInstanciated()) {
                            InCallActivity.instance().onKeyDown(event.keyCode, event)
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            UCNotificationManager.ifActive(context) { it.acceptCall(context) }
                        } else {
                            Logger.i(TAG, "onMediaButtonEvent: Unsupported Android SDK version:${Build.VERSION.SDK_INT} ")
                        }
                    }

                    // The default handling still runs after the dispatch, and its result is
                    // returned.
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }
            })

            // The broadcast PendingIntent uses request code 0. It is FLAG_IMMUTABLE from API 26
            // and FLAG_UPDATE_CURRENT below that; the method suppresses the lint check for
            // unspecified mutability.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            val mediaButtonIntent =
                Intent(Intent.ACTION_MEDIA_BUTTON).apply {
                    component = ComponentName(context, MediaButtonReceiver::class.java)
                }

            val mediaButtonReceiverPendingIntent =
                PendingIntent.getBroadcast(context, 0, mediaButtonIntent, flags)

            // The session is marked active before the receiver is attached, and that flag is what
            // the early return in register tests.
            it.isActive = true
            it.setMediaButtonReceiver(mediaButtonReceiverPendingIntent)
        }

        Logger.i(TAG, "onMediaButtonEvent: register finish")
    }

    fun unregister() {
        if (mMediaSessionCompat == null) {
            Logger.i(TAG, "unregister: MediaSessionCompat is not initialized.")
            return
        }
        mMediaSessionCompat!!.isActive = false
        mMediaSessionCompat!!.release()

        Logger.i(TAG, "unregister: unregister finish")
    }
}
