/*
 * Once the Linphone service is ready, syncs the core's log collection and debug mode with the
 * stored debug preference, then on Android M and later logs whether the device is in idle (Doze)
 * mode.
 */
package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import org.linphone.core.LinphoneCoreFactory;
import org.linphone.newstyle.util.Logger;

public class DozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!LinphoneService.isReady()) {
            return;
        }

        boolean isDebugEnabled = LinphonePreferences.instance().isDebugEnabled();
        LinphoneCoreFactory.instance().enableLogCollection(isDebugEnabled);
        LinphoneCoreFactory.instance()
                .setDebugMode(isDebugEnabled, context.getString(R.string.app_name));

        // Returns before reading the power state when the manager's core is destroyed or absent.
        if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() == null) return;

        PowerManager powerManager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Logger.d("abUCLog","[DozeReceiver] Idle Mode: " +
                    powerManager.isDeviceIdleMode());
        }
    }
}
