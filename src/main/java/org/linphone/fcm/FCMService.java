/*
 * Handles Firebase push data messages under a partial wake lock. It reads the "status" and
 * "callerId" entries, saves both through the Storage enum, and then branches on the status. If the
 * Linphone service is not running, the service is started, with the caller id when the push is an
 * incoming call. Otherwise, an incoming push with no active call marks the network reachable and
 * refreshes registrations, a missed push adds a call log entry and a notification, and a voicemail
 * push raises a notification. A customized message is checked separately afterwards: it is stored
 * in the local message database and shown as a notification.
 */
package org.linphone.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.UIThreadDispatcher;
import org.linphone.compatibility.Compatibility;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.manager.CallLogManager;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.database.NotificationMsg;
import org.linphone.newstyle.database.NotificationMsgRepositoryImpl;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = "FCMService";
    /**
     * Keys and values of the push data map. CALLER_ID and MESSAGE_TYPE also serve as preference
     * keys through Storage.
     */
    private static final String CONTENT = "content";
    private static final String SOURCE = "source";
    private static final String DISPLAYNAME = "displayName";
    private static final String TYPE_CUSTOMIZED_MESSAGE = "customized";
    private static final String MESSAGE_TYPE = "status";
    private static final String CALLER_ID = "callerId";
    private static final String TIME = "time";
    /**
     * Status values are compared after trimming and ignoring case, so " Missed " matches
     * TYPE_MISSED.
     */
    private static final String TYPE_MISSED = "missed";
    private static final String TYPE_INCOMING = "incoming";
    private static final String TYPE_VOICE_MAIL = "voicemail";
    /**
     * A fixed id, so each new customized message notification replaces the previous one instead of
     * stacking.
     */
    private static final int MSG_NOTIF_ID = 7;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the push is processed. It is acquired
        // without a timeout and released at the end of this method.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AcerUC:fcm");
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        Map<String, String> data = message.getData();
        Logger.i(TAG, "onMessageReceived, all data: " + data);

        String messageType = data.get(MESSAGE_TYPE);
        String callerId = data.get(CALLER_ID);

        Logger.d(TAG, "onMessageReceived messageType = " + messageType);
        Logger.d(TAG, "onMessageReceived callerId = " + callerId);

        // Both values are saved before any branching, so they can be read through Storage even
        // when the service is started below. A missing entry stores null, which removes the key,
        // so Storage.get then returns "".
        Storage.MESSAGE_TYPE.put(getApplicationContext(), messageType);
        Storage.CALLER_ID.put(getApplicationContext(), callerId);

        // A push without a status is treated as an incoming call.
        boolean isIncomingCall = messageType == null || messageType.trim().equalsIgnoreCase(TYPE_INCOMING);

        // When the service is not running, starting it is the only action, and the registration,
        // missed and voicemail branches are skipped for this push.
        if (!LinphoneService.isReady()) {
            Logger.d(TAG, "onMessageReceived LinphoneService is not ready, start it.");
            if (isIncomingCall) LinphoneService.startByIncomingCall(this, callerId);
            else LinphoneService.start(this);
        } else
            if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() == 0 && (messageType == null || messageType.trim().equalsIgnoreCase(TYPE_INCOMING))) {
                LinphonePreferences prefs = LinphonePreferences.instance();
                // With no configured account there is nothing to register, so the push is ignored.
                if (prefs.getAccountCount() != 0) {
                    // When we receive a push notification, we assume we have network
                    UIThreadDispatcher.dispatch(new Runnable() {
                        @Override
                        public void run() {
                            // The call count is checked again on the UI thread, because it may
                            // have changed before the runnable runs.
                            if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() == 0) {
                                if (!LinphoneManager.getLc().isNetworkReachable()) {
                                    LinphoneManager.getLc().setNetworkReachable(true);
                                }
                            }
                        }
                    });

                    // This may return null, and the registration refresh is then skipped.
                    LinphoneCore core = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                    // Refresh the registration so the pushed call can reach us
                    if (core != null)
                        core.refreshRegisters();
                }
            } else if (messageType != null && messageType.trim().equalsIgnoreCase(TYPE_MISSED)) {
                String id = data.get(CALLER_ID);
                String timeStamp = data.get(TIME);
                // Both values must be non-empty numeric strings and the timestamp exactly 10
                // characters long. For example, "1700000000" passes, while a 13-digit value such
                // as "1700000000000" is rejected and nothing is logged.
                if (id != null && timeStamp != null
                        && !id.isEmpty() && !timeStamp.isEmpty() && timeStamp.length() == 10
                        && Utility.isNumericString(id) && Utility.isNumericString(timeStamp)) {

                    // The contact domain and the device's own extension come from a separate
                    // preferences file, and missing entries default to "".
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
                    String contactsUrl = sp.getString("contacts_url", "");
                    String myExtension = sp.getString("extension", "");

                    long time = Long.parseLong(timeStamp);

                    // Caller and callee addresses are built on the same domain, with no display
                    // name.
                    LinphoneAddress from = LinphoneCoreFactory.instance().createLinphoneAddress(id, contactsUrl, null);
                    LinphoneAddress to = LinphoneCoreFactory.instance().createLinphoneAddress(myExtension, contactsUrl, null);

                    if (LinphoneManager.getLc() != null) {
                        // A local missed-call entry, with the parsed time passed for both time
                        // arguments, is written only when isSupportSyncCallLog returns false.
                        if (!CallLogManager.INSTANCE.isSupportSyncCallLog(getApplicationContext())) {
                            LinphoneManager.getLc().createCallLog(from, to, CallDirection.Incoming, 0, time, time,
                                    LinphoneCallLog.CallStatus.Missed, false, 0.0f);
                        }

                        if (LinphoneService.isReady()) {
                            LinphoneService.instance().notifyMissedCallNotification(id);
                        }
                    }
                }
            } else if (messageType != null && messageType.trim().equalsIgnoreCase(TYPE_VOICE_MAIL)) {
                if (LinphoneService.isReady()) {
                    LinphoneService.instance().notifyVoiceMailNotification();
                }
            }

        // This is evaluated after the branch above whatever that branch did, so a customized push
        // may also have caused a cold service start there.
        if (messageType != null && messageType.trim().equalsIgnoreCase(TYPE_CUSTOMIZED_MESSAGE)
                && Utility.isSupportCustomizedMsgFeature(getApplicationContext())) {
            try {
                String displayname = data.get(DISPLAYNAME);
                String source = data.get(SOURCE);
                String content = data.get(CONTENT);

                // The message is stamped with the local receive time, not a time from the push.
                NotificationMsg notificationMsg = new NotificationMsg(source, displayname, content, System.currentTimeMillis());
                NotificationMsgRepositoryImpl notificationMsgLocalRepository = new NotificationMsgRepositoryImpl(getApplicationContext());
                notificationMsgLocalRepository.insertNotificationMsg(notificationMsg);


                // Tapping the notification opens the main activity with EXTRA_GO_TO_MSG set.
                // Request code 1 and FLAG_IMMUTABLE fix the PendingIntent's identity and contents.
                Intent intent = new Intent(this, LinphoneMainActivity.class);
                intent.putExtra(LinphoneMainActivity.EXTRA_GO_TO_MSG, true);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 1,
                        intent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(MSG_NOTIF_ID, Compatibility.createCustomizedMsgNotification(getApplicationContext(), displayname, content, contentIntent,
                        notificationManager, MSG_NOTIF_ID));
            } catch (Exception e) {
                // Any failure while storing or notifying is only printed, so the wake lock release
                // below still runs.
                e.printStackTrace();
            }
        }

        // Releasing is guarded by isHeld, because releasing a wake lock that is not held throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Saves the last push's fields in a private preferences file, with one enum constant per key.
     * Each write commits synchronously and returns whether it succeeded.
     */
    public enum Storage {
        CALLER_ID(FCMService.CALLER_ID),
        MESSAGE_TYPE(FCMService.MESSAGE_TYPE);

        private static final String SP_NAME = "FCMService.Storage";
        private String key;

        Storage(String key) {
            this.key = key;
        }

        private static SharedPreferences sp(Context context) {
            return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        }

        private static SharedPreferences.Editor editor(Context context) {
            return sp(context).edit();
        }

        /**
         * Removes every stored key in the file, not just one.
         */
        public static boolean clear(Context context) {
            return editor(context).clear().commit();
        }

        public boolean put(Context context, String val) {
            return editor(context).putString(key, val).commit();
        }

        public String get(Context context) {
            // Returns "" when the key was never written or has been removed.
            return sp(context).getString(key, "");
        }
    }

}
