package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.core.util.Consumer;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.newstyle.common.Opt;

/**
 * The process-wide owner of the SIP core. TODO(skeleton)
 */
public class LinphoneManager {
    private static LinphoneManager instance;
    private static LinphoneCore mLc;

    public static boolean isLinphoneAccountRefresh = false;

    public static synchronized void createAndStart(Context context) {
        // TODO(skeleton)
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

    public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return mLc; // TODO(skeleton)
    }

    public static Opt<LinphoneCore> ifCorePresent(Consumer<LinphoneCore> consumer) {
        LinphoneCore lc = getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            consumer.accept(lc);
        }
        return Opt.of(lc);
    }

    public static boolean isServerWorkAroundEnable() {
        return false; // TODO(skeleton)
    }

    public static void setServerWorkAround(boolean enable) {
        // TODO(skeleton)
    }

    public static boolean isAccountRefresh() {
        return isLinphoneAccountRefresh;
    }

    public static void refreshCoreRegister() {
        ifCorePresent(LinphoneCore::refreshRegisters);
    }

    public static boolean isCameraEnable() {
        return false; // TODO(skeleton)
    }

    public static void removeCallLog(LinphoneCallLog log) {
        // TODO(skeleton)
    }

    public static boolean isCallLogCreated(LinphoneAddress from, LinphoneAddress to, long startSec, CallDirection direction) {
        return false; // TODO(skeleton)
    }

    public static void createCallLog(LinphoneAddress from, LinphoneAddress to, CallDirection direction, int duration,
            long startTime, long connectedTime, LinphoneCallLog.CallStatus status, boolean videoEnabled, float quality) {
        // TODO(skeleton)
    }

    public static void startTransferCall(Context context, String transferNumber) {
        // TODO(skeleton)
    }

    public static void addTransferCallLog(LinphoneCall call, String transferNumber) {
        // TODO(skeleton)
    }

    public static void updateMiddleManTransferCallLog(LinphoneCall call, String transferNumber) {
        // TODO(skeleton)
    }

    public static void checkTransferCallLogManager() {
        // TODO(skeleton)
    }

    public void startLibLinphone(Context context) {
        // TODO(skeleton)
    }

    public void setDnsServers() {
        // TODO(skeleton)
    }

    public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
        // TODO(skeleton)
    }

    public void clearLocalAuthInfos() {
        // TODO(skeleton)
    }

    public void newOutgoingCall(String address, String displayName) {
        // TODO(skeleton)
    }

    public boolean addVideo() {
        return false; // TODO(skeleton)
    }

    public void enableCamera(LinphoneCall call, boolean enable) {
        // TODO(skeleton)
    }

    public void routeAudioToSpeaker() {
        // TODO(skeleton)
    }

    public void routeAudioToReceiver() {
        // TODO(skeleton)
    }

    public OpenH264DownloadHelper getOpenH264DownloadHelper() {
        return new OpenH264DownloadHelper(); // TODO(skeleton)
    }

    /** Whether the OpenH264 codec has been downloaded. TODO(skeleton) */
    public static class OpenH264DownloadHelper {
        public boolean isCodecFound() {
            return false;
        }
    }
}
