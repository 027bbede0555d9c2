package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The foreground mode's keep-alive alarm (SettingsNestedFragment). TODO(skeleton)
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // TODO(skeleton)
    }
}
