/*
 * Drives LinphoneService's call handling through the core's simulate hooks and broadcasts, and
 * reads the results from the app's preferences, the posted notifications and the recorded activity
 * starts. One test counts two unanswered calls and then clears them. One declines, then answers, a
 * ringing call with the "reject" and "accept" broadcasts, and checks that a second "accept"
 * changes nothing. One checks that a doze-mode broadcast turns log collection back on from the
 * debug setting. Each test starts the app with start(null) and does not log in.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.dial.InCallActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What LinphoneService does for calls: missed-call count and notification, the notification's buttons. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneServiceTest {
    @Rule
    public final AppFixture app = new AppFixture();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The stored missed-call counter, or 0 when the key has never been written.
     */
    private int missedCount() {
        return AppFixture.prefs().getInt("unread_missedcall_count", 0);
    }

    /** The posted notification whose tap opens the main screen with extra set, or null. */
    private Notification notificationWith(String extra) {
        // Every posted notification is scanned, and the match is made by the boolean extra in the
        // intent its tap would send.
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.contentIntent != null && shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra(extra, false)) return n;
        }
        return null;
    }

    @Test
    public void unansweredIncomingCallsAreCountedAndNotifiedUntilCleared() {
        app.start(null);
        LinphoneCore lc = LinphoneManager.getLc();
        for (int i = 0; i < 2; i++) {
            // Each call rings and the far end hangs up before any answer, so both count as missed:
            // 2 in the counter, in the notification's number and in its text.
            lc.simulateRemoteHangup(lc.simulateIncomingCall("sip:202@127.0.0.1", null, false));
        }
        app.run();

        assertEquals(2, missedCount());
        Notification missed = notificationWith(LinphoneMainActivity.EXTRA_GO_TO_HISTORY);
        assertEquals(2, missed.number);
        assertEquals("2 missed calls", missed.extras.getString(Notification.EXTRA_TEXT));

        // Called directly on the running service; afterwards both the counter and the notification
        // must be gone.
        LinphoneService.instance().clearMissedNotification();
        assertEquals(0, missedCount());
        assertNull(notificationWith(LinphoneMainActivity.EXTRA_GO_TO_HISTORY));
    }

    @Test
    public void notificationButtonsAnswerOrDeclineOnlyTheRingingCall() {
        app.start(null);
        LinphoneCore lc = LinphoneManager.getLc();
        LinphoneCall declined = lc.simulateIncomingCall("sip:202@127.0.0.1", null, false);
        // The broadcast carries no call, so it acts on the call that is ringing; idling the main
        // looper delivers it before the check.
        context.sendBroadcast(new Intent("reject"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinphoneCallLog.CallStatus.Declined, declined.getCallLog().getStatus());

        LinphoneCall answered = lc.simulateIncomingCall("sip:202@127.0.0.1", null, false);
        context.sendBroadcast(new Intent("accept"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LinphoneCall.State.StreamsRunning, answered.getState());
        // LinphoneManager opens the call screen too once the call is connected, plain, and the
        // iterate timer may deliver that in the same idle: deliver it now, and look at every start.
        lc.iterate();
        // Every recorded start is drained, because the call screen may be asked for more than
        // once; one start carrying the notification extra is enough.
        boolean byNotification = false;
        for (Intent opened; (opened = shadowOf(context).getNextStartedActivity()) != null; ) {
            byNotification |= InCallActivity.class.getName().equals(opened.getComponent().getClassName())
                    && opened.getBooleanExtra(InCallActivity.EXTRA_ACCEPT_BY_NOTIFICATION, false);
        }
        assertTrue(byNotification);

        // InCallActivity sends "accept" again each time it starts: nothing is left to answer.
        context.sendBroadcast(new Intent("accept"));
        shadowOf(Looper.getMainLooper()).idle();
        // The repeated accept must record no new screen start and must leave the call connected.
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(LinphoneCall.State.StreamsRunning, answered.getState());
    }

    @Test
    public void dozeModeChangesApplyTheDebugSetting() {
        app.start(null);
        // Log collection is switched off first, so the check can only pass if the doze broadcast
        // turned it back on from the debug preference.
        LinphoneCoreFactory.instance().enableLogCollection(false);
        LinphonePreferences.instance().setDebug(true);
        context.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LinphoneCoreFactory.instance().isLogCollectionEnabled());
    }
}
