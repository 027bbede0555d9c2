/*
 * Robolectric tests of the call history kept for transfers: the user logs in, dials 203 from the
 * dialpad tab, the core simulates 203 answering, and the user taps transfer and dials 201 from the
 * dialpad that returns. The tests then look for the history entry with an empty call id addressed
 * to 201. The blind test lets the transfer finish with no further events. The attended test
 * simulates the PBX asserting 201's identity and later a hangup, so the entry gets a duration.
 */
package org.linphone.newstyle.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.newstyle.dial.DialpadFragment;
import org.robolectric.RobolectricTestRunner;

/** Without cloud sync, a call transferred from this phone leaves a history entry for the transfer target. */
@RunWith(RobolectricTestRunner.class)
public class TransferCallLogManagerTest {
    @Rule
    public final AppFixture app = new AppFixture();

    private static LinphoneCore lc() {
        return LinphoneManager.getLc();
    }

    /**
     * Fills the dialpad's number field and presses call, so the dialpad fragment must already be
     * showing in main.
     */
    private static void dial(Activity main, String number) {
        View pad = Screens.fragment(main, DialpadFragment.class).getView();
        ((EditText) pad.findViewById(R.id.addressNumber)).setText(number);
        pad.findViewById(R.id.callButton).performClick();
    }

    /** Calls 203, who answers, taps transfer and dials 201 on the dialpad that comes up; returns the call. */
    private LinphoneCall callAndTransferTo201(Activity main) {
        // Tab index 2 must hold the DialpadFragment, or dial() below finds no dialpad view.
        Screens.tab(main, 2, DialpadFragment.class);
        dial(main, "203");
        // app.run() returns the activity now in front, here the in-call screen the outgoing call
        // opened.
        Activity inCall = app.run();
        // This is the only call so far, so it is at index 0.
        LinphoneCall call = lc().getCalls()[0];
        lc().simulateRemoteAnswer(call, null);
        app.run();
        inCall.findViewById(R.id.transfer_btn).performClick();
        // Tapping transfer must bring the main screen back, where dial() reuses the same dialpad
        // for the target.
        assertEquals(main, app.run());
        dial(main, "201");
        return call;
    }

    /** The log the transfer added: outgoing from this phone to 201, not one of a call the core placed. */
    private static LinphoneCallLog transferLog() {
        for (LinphoneCallLog log : lc().getCallLogs()) {
            // The empty call id picks the entry the app wrote itself over the core's own log of
            // the call to 203, which also involves these extensions.
            if (log.getCallId().isEmpty() && log.getTo().getUserName().equals("201")) return log;
        }
        throw new AssertionError("no transfer log");
    }

    @Test
    public void blindTransferAddsAnOutgoingEntryForTheTarget() {
        Activity main = app.logIn("204", "100204");
        callAndTransferTo201(main);
        app.run();
        assertEquals(0, lc().getCallsNb());
        LinphoneCallLog log = transferLog();
        assertEquals(CallDirection.Outgoing, log.getDirection());
        assertEquals("204", log.getFrom().getUserName());
        // The target never answered in the blind case, so the entry has no talk time.
        assertEquals(0, log.getCallDuration());
        // The two logs are the core's log of the call to 203 and the transfer entry, so no further
        // entry was added.
        assertEquals(2, lc().getCallLogs().length);
    }

    @Test
    public void attendedTransferAddsAnEntryTimedFromTheTargetsAnswer() throws Exception {
        Activity main = app.logIn("202", "100202");
        LinphoneCall call = callAndTransferTo201(main);
        app.run();
        // The PBX puts 201 through: the call now asserts 201's identity.
        lc().simulateRemoteUpdate(call, Map.of("P-Asserted-Identity", "<sip:201@127.0.0.1>"), false);
        app.run();
        // The 2-second wait before hangup lets the duration check below (at least 2) pass.
        Thread.sleep(2000);
        lc().simulateRemoteHangup(call);
        app.run();
        LinphoneCallLog log = transferLog();
        assertEquals("202", log.getFrom().getUserName());
        assertTrue(log.getCallDuration() >= 2);
        assertEquals(2, lc().getCallLogs().length);
    }
}
