/*
 * Drives each call feature the way a user would under Robolectric, with the SIP core's simulate*
 * methods acting for the far side. Every test logs in through the AppFixture rule, acts on real
 * views, and then calls app.run() to get the activity it expects next, or deliver() when only core
 * callbacks and main-thread posts must run. callTo is the shared check that exactly one call
 * exists and that it went to the expected user name with the expected X-Call-Type header. State
 * carries through each test, so the steps are ordered: each call is hung up before the next dial,
 * and views are looked up again after each return to the main screen.
 */
package org.linphone.newstyle.dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.AppHost;
import org.linphone.CallAudioFragment;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.newstyle.LaunchActivity;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.calllog.CallLogDetailActivity;
import org.linphone.newstyle.calllog.CallLogFragment;
import org.linphone.newstyle.contact.AllContactsFragment;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The call jobs, run as a user would, with the SIP core's simulate* hooks playing the other party. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * Shared by every test; its logIn, run, push and runUntil methods move the app from step to
     * step, and run returns the activity the tests compare with the screen they expect.
     */
    @Rule
    public final AppFixture app = new AppFixture();

    /**
     * Used to grant permissions, send the accept and reject broadcasts, start activities from
     * outside the app, and reach system services.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void grantCameraBluetoothAndNotifications() {
        // Granted before each test, so the camera, Bluetooth headset and notification paths these
        // tests cover find the permissions already held.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void click(View parent, int... ids) {
        // Clicks the ids in the given order, each found under parent, so one call can replay a
        // sequence; for example keypad_btn, digitFive, digitPound, hide opens the keypad, sends 5
        // and then #, and closes it. An id missing from the tree gives a null view and fails the
        // test with an exception.
        for (int id : ids) parent.findViewById(id).performClick();
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLc();
    }

    /** The one call, checked to go to number with the given X-Call-Type. */
    private static LinphoneCall callTo(String number, String type) {
        // Fails as soon as a second call is present, so each test must end one call before it
        // checks the next.
        assertEquals(1, lc().getCallsNb());
        LinphoneCall call = lc().getCalls()[0];
        assertEquals(number, call.getRemoteAddress().getUserName());
        // The tests expect either "audio" or "video" here, depending on which button placed the
        // call.
        assertEquals(type, call.getCurrentParams().getCustomHeader("X-Call-Type"));
        return call;
    }

    /** The dialpad's view, which the main screen builds again each time it comes back. */
    private static View pad(Activity main) {
        // Callers look up the address field and buttons again from this view after each return,
        // because views found earlier belong to the old instance.
        return Screens.fragment(main, DialpadFragment.class).getView();
    }

    /** Delivers the core's callbacks and runs what they post to the main thread. */
    private static void deliver() {
        // iterate comes first so the core raises its callbacks; idling the main looper then runs
        // what they posted. In the reverse order the posted work would wait until some later step.
        lc().iterate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dials number from the dialpad and has the far side answer; returns the call screen. */
    private Activity answeredCall(Activity main, String number) {
        // Tab index 2 is the dialpad, and it must be on screen before Screens.dial can type and
        // call.
        Screens.tab(main, 2, DialpadFragment.class);
        Screens.dial(main, number);
        // The far side answers the current call, that is, the one just dialled; null passes no
        // call parameters.
        lc().simulateRemoteAnswer(lc().getCurrentCall(), null);
        return app.run();
    }

    /** Picks an item of the choice dialog on screen. */
    private static void choose(int item) {
        // The latest dialog is cast to AlertDialog to reach its list. The item index serves as
        // position and as id, so choose(1) clicks the second row; in the speaker test that row
        // turns on the loudspeaker and row 0 goes back to the headset. Idling then runs the
        // click's posted handling.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hangs up on the far side and lets the call screen close. */
    private void hangUp(LinphoneCall call) {
        // The far side ends the call, and app.run() lets the call screen close before the next
        // step begins.
        lc().simulateRemoteHangup(call);
        app.run();
    }

    @Test
    public void dialFromTheDialpad() {
        Activity main = app.logIn();
        View pad = Screens.tab(main, 2, DialpadFragment.class).getView();
        EditText field = pad.findViewById(R.id.addressNumber);

        // With an empty field and nothing dialled yet, the call button places no call and leaves
        // the field empty.
        click(pad, R.id.callButton);
        assertEquals(0, lc().getCallsNb());
        assertEquals("", field.getText().toString());

        Screens.dial(main, "202");
        // The dialled call opens InCallActivity, and the call screen's decline button then brings
        // the main screen back.
        Activity inCall = app.run();
        assertEquals(InCallActivity.class, inCall.getClass());
        callTo("202", "audio");
        click(inCall.getWindow().getDecorView(), R.id.decline_btn);
        assertEquals(main, app.run());

        pad = pad(main);
        field = pad.findViewById(R.id.addressNumber);
        // A press with an empty field after a call only fills in the last number, "202"; the
        // second press places the call.
        click(pad, R.id.callButton);
        assertEquals("202", field.getText().toString());
        click(pad, R.id.callButton);
        lc().simulateRemoteHangup(callTo("202", "audio"));
        app.run();

        pad = pad(main);
        // The video button is shown on the dialpad, and a call placed from it carries the "video"
        // header with video enabled.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.video_call_btn).getVisibility());
        Screens.typeOnDialpad(main, "203");
        click(pad, R.id.video_call_btn);
        LinphoneCall video = callTo("203", "video");
        assertTrue(video.getCurrentParams().getVideoEnabled());
        lc().simulateRemoteHangup(video);
        app.run();

        // Voice mail after a video call is an audio call.
        pad = pad(main);
        // The voice mail number is set to *97 so the long press on the 1 key dials it. The call
        // must still be marked "audio" although the previous call was video.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("voice_mail_uri", "*97").commit();
        pad.findViewById(R.id.digitOne).performLongClick();
        lc().simulateRemoteHangup(callTo("*97", "audio"));
        app.run();

        pad = pad(main);
        field = pad.findViewById(R.id.addressNumber);
        // A tap on 5 adds the digit, and a long press on 0 appends "+" rather than 0, giving "5+".
        click(pad, R.id.digitFive);
        pad.findViewById(R.id.digitZero).performLongClick();
        assertEquals("5+", field.getText().toString());
    }

    @Test
    public void callFromAContactACallLogRowAndTheCallLogDetail() {
        Activity main = app.logIn();
        // Tab index 0 lists contacts; the row for Bob Lin opens a contact screen whose call button
        // dials 202.
        View contacts = Screens.tab(main, 0, AllContactsFragment.class).getView();
        Screens.tapRow(contacts, "Bob Lin");
        Activity contact = app.run();
        click(contact.getWindow().getDecorView(), R.id.call);
        hangUp(callTo("202", "audio"));
        // The contact screen is closed and run so the main screen is in front again before the
        // call log tab is used.
        contact.finish();
        app.run();

        // Tab index 1 is the call log. The row's detail button calls 203 straight away, while a
        // tap on the row itself opens the detail screen.
        ListView logs = Screens.tab(main, 1, CallLogFragment.class).getView().findViewById(R.id.callLogList);
        click(Screens.rowWith(logs, "Carol Wu"), R.id.detail);
        hangUp(callTo("203", "audio"));

        // The fragment is looked up again because the earlier view was left behind when the call
        // screen came and went.
        logs = Screens.fragment(main, CallLogFragment.class).getView().findViewById(R.id.callLogList);
        Screens.tapRow(logs, "Carol Wu");
        Activity detail = app.run();
        assertEquals(CallLogDetailActivity.class, detail.getClass());
        // The picture on the detail screen places the call, again as audio to 203.
        click(detail.getWindow().getDecorView(), R.id.call_picture);
        hangUp(callTo("203", "audio"));
    }

    /** Another app's intent to the screen cls, as the system delivers it. */
    private Activity open(String action, String uri, Class<? extends Activity> cls) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity, the way Android delivers another app's intent.
        context.startActivity(new Intent(action, Uri.parse(uri)).setClass(context, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return app.run();
    }

    @Test
    public void linksFromOtherAppsPlaceOrPrefillTheCall() {
        app.logIn();
        // The process has ended: the main screen starts the app again and then places the call.
        AppHost.stopAll();
        // ACTION_CALL with a tel: URI places the call at once, so the first activity that comes up
        // is the call screen.
        assertEquals(InCallActivity.class, open(Intent.ACTION_CALL, "tel:202", LinphoneMainActivity.class).getClass());
        hangUp(callTo("202", "audio"));

        // ACTION_VIEW with a sip: URI only prefills the dialpad with the user part, 203, and
        // places no call.
        Activity main = open(Intent.ACTION_VIEW, "sip:203@127.0.0.1", LinphoneMainActivity.class);
        assertEquals("203", ((EditText) pad(main).findViewById(R.id.addressNumber)).getText().toString());

        // A launcher activity is registered for the package named in the link's $packageName, so
        // the package manager can resolve it as that package's launch activity.
        ComponentName caller = new ComponentName("com.example.caller", "com.example.caller.Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(caller);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(caller, launcher);
        // The main screen is closed so the link is handled by LaunchActivity on its own.
        main.finish();
        app.run();
        open(Intent.ACTION_VIEW, "https://uc.app.link/x?$action=dialout&$number=204&$packageName=com.example.caller",
                LaunchActivity.class);
        // After the far side hangs up and the core delivers it, the next activity started must be
        // the caller's launcher, so the app hands the user back to the package named in the link.
        lc().simulateRemoteHangup(callTo("204", "audio"));
        lc().iterate();
        assertEquals(caller, shadowOf(context).getNextStartedActivity().getComponent());
    }

    @Test
    public void voicemailButtonCallsTheServersCodeAndShowsUnreadMessages() throws Exception {
        Activity main = app.logIn();
        View pad = Screens.tab(main, 2, DialpadFragment.class).getView();
        // A message-summary NOTIFY reporting waiting messages; deliver() must run before the
        // unread marker on the dialpad becomes visible.
        lc().simulateNotify("message-summary", "Messages-Waiting: yes\r\nVoice-Message: 1/0 (0/0)\r\n");
        deliver();
        assertEquals(View.VISIBLE, pad.findViewById(R.id.voice_mail_unread_message).getVisibility());

        click(pad, R.id.voice_mail_btn);
        app.run();
        // This test sets no voice_mail_uri, so the *97 and the "Voicemail" display name come from
        // the server side.
        LinphoneCall call = callTo("*97", "audio");
        assertEquals("Voicemail", call.getRemoteAddress().getDisplayName());
        hangUp(call);

        // A server out of reach: the button tells the user, as for a refused request.
        AppFixture.prefs().edit().putString("contacts_url", "127.0.0.2").commit();
        click(pad(main), R.id.voice_mail_btn);
        String error = context.getString(R.string.error_incompatible_media);
        // Polled with waitFor rather than asserted at once, because the toast appears only after
        // the request to the server has failed.
        Screens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void inCallMuteSpeakerKeypadHoldAndHangUp() {
        // Bluetooth is on with one connected headset, so the answered call starts with audio on
        // SCO, as the first assertion checks.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Activity inCall = answeredCall(app.logIn(), "202");
        View screen = inCall.getWindow().getDecorView();
        LinphoneCall call = lc().getCurrentCall();
        assertTrue(audio.isBluetoothScoOn());
        // An audio-only call shows the audio fragment in the call screen's container.
        assertTrue(inCall.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CallAudioFragment);

        click(screen, R.id.mute_btn);
        assertTrue(lc().isMicMuted());
        click(screen, R.id.mute_btn);
        assertFalse(lc().isMicMuted());

        click(screen, R.id.speaker_btn);
        // Row 1 moves audio to the loudspeaker and turns SCO off; row 0 afterwards brings it back
        // to the headset and turns the speaker off.
        choose(1);
        assertTrue(lc().isSpeakerEnabled());
        assertFalse(audio.isBluetoothScoOn());
        click(screen, R.id.speaker_btn);
        choose(0);
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(lc().isSpeakerEnabled());

        click(screen, R.id.keypad_btn, R.id.digitFive, R.id.digitPound, R.id.hide);
        assertEquals("5#", call.getDtmfsSent());

        // The pause takes effect at once, but the resume is checked only after app.run(), once the
        // call has got back to StreamsRunning.
        click(screen, R.id.hold_btn);
        assertEquals(LinphoneCall.State.Paused, call.getState());
        app.run();
        click(screen, R.id.hold_btn);
        app.run();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());

        click(screen, R.id.decline_btn);
        // The call is gone as soon as decline is clicked; SCO is turned off only after app.run()
        // lets the call screen close.
        assertEquals(0, lc().getCallsNb());
        app.run();
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void secondCallSwapConferenceAndItsParticipants() {
        Activity main = app.logIn();
        // Adding a call returns to the main screen and keeps the first call, which is then paused
        // once the second one is answered.
        click(answeredCall(main, "202").getWindow().getDecorView(), R.id.add_call_btn);
        LinphoneCall first = lc().getCurrentCall();
        assertEquals(main, app.run());
        View screen = answeredCall(main, "203").getWindow().getDecorView();
        LinphoneCall second = lc().getCurrentCall();
        assertEquals(LinphoneCall.State.Paused, first.getState());

        // Swap resumes the first call and pauses the second.
        click(screen, R.id.swap_btn);
        app.run();
        assertEquals(LinphoneCall.State.StreamsRunning, first.getState());
        assertEquals(LinphoneCall.State.Paused, second.getState());

        // On this two-call screen transfer_btn joins the calls into a conference, as the next
        // assertion checks.
        click(screen, R.id.transfer_btn);
        app.run();
        assertTrue(lc().isInConference());
        // During the conference the swap button opens MergeCallActivity, which lists one row per
        // participant.
        click(screen, R.id.swap_btn);
        Activity merge = app.run();
        assertEquals(MergeCallActivity.class, merge.getClass());
        ListView participants = merge.findViewById(R.id.merge_call_list);
        click(Screens.rowWith(participants, "202"), R.id.merge_call_hangup);
        // After 202 is hung up, deliver() updates the list to a single row; hanging up 203 ends
        // every call and returns to the main screen.
        deliver();
        assertEquals(1, participants.getAdapter().getCount());
        click(Screens.rowWith(participants, "203"), R.id.merge_call_hangup);
        assertEquals(main, app.run());
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void attendedTransferSendsTheCodeThenTheNumber() {
        Activity main = app.logIn();
        // The transfer button returns to the main screen for a number. Dialling 204 then sends
        // digits on the same call rather than starting a new one: the expected "*2204#" holds 204
        // after the transfer code.
        click(answeredCall(main, "202").getWindow().getDecorView(), R.id.transfer_btn);
        LinphoneCall call = lc().getCurrentCall();
        assertEquals(main, app.run());
        Screens.dial(main, "204");
        assertEquals("*2204#", call.getDtmfsSent());
        app.run();
        hangUp(call);
    }

    /** Extension 204's PBX offers no attended transfer and has no recording code for it. */
    @Test
    public void blindTransferAndRecordingWithoutACode() {
        // Logs in as extension 204 rather than the default account.
        Activity main = app.logIn("204", "100204");
        View screen = answeredCall(main, "202").getWindow().getDecorView();
        LinphoneCall call = lc().getCurrentCall();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is swapped to collect crashes from any thread while the recording
        // dialog is confirmed, and it is restored in finally so later tests keep the original.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            click(screen, R.id.recording_btn);
            shadowOf(Looper.getMainLooper()).idle();
            Screens.press(DialogInterface.BUTTON_POSITIVE);
            app.run();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // No crash and no digits sent: recording without a code sends nothing.
        assertEquals(List.of(), crashes);
        assertEquals("", call.getDtmfsSent());

        // With no attended transfer, dialling 205 sends a REFER to 205 on this call, and no call
        // is left afterwards.
        click(screen, R.id.transfer_btn);
        assertEquals(main, app.run());
        Screens.dial(main, "205");
        assertEquals("205", call.getReferTo());
        assertEquals(0, lc().getCallsNb());
    }

    @Test
    public void recordingAndIntercomDoorOpenSendTheirCodes() throws Exception {
        Activity main = app.logIn();
        click(answeredCall(main, "202").getWindow().getDecorView(), R.id.recording_btn);
        LinphoneCall call = lc().getCurrentCall();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        // The code is sent after the dialog is confirmed, so the test polls for "*1" rather than
        // checking at once.
        Screens.waitFor(() -> "*1".equals(call.getDtmfsSent()));
        hangUp(call);
        // The PBX keeps the recorded call for 201, beside the data file's two.
        JSONArray recordings = AppFixture.pbxState().getJSONArray("recordings");
        assertEquals(1, recordings.length());
        assertEquals("202", recordings.getJSONObject(0).getString("callee"));

        // This push is what makes the following call from 1999 show the intercom door button on
        // the call screen.
        app.push("callerId", "1999");
        LinphoneCall door = lc().simulateIncomingCall("sip:1999@127.0.0.1", null, false);
        app.run();
        context.sendBroadcast(new Intent("accept"));
        click(app.run().getWindow().getDecorView(), R.id.activity_incoming_call_intercom_station_open_btn);
        // Opening the door asks for confirmation, and only after it are the "#9" digits sent on
        // the door call.
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("#9", door.getDtmfsSent());
        hangUp(door);

        // Neither the door's earlier push nor a number inside the door's makes 99 a door.
        lc().simulateIncomingCall("sip:99@127.0.0.1", null, false);
        app.run();
        context.sendBroadcast(new Intent("accept"));
        Activity inCall = app.run();
        // The door button stays GONE for this call.
        assertEquals(View.GONE, inCall.findViewById(R.id.activity_incoming_call_intercom_station_open_btn).getVisibility());
        hangUp(lc().getCurrentCall());
    }

    @Test
    public void videoTurnedOnRequestedByTheOtherSideCameraOffAndSwitched() {
        // Two cameras are registered so the switch button has a second device to move to.
        Camera.CameraInfo info = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamera.addCameraInfo(1, info);
        Activity main = app.logIn();
        Activity inCall = answeredCall(main, "202");
        View screen = inCall.getWindow().getDecorView();
        LinphoneCall call = lc().getCurrentCall();
        click(screen, R.id.enable_video_btn);
        app.run();
        // Turning video on sends "#*13" on the call and enables video in its parameters.
        assertEquals("#*13", call.getDtmfsSent());
        assertTrue(call.getCurrentParams().getVideoEnabled());
        click(screen, R.id.video_camera_btn);
        shadowOf(Looper.getMainLooper()).idle();
        // Camera off leaves the video on but stops the camera and hides the capture surface as
        // INVISIBLE.
        assertFalse(call.cameraEnabled());
        View video = inCall.getFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertEquals(View.INVISIBLE, video.findViewById(R.id.videoCaptureSurface).getVisibility());
        click(screen, R.id.video_switch_btn);
        // The switch moves to camera index 1, the second one registered.
        assertEquals(1, lc().getVideoDevice());
        hangUp(call);

        answeredCall(main, "203");
        call = lc().getCurrentCall();
        // The same digits received from the far side make the app ask the user; declining keeps
        // video off, and on a second request accepting turns it on after app.run().
        for (char digit : "#*13".toCharArray()) lc().simulateDtmfReceived(call, digit);
        deliver();
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(call.getCurrentParams().getVideoEnabled());
        for (char digit : "#*13".toCharArray()) lc().simulateDtmfReceived(call, digit);
        deliver();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        app.run();
        assertTrue(call.getCurrentParams().getVideoEnabled());
        hangUp(call);
    }

    /** A call from 202 rings: its notification, with the full-screen intent and the Decline and Answer buttons. */
    private Notification ringing() {
        // Exactly two actions identify the ringing notification among all those posted; the tests
        // use action 0 to decline and action 1 to answer. If no notification matches, the test
        // fails with an AssertionError.
        lc().simulateIncomingCall("sip:202@127.0.0.1", null, false);
        deliver();
        for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (n.actions != null && n.actions.length == 2) return n;
        }
        throw new AssertionError("no ringing notification");
    }

    @Test
    public void incomingCallAnsweredOrDeclinedFromTheNotificationAndTheRingingScreen() throws Exception {
        app.logIn();
        // The app's own ringtone, on by default, is in the files folder where the ringing reads it.
        assertTrue(new File(Utility.UCRingtoneUri.getConfiguredUri(context).getPath()).length() > 1000);
        // Answering from the notification opens the call screen with the accept-by-notification
        // extra set, and the call reaches StreamsRunning.
        ringing().actions[1].actionIntent.send();
        Activity inCall = app.run();
        assertTrue(inCall.getIntent().getBooleanExtra(InCallActivity.EXTRA_ACCEPT_BY_NOTIFICATION, false));
        LinphoneCall call = lc().getCurrentCall();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        // A call waiting when the screen comes back is left to ring.
        LinphoneCall waiting = lc().simulateIncomingCall("sip:203@127.0.0.1", null, false);
        ((InCallActivity) inCall).onStart();
        deliver();
        assertEquals(LinphoneCall.State.IncomingReceived, waiting.getState());
        lc().simulateRemoteHangup(waiting);
        hangUp(call);

        // The decline action logs the newest entry, at index 0, as Declined and leaves no call.
        ringing().actions[0].actionIntent.send();
        deliver();
        assertEquals(LinphoneCallLog.CallStatus.Declined, lc().getCallLogs()[0].getStatus());
        assertEquals(0, lc().getCallsNb());

        // The full-screen intent opens the ringing screen showing 202; its accept button leads on
        // to the call screen.
        ringing().fullScreenIntent.send();
        Activity screen = app.run();
        assertEquals("202", Screens.text(screen, R.id.call_name));
        click(screen.getWindow().getDecorView(), R.id.accept_btn);
        assertEquals(InCallActivity.class, app.run().getClass());
        hangUp(lc().getCurrentCall());

        ringing().fullScreenIntent.send();
        // Declining from the ringing screen logs Declined, and after app.run() the ringing screen
        // is gone.
        click(app.run().getWindow().getDecorView(), R.id.decline_btn);
        assertEquals(LinphoneCallLog.CallStatus.Declined, lc().getCallLogs()[0].getStatus());
        app.run();
        assertFalse(IncomingCallActivity.isInstanciated());

        ringing().fullScreenIntent.send();
        // The headset hook key on the ringing screen answers the call as well.
        app.run().onKeyDown(KeyEvent.KEYCODE_HEADSETHOOK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(InCallActivity.class, app.run().getClass());
        hangUp(lc().getCurrentCall());

        ringing().fullScreenIntent.send();
        app.run();
        // Moving the clock forward by the ring time-out ends the unanswered call and closes the
        // ringing screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(Utility.INCOMING_TIME_OUT_SECONDS));
        app.run();
        assertEquals(0, lc().getCallsNb());
        assertFalse(IncomingCallActivity.isInstanciated());
    }

    @Test
    public void unansweredCallOffersToSendACustomisedMessage() throws InterruptedException {
        Activity main = app.logIn();
        Screens.tab(main, 2, DialpadFragment.class);
        Screens.dial(main, "202");
        app.run();
        // A decline from the far side of an outgoing call leads, after app.run(), to a dialog that
        // names the contact and offers a message.
        lc().simulateRemoteDecline(lc().getCurrentCall());
        app.run();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bob Lin did not answer. Send a message?",
                ((TextView) reminder.findViewById(android.R.id.message)).getText().toString());
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("Call me back");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> "Message sent".equals(ShadowToast.getTextOfLatestToast()));
        InputMethodManager keyboard = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Once the message has been sent, the soft keyboard must no longer be shown.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void callScreenLeftComesBackFromTheOngoingNotificationOrTheFloatingWindow() throws Exception {
        // Overlay permission is granted so the service may show its floating window.
        ShadowSettings.setCanDrawOverlays(true);
        Activity main = app.logIn();
        Activity inCall = answeredCall(main, "202");
        click(inCall.getWindow().getDecorView(), R.id.add_call_btn);
        assertEquals(main, app.run());
        // Notification id 3 is expected to hold the ongoing call; its content intent brings the
        // call screen back, with no floating window left.
        Notification ongoing = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        ongoing.contentIntent.send();
        assertEquals(InCallActivity.class, app.run().getClass());
        assertEquals(null, floatingWindow());

        click(app.run().getWindow().getDecorView(), R.id.add_call_btn);
        assertEquals(main, app.run());
        View floating = floatingWindow();
        assertTrue(floating != null);

        // A down and an up on the floating window form a tap, which returns to the call screen and
        // removes the window.
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(InCallActivity.class, app.run().getClass());
        assertEquals(null, floatingWindow());

        // The window goes with the last call, though the call screen was left.
        click(app.run().getWindow().getDecorView(), R.id.add_call_btn);
        assertEquals(main, app.run());
        // The far side ends the only remaining call while the main screen is in front.
        lc().simulateRemoteHangup(lc().getCalls()[0]);
        app.run();
        assertEquals(null, floatingWindow());
    }

    /** The overlay window LinphoneService shows, or null. */
    private static View floatingWindow() {
        // Searches the windows the service has added for the first view laid out as
        // TYPE_APPLICATION_OVERLAY.
        WindowManager windows = (WindowManager) LinphoneService.instance().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return view;
        }
        return null;
    }

    @Test
    public void callLogGainsOutgoingIncomingMissedAndDeclinedEntries() {
        Activity main = app.logIn();
        answeredCall(main, "202");
        lc().simulateRemoteHangup(lc().getCurrentCall());
        deliver();
        // The newest log entry is always read at index 0, here the outgoing call to 202 with
        // status Success.
        LinphoneCallLog log = lc().getCallLogs()[0];
        assertEquals(CallDirection.Outgoing, log.getDirection());
        assertEquals("202", log.getTo().getUserName());
        assertEquals(LinphoneCallLog.CallStatus.Success, log.getStatus());
        app.run();

        ringing();
        // The "accept" broadcast answers the ringing call, which is then logged as incoming from
        // 202 with status Success.
        context.sendBroadcast(new Intent("accept"));
        app.run();
        lc().simulateRemoteHangup(lc().getCurrentCall());
        deliver();
        log = lc().getCallLogs()[0];
        assertEquals(CallDirection.Incoming, log.getDirection());
        assertEquals("202", log.getFrom().getUserName());
        assertEquals(LinphoneCallLog.CallStatus.Success, log.getStatus());
        app.run();

        // An incoming call the far side ends before anyone answers is logged as Missed, and the
        // call log tab's badge then shows 1.
        lc().simulateRemoteHangup(lc().simulateIncomingCall("sip:203@127.0.0.1", null, false));
        deliver();
        assertEquals(LinphoneCallLog.CallStatus.Missed, lc().getCallLogs()[0].getStatus());
        TextView badge = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).getCustomView().findViewById(R.id.custom_tab_bandage);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        ringing();
        // The "reject" broadcast declines the ringing call, and the log records it as Declined.
        context.sendBroadcast(new Intent("reject"));
        deliver();
        assertEquals(LinphoneCallLog.CallStatus.Declined, lc().getCallLogs()[0].getStatus());
    }
}
