package org.linphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP stack alive in the background. TODO(skeleton)
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        return instance;
    }

    public static void start(Context context) {
        context.startService(new Intent(context, LinphoneService.class)); // TODO(skeleton)
    }

    public static void startByIncomingCall(Context context, String callerId) {
        start(context); // TODO(skeleton)
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isForeground() {
        return false; // TODO(skeleton)
    }

    public void clearMissedNotification() {
        // TODO(skeleton)
    }

    public void clearAllNotification() {
        // TODO(skeleton)
    }

    public void nofifyMissedCallNotification(String callerId) {
        // TODO(skeleton)
    }

    public void nofifyVoiceMailNotification() {
        // TODO(skeleton)
    }

    public void removeVoiceMailNotification() {
        // TODO(skeleton)
    }

    public void setIncallWindowVisible(boolean visible) {
        // TODO(skeleton)
    }

    public void registerContactsContentObserver() {
        // TODO(skeleton)
    }
}
