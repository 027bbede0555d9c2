package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.util.Consumer;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.fcm.FCMService;
import org.linphone.manager.CallLogManager;
import org.linphone.manager.UCMediaButtonManager;
import org.linphone.manager.api.VideoWorkaroundSharedPreference;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.calllog.MiddleManTransferCallLog;
import org.linphone.newstyle.calllog.TransferCallLogManager;
import org.linphone.newstyle.common.Opt;
import org.linphone.newstyle.dial.InCallActivity;
import org.linphone.newstyle.dial.IncomingCallActivity;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The process-wide owner of the SIP core. It creates the core, runs its iterate() every 20 ms on
 * the main thread (where the core delivers its callbacks), and reacts to call states: it rings and
 * shows an incoming call, opens InCallActivity for an outgoing or answered call, and counts
 * missed calls.
 */
public class LinphoneManager extends LinphoneCoreListenerBase {
    private static final String TAG = "LinphoneManager";
    private static final long ITERATE_PERIOD = 20;

    private static LinphoneManager instance;
    private static LinphoneCore mLc;
    private static boolean sExited;

    public static boolean isLinphoneAccountRefresh = false;

    private final Context mContext;
    private final TransferCallLogManager mTransferCallLogManager;
    private Timer mTimer;
    private Ringtone mRingtone;
    private LinphoneCall mRingingCall;

    private LinphoneManager(Context context) {
        mContext = context.getApplicationContext();
        mTransferCallLogManager = new TransferCallLogManager(mContext);
    }

    public static synchronized void createAndStart(Context context) {
        if (instance == null) {
            instance = new LinphoneManager(context);
            LinphonePreferences.instance().setContext(context);
        }
        sExited = false;
        instance.startLibLinphone(context);
    }

    /** Ends the calls and drops the core; LinphoneService.onDestroy calls it. */
    public static synchronized void destroy() {
        if (instance == null) return;
        sExited = true;
        instance.stopRinging();
        if (instance.mTimer != null) instance.mTimer.cancel();
        if (mLc != null) mLc.destroy();
        mLc = null;
        instance = null;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static synchronized LinphoneManager getInstance() {
        return instance;
    }

    public static LinphoneCore getLc() {
        return mLc;
    }

    /** Null while the manager is being destroyed. */
    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return sExited ? null : mLc;
    }

