/*
 * Runs the background service that owns the SIP core. The static start methods launch it, as a
 * foreground service in foreground mode on API 26 and up. onCreate starts LinphoneManager and
 * registers the doze and notification-button receivers. onStartCommand enters or leaves the
 * foreground and, for a push-started call, re-registers. Other code reaches the running service
 * through instance() to post or cancel the incoming, in-call, missed-call and voicemail
 * notifications and to show the floating in-call window, while the missed-call count is kept in
 * shared preferences.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.linphone.compatibility.ApiTwentyNinePlus;
import org.linphone.compatibility.ApiTwentySixPlus;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.dial.InCallActivity;
import org.linphone.newstyle.dial.IncomingCallActivity;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;
import org.linphone.ui.InCallWindow;

/**
 * Keeps the SIP stack alive in the background: it starts LinphoneManager, runs in the foreground
 * in foreground mode, posts the call, missed-call and voicemail notifications, and answers or
 * declines the ringing call from the incoming-call notification's buttons.
 */
public class LinphoneService extends Service {
    private static final String TAG = "LinphoneService";
    /**
     * Channel of the foreground-mode notification, created on API 26 and up before that
     * notification is built.
     */
    private static final String FOREGROUND_CHANNEL_ID = "abUCForegroundChannelID";
    /**
     * Intent extra key set by start() and read in onStartCommand to tell a push-started call from
     * a plain start.
     */
    private static final String EXTRA_INCOMING_CALL = "incoming_call";
    // Each notification is posted under its id, on a channel of the same name (FCMService uses 7).
    private static final int FOREGROUND_NOTIF_ID = 1;
    private static final int INCOMING_NOTIF_ID = 2;
    private static final int IN_CALL_NOTIF_ID = 3;
    private static final int MISSED_NOTIF_ID = 4;
    private static final int VOICEMAIL_NOTIF_ID = 5;

    /**
     * Set at the end of onCreate and cleared first in onDestroy, so isReady() and instance()
     * report a service whose receivers are registered and whose LinphoneManager has been started.
     */
    private static LinphoneService instance;

    private NotificationManager mNotificationManager;
    /**
     * Whether startForeground is in effect; onStartCommand compares it with the current mode so
     * that a start only changes state on a transition.
     */
    private boolean mForeground;
    /**
     * Created lazily by setIncallWindowVisible and then reused; dismissed in onDestroy.
     */
    private InCallWindow mInCallWindow;
    /**
     * Registered in onCreate for device idle mode changes and unregistered in onDestroy.
     */
    private final BroadcastReceiver mDozeReceiver = new DozeReceiver();

