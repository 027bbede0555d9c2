/*
 * Checks that the account and a missed call survive a process restart. The test logs in as 201,
 * lets a call from 202 end unanswered, destroys all screens and services, and checks that no core
 * is left. It then starts the app again and reads the account, its registration and the call
 * history from the new core.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.LinphoneMainActivity;
import org.robolectric.RobolectricTestRunner;

/** The core LinphoneManager makes keeps the account and the call history in the app's files. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneManagerTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void accountAndCallHistoryOutliveARestart() {
        app.logIn();
        LinphoneCore lc = LinphoneManager.getLc();
        // The far end hangs up before any answer, which is what makes this call's log a missed
        // one.
        lc.simulateRemoteHangup(lc.simulateIncomingCall("sip:202@127.0.0.1", null, false));
        app.run();

        // The process ends: its screens and services go, and LinphoneService takes the manager and its core.
        AppHost.stopAll();
        assertNull(LinphoneManager.getLc());
        // A plain launch with no link: with the account kept, it must end on the main screen, not
        // the log-in screen.
        Activity screen = app.start(null);

        assertEquals(LinphoneMainActivity.class, screen.getClass());
        lc = LinphoneManager.getLc();
        LinphoneProxyConfig account = lc.getDefaultProxyConfig();
        assertEquals("201", account.getAddress().getUserName());
        assertEquals(RegistrationState.RegistrationOk, account.getState());
        // The test makes one call, so the first log is that call.
        LinphoneCallLog missed = lc.getCallLogs()[0];
        assertEquals("202", missed.getFrom().getUserName());
        assertEquals(LinphoneCallLog.CallStatus.Missed, missed.getStatus());
    }
}