    public static Opt<LinphoneCore> ifCorePresent(Consumer<LinphoneCore> consumer) {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            consumer.accept(lc);
        }
        return Opt.of(lc);
    }

    /** The application context while the manager exists, else null. */
    static Context context() {
        return instance != null ? instance.mContext : null;
    }

    /** Whether the PBX lacks WITHOUT_VIDEO_CALL_WORKAROUND, so video is switched by DTMF. */
    public static boolean isServerWorkAroundEnable() {
        return context() != null && VideoWorkaroundSharedPreference.get(context());
    }

    public static void setServerWorkAround(boolean enable) {
        if (context() != null) VideoWorkaroundSharedPreference.update(context(), enable);
    }

    public static boolean isAccountRefresh() {
        return isLinphoneAccountRefresh;
    }

    public static void refreshCoreRegister() {
        ifCorePresent(LinphoneCore::refreshRegisters);
    }

    /** The camera state a video call starts with. */
    public static boolean isCameraEnable() {
        return mLc != null && mLc.isVideoCaptureEnabled();
    }

    public static void removeCallLog(LinphoneCallLog log) {
        CallLogManager.INSTANCE.removeLinphoneCallLog(log);
    }

    /** Whether the core holds a log with the same ends, start second and direction. */
    public static boolean isCallLogCreated(LinphoneAddress from, LinphoneAddress to, long startSec, CallDirection direction) {
        for (LinphoneCallLog log : getLc().getCallLogs()) {
            if (log.getTimestamp() / 1000 == startSec && log.getDirection() == direction
                    && Utility.isExtNumberSame(log.getFrom(), from) && Utility.isExtNumberSame(log.getTo(), to)) {
                return true;
            }
        }
        return false;
    }

    public static void createCallLog(LinphoneAddress from, LinphoneAddress to, CallDirection direction, int duration,
            long startTime, long connectedTime, LinphoneCallLog.CallStatus status, boolean videoEnabled, float quality) {
        getLc().createCallLog(from, to, direction, duration, startTime, connectedTime, status, videoEnabled, quality);
    }

    public static void startTransferCall(Context context, String transferNumber) {
        instance.mTransferCallLogManager.addMiddleManTransferCallLog(MiddleManTransferCallLog.of(context, transferNumber));
    }

    public static void addTransferCallLog(LinphoneCall call, String transferNumber) {
        instance.mTransferCallLogManager.addTransferCallLog(call, transferNumber);
    }

    public static void updateMiddleManTransferCallLog(LinphoneCall call, String transferNumber) {
        instance.mTransferCallLogManager.updateMiddleManTransferCallLog(call, transferNumber);
    }

    public static void checkTransferCallLogManager() {
        instance.mTransferCallLogManager.check();
    }

    /**
     * Creates the core when there is none, with the stored microphone gain, the TLS client key file
     * (the certificate bundle's, else the built-in key data) and its iterate timer.
     * The core keeps its configuration (accounts, codecs, ports) in files/.linphonerc and its call
     * history in files/linphone.db, which the feedback mail attaches. The app's ringtone is copied
     * to files/newringtone.wav, where Utility.UCRingtoneUri reads it, the first time.
     */
    public synchronized void startLibLinphone(Context context) {
        if (mLc != null) return;
        File ringtone = new File(mContext.getFilesDir(), "newringtone.wav");
        if (!ringtone.exists()) {
            try (InputStream in = mContext.getResources().openRawResource(R.raw.newringtone);
                 OutputStream out = new FileOutputStream(ringtone)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                Logger.e(TAG, "startLibLinphone(), ringtone not copied: " + e.getMessage());
            }
        }
        mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, new File(mContext.getFilesDir(), ".linphonerc").getPath(),
                new File(mContext.getFilesDir(), "linphone.db").getPath());
        LinphoneCoreFactory.instance().setDebugMode(LinphonePreferences.instance().isDebugEnabled(), mContext.getString(R.string.app_name));
        mLc.setMicrophoneGain(prefs().getInt(Utility.PREF_KEY_SETTING_MIC_GAIN_VALUE, 0));
        mLc.setTlsKeyPath(Utility.getTlsKeyDataFilePath(mContext));
        mTimer = new Timer("Linphone scheduler");
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    if (mLc != null) mLc.iterate();
                });
            }
        }, 0, ITERATE_PERIOD);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /** The active network's DNS servers, or a public one when it names none. */
    public void setDnsServers() {
        if (mLc == null) return;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        List<String> servers = new ArrayList<>();
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) servers.add(address.getHostAddress());
        }
        if (servers.isEmpty()) servers.add(Utility.GOOGLE_DNS_SERVER);
        mLc.setDnsServers(servers.toArray(new String[0]));
    }

    /** Tells the core whether the network is reachable; a reachable network registers again. */
    public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean reachable = !noConnectivity && info != null && info.isConnected();
        boolean wasReachable = mLc.isNetworkReachable();
        mLc.setNetworkReachable(reachable);
        if (reachable && wasReachable) mLc.refreshRegisters();
    }

    public void clearLocalAuthInfos() {
        mLc.clearAuthInfos();
        mLc.clearProxyConfigs();
    }

    /**
     * Calls a number at the account's domain (or a SIP address as given), with video as
     * LinphonePreferences.setInitiateVideoCall said, telling the PBX the call type in X-Call-Type.
     * The number is kept for redial.
     */
    public void newOutgoingCall(String address, String displayName) {
        LinphoneProxyConfig cfg = mLc == null ? null : mLc.getDefaultProxyConfig();
        if (cfg == null || address == null || address.isEmpty()) {
            Logger.e(TAG, "newOutgoingCall: no account or no number");
            return;
        }
        boolean video = LinphonePreferences.instance().shouldInitiateVideoCall();
        try {
            LinphoneAddress to = LinphoneCoreFactory.instance().createLinphoneAddress(address.startsWith("sip")
                    ? address : "sip:" + (address.contains("@") ? address : address + "@" + cfg.getDomain()));
            if (displayName != null) to.setDisplayName(displayName);
            LinphoneCallParams params = mLc.createDefaultCallParameters();
            params.setVideoEnabled(video);
            params.addCustomHeader(Utility.KEY_CUSTOM_CALL_HEADER,
                    video ? Utility.CUSTOM_CALL_HEADER_VIDEO : Utility.CUSTOM_CALL_HEADER_AUDIO);
            mLc.inviteAddressWithParams(to, params);
            prefs().edit().putString(Utility.PREF_KEY_LAST_NUMBER, address).apply();
        } catch (LinphoneCoreException e) {
            Logger.e(TAG, "newOutgoingCall: " + e.getMessage());
        }
    }

    /** Offers video on the current call; false without one. */
    public boolean addVideo() {
        LinphoneCall call = mLc.getCurrentCall();
        if (call == null) return false;
        LinphoneCallParams params = mLc.createCallParams(call);
        params.setVideoEnabled(true);
        mLc.enableVideo(true, true);
        mLc.updateCall(call, params);
        return true;
    }

    public void enableCamera(LinphoneCall call, boolean enable) {
        if (call != null) call.enableCamera(enable);
    }

    /** The speaker or the receiver take the audio back from a Bluetooth headset. */
    public void routeAudioToSpeaker() {
        mLc.enableSpeaker(true);
        BluetoothManager.getInstance().disableBluetoothSCO();
    }

    public void routeAudioToReceiver() {
        mLc.enableSpeaker(false);
        BluetoothManager.getInstance().disableBluetoothSCO();
    }

    public OpenH264DownloadHelper getOpenH264DownloadHelper() {
        return new OpenH264DownloadHelper(mContext);
    }

    /** Whether the OpenH264 codec library has been downloaded into the app's files. */
    public static class OpenH264DownloadHelper {
        private final File mLibrary;

        OpenH264DownloadHelper(Context context) {
            mLibrary = new File(context.getFilesDir(), "libopenh264.so");
        }

        public boolean isCodecFound() {
            return mLibrary.exists();
        }
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, State state, String message) {
        Logger.i(TAG, "callState " + call.getRemoteAddress() + " " + state);
        LinphoneService service = LinphoneService.instance();
        if (state == State.IncomingReceived) {
            UCMediaButtonManager.INSTANCE.register(mContext);
            if (lc.getCallsNb() == 1) startRinging(call);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (service != null) service.notifyIncomingCall(call);
            } else {
                mContext.startActivity(new Intent(mContext, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return;
        }
        if (call == mRingingCall) stopRinging();
        if (state == State.OutgoingInit || state == State.Connected && call.getDirection() == CallDirection.Incoming) {
            if (service != null) service.notifyCallInProgress(call);
            mContext.startActivity(new Intent(mContext, InCallActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        } else if (state == State.CallEnd || state == State.Error) {
            // The history shows a video call as such, as the cloud sync marks the server's.
            if (call.getCurrentParams().getVideoEnabled() || Utility.isRemoteVideoCall(mContext, call)) {
                Utility.storeVideoCallId(mContext, call.getCallLog());
            }
            LinphoneCallLog.CallStatus status = call.getCallLog().getStatus();
            if (call.getDirection() == CallDirection.Incoming && status == LinphoneCallLog.CallStatus.Missed) {
                if (service != null) service.notifyMissedCallNotification(LinphoneService.nameOf(call));
            } else if (call.getDirection() == CallDirection.Outgoing && status != LinphoneCallLog.CallStatus.Success) {
                remindToSendMessage(call);
            }
            if (service != null) service.removeCallNotification(lc.getCallsNb() == 0);
            if (lc.getCallsNb() == 0) {
                // The caller id of the push that announced a call is that call's only.
                FCMService.Storage.clear(mContext);
                UCMediaButtonManager.INSTANCE.unregister();
                if (service != null) service.setIncallWindowVisible(false);
            }
        }
    }

    /** Offers to send a customised message to a company contact who did not answer. */
    private void remindToSendMessage(LinphoneCall call) {
        if (!Utility.isSupportCustomizedMsgFeature(mContext)) return;
        LinphoneContact contact = ContactsManager.getInstance().findContactFromAddress(call.getRemoteAddress());
        if (contact == null || !contact.isCompanyContacts()) return;
        mContext.sendBroadcast(new Intent(LinphoneMainActivity.ACTION_MESSAGE_REMINDER_DIALOG)
                .setPackage(mContext.getPackageName()).putExtra(LinphoneMainActivity.EXTRA_CONTACT, contact));
    }

    private void startRinging(LinphoneCall call) {
        mRingingCall = call;
        mRingtone = RingtoneManager.getRingtone(mContext, Utility.UCRingtoneUri.getConfiguredUri(mContext));
        if (mRingtone == null) return;
        mRingtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        mRingtone.play();
    }

    private void stopRinging() {
        if (mRingtone != null) mRingtone.stop();
        mRingtone = null;
        mRingingCall = null;
    }
}