    /** The incoming-call notification's buttons; only a call still ringing is answered. */
    private final BroadcastReceiver mCallActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the manager is gone lc is null, and getRingingCall then returns null, so the
            // early return below also covers a destroyed core.
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            LinphoneCall ringing = LinphoneUtils.getRingingCall(lc);
            // A tap after the call stopped ringing, for example because the caller hung up, does
            // nothing.
            if (ringing == null) return;
            if (Utility.INCOMING_NOTIFICATION_BUTTON_ACTION_ACCEPT.equals(intent.getAction())) {
                // The call screen is started, marked as accepted from the notification, before the
                // accept; a failed accept is only logged.
                startActivity(new Intent(LinphoneService.this, InCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra(InCallActivity.EXTRA_ACCEPT_BY_NOTIFICATION, true));
                try {
                    lc.acceptCall(ringing);
                } catch (LinphoneCoreException e) {
                    Logger.e(TAG, "accept: " + e.getMessage());
                }
            } else {
                // The receiver is registered only for the accept and reject actions, so any other
                // action here is the reject button.
                lc.declineCall(ringing);
            }
        }
    };

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    public static void start(Context context) {
        start(context, false);
    }

    /** Started by a push for a call: registers at once so that the call's INVITE reaches the app. */
    public static void startByIncomingCall(Context context, String callerId) {
        Logger.i(TAG, "startByIncomingCall " + callerId);
        start(context, true);
    }

    /** In foreground mode it is started as a foreground service. */
    private static void start(Context context, boolean incomingCall) {
        // The application context keeps the start independent of the calling component's
        // lifecycle.
        context = context.getApplicationContext();
        Intent intent = new Intent(context, LinphoneService.class).putExtra(EXTRA_INCOMING_CALL, incomingCall);
        // startForegroundService exists from API 26 on and obliges the service to call
        // startForeground soon after, which onStartCommand does when the mode is on.
        if (Utility.isForegroundMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LinphoneManager.createAndStart(this);
        IntentFilter actions = new IntentFilter(Utility.INCOMING_NOTIFICATION_BUTTON_ACTION_ACCEPT);
        actions.addAction(Utility.INCOMING_NOTIFICATION_BUTTON_ACTION_REJECT);
        // Both receivers are registered with RECEIVER_NOT_EXPORTED, which Compatibility drops
        // below API 26.
        Compatibility.registerReceiver(this, mDozeReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED), RECEIVER_NOT_EXPORTED);
        Compatibility.registerReceiver(this, mCallActionReceiver, actions, RECEIVER_NOT_EXPORTED);
        instance = this;
    }

    /** Enters or leaves the foreground as the foreground mode now says. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean foregroundMode = Utility.isForegroundMode(this);
        // Example: mode on and not yet foreground posts notification 1 through startForeground;
        // mode switched off while foreground removes it; in the two steady cases nothing changes.
        if (foregroundMode && !mForeground) {
            startForeground(FOREGROUND_NOTIF_ID, createForegroundNotification());
        } else if (!foregroundMode && mForeground) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
        mForeground = foregroundMode;
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // A START_STICKY restart delivers a null intent, so only a push-started call with a live
        // core marks the network reachable and refreshes the registrations.
        if (intent != null && intent.getBooleanExtra(EXTRA_INCOMING_CALL, false) && lc != null) {
            lc.setNetworkReachable(true);
            lc.refreshRegisters();
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        unregisterReceiver(mDozeReceiver);
        unregisterReceiver(mCallActionReceiver);
        if (mInCallWindow != null) mInCallWindow.dismiss();
        BluetoothManager.getInstance().destroy();
        // LinphoneManager is destroyed last, after the receivers that use it are unregistered.
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null: the service is only started, never bound.
        return null;
    }

    public boolean isForeground() {
        return mForeground;
    }

    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26 on; registering the same id again on later calls keeps a
            // single channel.
            mNotificationManager.createNotificationChannel(new NotificationChannel(FOREGROUND_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        return new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.service_foreground_notification))
                .setSmallIcon(R.drawable.notification_service)
                // Request code 0: 1 is the message notification's (FCMService), whose extras it would replace.
                .setContentIntent(activityIntent(new Intent(), 0))
                .setOngoing(true)
                .build();
    }

    /** Opens LinphoneMainActivity with the extras of intent. */
    private PendingIntent activityIntent(Intent extras, int requestCode) {
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
        // request code and target, so each notification passes its own request code; setClass
        // changes the caller's intent in place.
        return PendingIntent.getActivity(this, requestCode, extras.setClass(this, LinphoneMainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static String nameOf(LinphoneCall call) {
        LinphoneAddress address = call.getRemoteAddress();
        // Example: "Alice" <sip:1001@host> gives Alice, and <sip:1001@host> with no display name
        // gives 1001.
        return address.getDisplayName() != null ? address.getDisplayName() : address.getUserName();
    }

    /** The full-screen ringing notification; its buttons send "accept" and "reject". */
    void notifyIncomingCall(LinphoneCall call) {
        // Targets IncomingCallActivity directly; NEW_TASK is needed to start an activity from a
        // service context.
        PendingIntent intent = PendingIntent.getActivity(this, INCOMING_NOTIF_ID,
                new Intent(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // True when the device is interactive, and passed through as the headsUp flag of the
        // notification.
        boolean headsUp = ((PowerManager) getSystemService(Context.POWER_SERVICE)).isInteractive();
        mNotificationManager.notify(INCOMING_NOTIF_ID, ApiTwentyNinePlus.createInCallNotification(this,
                getString(R.string.app_name), getString(R.string.incoming_call_notification), R.drawable.notification_call,
                null, nameOf(call), intent, mNotificationManager, INCOMING_NOTIF_ID, headsUp));
    }

    /** The ongoing-call notification, which brings back the call screen. */
    void notifyCallInProgress(LinphoneCall call) {
        // The ringing notification is removed first, so a call moving from ringing to running
        // shows only the ongoing one.
        mNotificationManager.cancel(INCOMING_NOTIF_ID);
        PendingIntent intent = activityIntent(new Intent().putExtra("Notification", true), IN_CALL_NOTIF_ID);
        String text = getString(R.string.call_in_progress_notification);
        // Below API 26 the caller's name is the title and the in-progress text is the body.
        mNotificationManager.notify(IN_CALL_NOTIF_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiTwentySixPlus.createInCallNotification(this, getString(R.string.app_name), text,
                        R.drawable.notification_call, null, nameOf(call), intent, mNotificationManager, IN_CALL_NOTIF_ID)
                : compatNotification(nameOf(call), text, R.drawable.notification_call, intent));
    }

    /** Drops the ringing notification, and the ongoing-call one too when no call is left. */
    void removeCallNotification(boolean lastCall) {
        mNotificationManager.cancel(INCOMING_NOTIF_ID);
        // While other calls remain, the ongoing-call notification stays.
        if (lastCall) mNotificationManager.cancel(IN_CALL_NOTIF_ID);
    }

    private Notification compatNotification(String title, String text, int icon, PendingIntent intent) {
        return new NotificationCompat.Builder(this, "")
                .setContentTitle(title).setContentText(text).setSmallIcon(icon).setContentIntent(intent)
                .setAutoCancel(true).build();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** Counts the missed call under unread_missedcall_count and shows the count; a tap opens the history. */
    public void notifyMissedCallNotification(String callerId) {
        // commit writes synchronously, so the next missed call reads the updated count.
        int count = prefs().getInt(Utility.PREF_KEY_UNREAD_MISSED_CALL_COUNT, 0) + 1;
        prefs().edit().putInt(Utility.PREF_KEY_UNREAD_MISSED_CALL_COUNT, count).commit();
        String title = getString(R.string.missed_call_notification_title);
        // Example: a count of 0 becomes 1 and the text is the caller id; a second missed call
        // makes it 2 and the text becomes the plural string formatted with 2.
        String text = count > 1 ? getString(R.string.missed_calls_notification_text, count) : callerId;
        PendingIntent intent = activityIntent(new Intent().putExtra(LinphoneMainActivity.EXTRA_GO_TO_HISTORY, true), MISSED_NOTIF_ID);
        mNotificationManager.notify(MISSED_NOTIF_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiTwentySixPlus.createMissedCallNotification(this, title, text, intent, mNotificationManager, MISSED_NOTIF_ID, count)
                : compatNotification(title, text, R.drawable.notification_missed, intent));
    }

    public void clearMissedNotification() {
        // Resetting to 0 makes the next missed call show its caller id again rather than a count.
        prefs().edit().putInt(Utility.PREF_KEY_UNREAD_MISSED_CALL_COUNT, 0).commit();
        mNotificationManager.cancel(MISSED_NOTIF_ID);
    }

    /** A tap opens the dialpad. */
    public void notifyVoiceMailNotification() {
        String title = getString(R.string.voice_mail_call_display_name);
        String text = getString(R.string.voicemail_notification_text);
        PendingIntent intent = activityIntent(new Intent().putExtra(LinphoneMainActivity.EXTRA_GO_TO_DIAL, true), VOICEMAIL_NOTIF_ID);
        mNotificationManager.notify(VOICEMAIL_NOTIF_ID, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiTwentySixPlus.createVoiceMailNotification(this, title, text, intent, mNotificationManager, VOICEMAIL_NOTIF_ID)
                : compatNotification(title, text, R.drawable.icon_voicemail_notification, intent));
    }

    public void removeVoiceMailNotification() {
        mNotificationManager.cancel(VOICEMAIL_NOTIF_ID);
    }

    /** All but the foreground-mode notification. */
    public void clearAllNotification() {
        // Cancels ids 4, 5, 2 and 3; id 1 stays while the service is in the foreground.
        clearMissedNotification();
        removeVoiceMailNotification();
        removeCallNotification(true);
    }

    /** The floating in-call window, shown while a call runs outside InCallActivity; a tap reopens it. */
    public void setIncallWindowVisible(boolean visible) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // Shown only when asked and at least one call exists; otherwise, including a visible
        // request with no call or no core, an existing window is dismissed.
        if (visible && lc != null && lc.getCallsNb() > 0) {
            if (mInCallWindow == null) {
                mInCallWindow = new InCallWindow(this);
                // A tap brings InCallActivity to the front, or starts it, with NEW_TASK as
                // required from a service context.
                mInCallWindow.setOnClickListener(() -> startActivity(new Intent(this, InCallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)));
            }
            mInCallWindow.show();
        } else if (mInCallWindow != null) {
            mInCallWindow.dismiss();
        }
    }

    /** After the contacts permission request: ContactsManager loads and observes the address book if granted. */
    public void registerContactsContentObserver() {
        ContactsManager.getInstance().initializeContactManager(this, getContentResolver());
    }
}
