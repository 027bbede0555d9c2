/*
 * Opens the call-log detail activity by tapping a row of the call-log tab, and checks what it
 * shows and does. The checks cover the contact header, the day's calls under a date row, starring,
 * copying and calling company numbers, and sending a customized message. They also cover adding an
 * unknown caller as a contact, the header's add-call button during a call, and opening the detail
 * without an account. openRow is the shared path: it selects tab 1, taps the row and returns the
 * activity that app.run() yields.
 */
package org.linphone.newstyle.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.ContactsManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.LinphoneCall;
import org.linphone.newstyle.contact.ContactContainerActivity;
import org.linphone.newstyle.dial.DialpadFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The call-log detail screen of a row, as a user opens it from the call-log tab. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailActivityTest {
    /**
     * The rule sets up the app, and each test logs in through it before opening the call log.
     */
    @Rule
    public final AppFixture app = new AppFixture();

    /**
     * Used for permission grants, popup windows, started activities and the clipboard through
     * shadowOf.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Taps the row of the call-log tab and returns the detail screen that opens. */
    private Activity openRow(Activity main, int position) {
        Screens.tapRow(Screens.tab(main, 1, CallLogFragment.class).getView().findViewById(R.id.callLogList), position);
        return app.run();
    }

    @Test
    public void detailShowsTheContactAndTheDaysCallsAndActsOnTheNumber() {
        // Camera is granted first, so the video call started from the detail goes ahead with
        // video.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        Activity main = app.logIn();
        Screens.tab(main, 1, CallLogFragment.class);
        // Lets the tab load its call logs before a row is tapped.
        app.run();
        Activity detail = openRow(main, 0);
        View screen = detail.getWindow().getDecorView();
        assertEquals("Bob Lin", Screens.text(screen, R.id.contact_name));
        assertEquals("202", Screens.text(screen, R.id.contact_number));
        assertEquals("Example Co/Support", Screens.text(screen, R.id.contactOrganization));
        ViewGroup days = screen.findViewById(R.id.log_row);
        // Two children: a date header row, then one call row. The date is built with the same
        // utility and format as the screen uses, so the two strings match.
        assertEquals(2, days.getChildCount());
        assertEquals(LinphoneUtils.timestampToHumanDate(context, 1735790400_000L, "yyyy/MM/dd"), Screens.text(days.getChildAt(0), R.id.date));
        View call = days.getChildAt(1);
        assertEquals(R.drawable.icon_calllog_incoming,
                shadowOf(((ImageView) call.findViewById(R.id.call_direction)).getDrawable()).getCreatedFromResId());
        assertEquals("Video", Screens.text(call, R.id.call_type));
        // The duration shows as hours, minutes and seconds: 30 seconds becomes 00:00:30.
        assertEquals("00:00:30", Screens.text(call, R.id.duration));

        // The star is checked through ContactsManager, by looking the contact up from the number
        // 202.
        screen.findViewById(R.id.star).performClick();
        assertTrue(ContactsManager.getInstance().findContactFromAddress(
                LinphoneUtils.createLinphoneAddress(context, "202")).isStarred());

        // The company numbers: extension, then the mobiles, each with copy on long press and call buttons.
        ViewGroup numbers = screen.findViewById(R.id.contact);
        // Three company numbers: the extension at index 0, then the mobiles, so index 1 is the
        // first mobile.
        assertEquals(3, numbers.getChildCount());
        View mobile = numbers.getChildAt(1);
        assertEquals("Mobile", Screens.text(mobile, R.id.type));
        mobile.findViewById(R.id.number).performLongClick();
        // A long press opens a popup window, and its copy action puts the number on the clipboard
        // and shows a toast.
        shadowOf(context).getLatestPopupWindow().getContentView().findViewById(R.id.contact_action_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0911000202", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        mobile.findViewById(R.id.video_call_btn).performClick();
        app.run();
        // The video button places a call to the mobile number with video enabled; after the remote
        // hangup, the detail is showing again.
        LinphoneCall video = LinphoneManager.getLc().getCalls()[0];
        assertEquals("0911000202", video.getRemoteAddress().getUserName());
        assertTrue(video.getCurrentParams().getVideoEnabled());
        LinphoneManager.getLc().simulateRemoteHangup(video);
        assertEquals(detail, app.run());

        // A customised message to the company contact, from the menu.
        shadowOf(detail).clickMenuItem(R.id.action_editContact);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("Call me back");
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        app.run();
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

        // A caller who is no contact can be added as a new contact or to an existing one.
        detail.finish();
        // The detail is finished, and a call from a number that is no contact becomes the newest
        // log at row 0.
        LinphoneManager.getLc().simulateRemoteHangup(LinphoneManager.getLc().simulateIncomingCall("sip:0933000000@127.0.0.1", null, false));
        app.run();
        detail = openRow(main, 0);
        screen = detail.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_contact).getVisibility());
        // Each picture first asks for confirmation. It then starts ContactContainerActivity with
        // its own state and its own bundle key: "Address" for a new contact, "LinphoneAddress" for
        // an existing one.
        screen.findViewById(R.id.create_contact_picture).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Intent add = shadowOf(context).getNextStartedActivity();
        assertEquals(ContactContainerActivity.ContactContainerState.EDIT_CONTACT, add.getSerializableExtra("state"));
        assertEquals("0933000000", add.getBundleExtra("bundle").getString("Address"));
        screen.findViewById(R.id.add_existing_contact_picture).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Intent addTo = shadowOf(context).getNextStartedActivity();
        assertEquals(ContactContainerActivity.ContactContainerState.SELECT_CONTACT_TO_EDIT, addTo.getSerializableExtra("state"));
        assertEquals("0933000000", addTo.getBundleExtra("bundle").getString("LinphoneAddress"));
    }

    @Test
    public void headerAddCallIsAnAudioCall() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        Activity main = app.logIn();
        Screens.tab(main, 2, DialpadFragment.class);
        Screens.dial(main, "203");
        // The call to 203 is answered, so the call screen's add-call button is shown, and pressing
        // it returns to the main activity.
        LinphoneManager.getLc().simulateRemoteAnswer(LinphoneManager.getLc().getCurrentCall(), null);
        app.run().findViewById(R.id.add_call_btn).performClick();
        assertEquals(main, app.run());
        Screens.tab(main, 1, CallLogFragment.class);
        app.run();
        // The row's button starts a call to 202 with video off, even though the camera is granted.
        openRow(main, 0).findViewById(R.id.video_call_picture).performClick();
        app.run();
        LinphoneCall added = LinphoneManager.getLc().getCurrentCall();
        assertEquals("202", added.getRemoteAddress().getUserName());
        assertFalse(added.getCurrentParams().getVideoEnabled());
    }

    @Test
    public void detailAndCallLogResumeWithoutAnAccount() {
        Activity main = app.logIn();
        Screens.tab(main, 1, CallLogFragment.class);
        app.run();
        // The proxy configs are removed after the list has loaded, so the detail opens without an
        // account.
        LinphoneManager.getLc().clearProxyConfigs();
        Activity detail = openRow(main, 0);
        assertEquals(CallLogDetailActivity.class, detail.getClass());
        detail.finish();
        // Finishing the detail returns to the main activity, so the call log resumes without an
        // account as well.
        assertEquals(main, app.run());
    }
}
