/*
 * Checks one delivery of the keep-alive broadcast, with no fixture and no app running: the
 * receiver must ask for LinphoneService to start and schedule the next keep-alive alarm, aimed
 * back at itself, one KEEP_ALIVE_PERIOD after now.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The foreground mode's keep-alive alarm (on without Play services). */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveReceiverTest {
    @Test
    public void restartsTheStoppedServiceAndArmsTheNextAlarm() {
        Application context = RuntimeEnvironment.getApplication();
        // The receiver is called directly, and Robolectric only records the service start and the
        // alarm it asks for, so both are read back from the shadows below.
        new KeepAliveReceiver().onReceive(context, new Intent(context, KeepAliveReceiver.class));

        assertEquals(LinphoneService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        ScheduledAlarm next = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The clock is read after onReceive, and the two readings match because Robolectric's
        // elapsed clock does not move on its own.
        assertEquals(SystemClock.elapsedRealtime() + Utility.KEEP_ALIVE_PERIOD, next.getTriggerAtMs());
        assertEquals(KeepAliveReceiver.class.getName(),
                shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
    }
}
