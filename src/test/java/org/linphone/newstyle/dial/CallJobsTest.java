package org.linphone.newstyle.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call jobs, run as a user would, with the SIP core's simulate* hooks playing the other party. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    @Rule
    public final AppFixture app = new AppFixture();

    private static void click(View parent, int... ids) {
        for (int id : ids) parent.findViewById(id).performClick();
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLc();
    }

    /** The one call, checked to go to number with the given X-Call-Type. */
    private static LinphoneCall callTo(String number, String type) {
        assertEquals(1, lc().getCallsNb());
        LinphoneCall call = lc().getCalls()[0];
        assertEquals(number, call.getRemoteAddress().getUserName());
        assertEquals(type, call.getCurrentParams().getCustomHeader("X-Call-Type"));
        return call;
    }

    /** The dialpad's view, which the main screen builds again each time it comes back. */
    private static View pad(Activity main) {
        return Screens.fragment(main, DialpadFragment.class).getView();
    }

    @Test
    public void dialFromTheDialpad() {
        Activity main = Screens.logIn(app);
        View pad = Screens.tab(main, 2, DialpadFragment.class).getView();
        EditText field = pad.findViewById(R.id.addressNumber);

        click(pad, R.id.callButton);
        assertEquals(0, lc().getCallsNb());
        assertEquals("", field.getText().toString());

        click(pad, R.id.digitTwo, R.id.digitZero, R.id.digitTwo, R.id.callButton);
        Activity inCall = app.run();
        assertEquals(InCallActivity.class, inCall.getClass());
        callTo("202", "audio");
        click(inCall.getWindow().getDecorView(), R.id.decline_btn);
        assertEquals(main, app.run());

        pad = pad(main);
        field = pad.findViewById(R.id.addressNumber);
        click(pad, R.id.callButton);
        assertEquals("202", field.getText().toString());
        click(pad, R.id.callButton);
        lc().simulateRemoteHangup(callTo("202", "audio"));
        app.run();

        pad = pad(main);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("voice_mail_uri", "*97").commit();
        pad.findViewById(R.id.digitOne).performLongClick();
        lc().simulateRemoteHangup(callTo("*97", "audio"));
        app.run();

        pad = pad(main);
        assertEquals(View.VISIBLE, pad.findViewById(R.id.video_call_btn).getVisibility());
        click(pad, R.id.digitTwo, R.id.digitZero, R.id.digitThree, R.id.video_call_btn);
        LinphoneCall video = callTo("203", "video");
        assertTrue(video.getCurrentParams().getVideoEnabled());
        lc().simulateRemoteHangup(video);
        app.run();

        pad = pad(main);
        field = pad.findViewById(R.id.addressNumber);
        click(pad, R.id.digitFive);
        pad.findViewById(R.id.digitZero).performLongClick();
        assertEquals("5+", field.getText().toString());
    }
}
