package org.linphone;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.linphone.compatibility.Compatibility;
import org.linphone.newstyle.util.Utility;

/**
 * The foreground mode's keep-alive alarm (set by SettingsNestedFragment): every 30 minutes it
 * restarts the service if it is gone, else refreshes the registration, and sets the next alarm
 * while foreground mode is on.
 */
public class KeepAliveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utility.isForegroundMode(context)) return;
        if (LinphoneService.isReady()) {
            LinphoneManager.refreshCoreRegister();
        } else {
            LinphoneService.start(context);
        }
        PendingIntent next = PendingIntent.getBroadcast(context, 0, new Intent(context, KeepAliveReceiver.class),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Compatibility.scheduleAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE),
                AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Utility.KEEP_ALIVE_PERIOD, next);
    }
}
