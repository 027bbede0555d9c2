/*
 * Exercises the call-log tab. It checks how local logs merge into rows, the missed filter and its
 * badge, the age and count limits, and single, selected and full deletion. It checks cloud sync
 * replacing the local history with the server's, deletion that goes to the server first with the
 * network off and on, recordings, and pushed customized messages. log() writes logs straight into
 * the core. rows() and messages() render each adapter position as text, so whole lists compare as
 * strings. deleteByLongPress drives a row's popup. Logins as 202 take the path without cloud sync;
 * the default login and 203 sync with the server.
 */
package org.linphone.newstyle.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCore;
import org.linphone.manager.CallLogManager;
import org.linphone.newstyle.contact.AllContactsFragment;
import org.linphone.newstyle.dial.DialpadFragment;
import org.linphone.newstyle.util.AccountUtil;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The call-log tab's jobs, run as a user would against the PBX stand-in and the SIP core's hooks. */
@RunWith(RobolectricTestRunner.class)
public class CallLogFragmentTest {
    /**
     * One day in milliseconds, used to place logs relative to midnight.
     */
    private static final long DAY = 86_400_000L;

    @Rule
    public final AppFixture app = new AppFixture();

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Looked up on each use, since the core can be destroyed and rebuilt.
     */
    private static LinphoneCore lc() {
        return LinphoneManager.getLc();
    }

    /** A log as a call with number leaves it in the core; start in milliseconds. */
    static LinphoneCallLog log(String number, CallDirection direction, CallStatus status, long start) {
        // The other side's address is built from the number, and the local account's address comes
        // from AccountUtil.
        Context c = RuntimeEnvironment.getApplication();
        LinphoneAddress me = AccountUtil.getLocalLinphoneAddress(c), other = LinphoneUtils.createLinphoneAddress(c, number);
        boolean in = direction == CallDirection.Incoming;
        // An incoming log runs from the other side to the local account, and an outgoing one the
        // other way. The core takes times in seconds, so a start of 1_700_000_000_123 ms is passed
        // as 1_700_000_000.
        return lc().createCallLog(in ? other : me, in ? me : other, direction, 5, start / 1000, start / 1000, status, false, 0);
    }

    /** The rows the list shows now: name, number, time and count texts of each. */
    static List<String> rows(CallLogFragment page) {
        // Each position is rendered with a null convertView, so every row is a fresh view that
        // reflects the adapter's current state.
        ListView list = page.getView().findViewById(R.id.callLogList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder b = new StringBuilder();
            for (int id : new int[] {R.id.name, R.id.ext_number, R.id.logTime, R.id.call_count}) {
                TextView text = row.findViewById(id);
                // Only visible texts are kept, joined by " | ". With the count hidden, a row gives
                // "Carol Wu | Ext. 203 | Yesterday".
                if (text.getVisibility() == View.VISIBLE) b.append(b.length() == 0 ? "" : " | ").append(text.getText());
            }
            rows.add(b.toString());
        }
        return rows;
    }

    static long startOfToday() {
        // Local midnight of today; tests place logs as offsets from it, so each log falls on a
        // known day.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String hhmm(long time) {
        // Same-day rows show only the time, in this HH:mm form.
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    @Test
    public void historyMergesRowsPerNumberAndDayAndDropsOldLogsWithoutCloudSync() {
        Activity main = app.logIn("202", "100202");
        long today = startOfToday();
        // Three logs: one 31 days old, which gets dropped; noon three days ago, which shows as a
        // date; and noon yesterday, which shows as "Yesterday".
        log("203", CallDirection.Incoming, CallStatus.Success, System.currentTimeMillis() - 31 * DAY);
        log("201", CallDirection.Outgoing, CallStatus.Success, today - 3 * DAY + DAY / 2);
        log("203", CallDirection.Incoming, CallStatus.Missed, today - DAY / 2);
        // A call from 203 rings out unanswered while the contacts tab shows: the call-log tab counts it.
        lc().simulateRemoteHangup(lc().simulateIncomingCall("sip:203@127.0.0.1", null, true));
        app.run();
        // It offered video: the history marks it as a video call.
        assertTrue(Utility.isVideoCallLog(context, lc().getCallLogs()[0]));
        TextView badge = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).getCustomView().findViewById(R.id.custom_tab_bandage);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        // The timestamp is in milliseconds, since hhmm formats it directly; the next logs come 1,
        // 2 and 3 seconds later.
        long missed = lc().getCallLogs()[0].getTimestamp();
        log("201", CallDirection.Outgoing, CallStatus.Aborted, missed + 1000);
        log("0911999999", CallDirection.Incoming, CallStatus.Missed, missed + 2000);
        log("0911999999", CallDirection.Incoming, CallStatus.Missed, missed + 3000);

        CallLogFragment page = Screens.tab(main, 1, CallLogFragment.class);
        // Opening the tab hides the badge and resets the core's missed count to zero.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals(0, lc().getMissedCallsCount());
        // The log of 31 days ago is dropped; rows run oldest first, one per number, direction and day.
        assertEquals(6, lc().getCallLogs().length);
        String date = new SimpleDateFormat("yyyy/MM/dd").format(new Date(today - 3 * DAY + DAY / 2));
        // The two 0911999999 missed logs merge into one row with "(2)". Logs from 203 on different
        // days stay separate rows. Unknown numbers show "-" in the extension column.
        assertEquals(List.of("Alice Chen | Ext. 201 | " + date, "Carol Wu | Ext. 203 | Yesterday",
                "Carol Wu | Ext. 203 | " + hhmm(missed), "Alice Chen | Ext. 201 | " + hhmm(missed + 1000),
                "0911999999 | - | " + hhmm(missed + 2000) + " | (2)"), rows(page));

        View tabs = page.getActionCustomView();
        tabs.findViewById(R.id.call_log_missed_tab).performClick();
        // The missed tab keeps the two missed rows from 203 and the merged unknown number, and
        // leaves out the aborted outgoing call to 201 and the successful calls.
        assertEquals(List.of("Carol Wu | Ext. 203 | Yesterday", "Carol Wu | Ext. 203 | " + hhmm(missed),
                "0911999999 | - | " + hhmm(missed + 2000) + " | (2)"), rows(page));

        // Past 100 logs, the oldest go.
        for (int i = 0; i < 95; i++) log("0922000000", CallDirection.Outgoing, CallStatus.Success, missed + 10_000 + i);
        tabs.findViewById(R.id.call_log_all_tab).performClick();
        assertEquals(100, lc().getCallLogs().length);
        List<String> rows = rows(page);
        assertEquals("Carol Wu | Ext. 203 | Yesterday", rows.get(0));
        assertEquals("0922000000 | - | " + hhmm(missed + 10_000) + " | (95)", rows.get(4));
    }

    /** Long-presses the row and taps the popup's delete. */
    static void deleteByLongPress(CallLogFragment page, int position) {
        ListView list = page.getView().findViewById(R.id.callLogList);
        // The long-click listener is called directly with a freshly rendered row; then the delete
        // action of the latest popup window is clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.calllog_action_delete).performClick();
    }

    @Test
    public void deleteOneSelectedAndAllRowsWithoutCloudSync() {
        Activity main = app.logIn("202", "100202");
        // Noon today, so all five logs fall on the same day and every row shows the same time.
        long t = startOfToday() + DAY / 2;
        log("201", CallDirection.Outgoing, CallStatus.Success, t);
        log("201", CallDirection.Outgoing, CallStatus.Success, t + 1000);
        log("203", CallDirection.Incoming, CallStatus.Success, t + 2000);
        log("0911999999", CallDirection.Incoming, CallStatus.Missed, t + 3000);
        log("0922000000", CallDirection.Outgoing, CallStatus.Success, t + 4000);
        CallLogFragment page = Screens.tab(main, 1, CallLogFragment.class);
        String time = hhmm(t);
        assertEquals(List.of("Alice Chen | Ext. 201 | " + time + " | (2)", "Carol Wu | Ext. 203 | " + time,
                "0911999999 | - | " + time, "0922000000 | - | " + time), rows(page));

        // Deleting a merged row removes both of its logs: 5 become 3.
        deleteByLongPress(page, 0);
        assertEquals(3, lc().getCallLogs().length);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Carol Wu | Ext. 203 | " + time, "0911999999 | - | " + time, "0922000000 | - | " + time), rows(page));

        View bar = page.getActionCustomView();
        // The first edit tap enters selection mode. The row tapped at index 1 is selected, and the
        // second edit tap asks to delete the selection.
        bar.findViewById(R.id.calllog_edit).performClick();
        Screens.tapRow(page.getView().findViewById(R.id.callLogList), 1);
        bar.findViewById(R.id.calllog_edit).performClick();
        assertTrue(AppFixture.dialogShown(R.string.call_log_delete_msg));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Carol Wu | Ext. 203 | " + time, "0922000000 | - | " + time), rows(page));

        // Two edit taps with nothing selected ask to clear everything instead, and confirming
        // removes every log.
        bar.findViewById(R.id.calllog_edit).performClick();
        bar.findViewById(R.id.calllog_edit).performClick();
        assertTrue(AppFixture.dialogShown(R.string.call_log_clear_msg));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lc().getCallLogs().length);
        // With no logs left, the empty-state text is shown.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.calllog_text).getVisibility());

        // Once the manager and its core are gone, the history reads as empty and clearing it fails.
        LinphoneManager.destroy();
        assertTrue(CallLogManager.INSTANCE.isStoredEmpty());
        assertFalse(CallLogManager.INSTANCE.removeAllLinphoneCallLogs(main));
    }

    /** The date of a server log's start_time (seconds). */
    private static String day(long seconds) {
        // Server logs give start_time in seconds, so it is multiplied by 1000 before formatting.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(seconds * 1000));
    }

    @Test
    public void cloudSyncReplacesTheLocalHistoryWithTheServersAndMarksVideoCalls() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        Activity main = app.logIn();
        CallLogFragment page = Screens.tab(main, 1, CallLogFragment.class);
        app.run();
        // The dates come from the start_time of the server's three logs.
        List<String> server = List.of("Bob Lin | Ext. 202 | " + day(1735790400), "Carol Wu | Ext. 203 | " + day(1735786800),
                "Bob Lin | Ext. 202 | " + day(1735700000));
        assertEquals(server, rows(page));

        // The video call is called back with video; when the call screen closes, the server's history, which now holds it, comes back.
        ListView list = page.getView().findViewById(R.id.callLogList);
        // The row's detail button calls back with video, because the log is a video call.
        list.getAdapter().getView(0, null, list).findViewById(R.id.detail).performClick();
        app.run();
        LinphoneCall call = lc().getCalls()[0];
        assertEquals("202", call.getRemoteAddress().getUserName());
        assertTrue(call.getCurrentParams().getVideoEnabled());
        lc().simulateRemoteHangup(call);
        app.run();
        // Three server logs plus the new call make 4.
        assertEquals(4, lc().getCallLogs().length);
        // The new call heads the list, followed by the server's three rows in their earlier order.
        List<String> expected = new ArrayList<>(List.of("Bob Lin | Ext. 202 | " + hhmm(call.getCallLog().getTimestamp())));
        expected.addAll(server);
        assertEquals(expected, rows(page));
        ImageView detail = list.getAdapter().getView(0, null, list).findViewById(R.id.detail);
        // The newest row's button shows the video-call icon.
        assertEquals(R.drawable.icon_calling_video_call, shadowOf(detail.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteWithCloudSyncDeletesOnTheServerFirst() {
        Activity main = app.logIn("203", "100203");
        CallLogFragment page = Screens.tab(main, 1, CallLogFragment.class);
        app.run();
        assertEquals(3, rows(page).size());

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With the default network inactive, deleting a row fails: the upload-failure dialog shows
        // and all three local logs stay.
        network.setDefaultNetworkActive(false);
        deleteByLongPress(page, 0);
        assertTrue(AppFixture.dialogShown(R.string.disturb_upload_fail_message_body));
        assertEquals(3, lc().getCallLogs().length);
        network.setDefaultNetworkActive(true);

        // The partial deletion syncs again, from what the server kept.
        deleteByLongPress(page, 0);
        app.run();
        assertEquals(List.of("Alice Chen | Ext. 201 | " + day(1735786800), "Bob Lin | Ext. 202 | " + day(1735700000)), rows(page));

        // Deleting all missed calls leaves a call out that was not answered: that list does not show it.
        Screens.tab(main, 2, DialpadFragment.class);
        Screens.dial(main, "0911999999");
        app.run();
        lc().simulateRemoteDecline(lc().getCurrentCall());
        app.run();
        page = Screens.tab(main, 1, CallLogFragment.class);
        View bar = page.getActionCustomView();
        bar.findViewById(R.id.call_log_missed_tab).performClick();
        // With the missed tab showing, two edit taps and a confirm delete the missed calls.
        bar.findViewById(R.id.calllog_edit).performClick();
        bar.findViewById(R.id.calllog_edit).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        app.run();
        bar.findViewById(R.id.call_log_all_tab).performClick();
        List<String> left = rows(page);
        // The declined outgoing call is still in the full list, as the first of the two rows.
        assertEquals(2, left.size());
        assertTrue(left.get(0).startsWith("0911999999 | "));

        // Two edit taps with nothing selected, then a confirm, clear the whole history.
        bar.findViewById(R.id.calllog_edit).performClick();
        bar.findViewById(R.id.calllog_edit).performClick();
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        app.run();
        assertEquals(0, lc().getCallLogs().length);
        // Back on the tab, the (empty) local history syncs again: the server has none left either.
        Screens.tab(main, 0, AllContactsFragment.class);
        Screens.tab(main, 1, CallLogFragment.class);
        app.run();
        assertEquals(0, lc().getCallLogs().length);
    }

    @Test
    public void recordingsAreListedPlayedSharedAndDeleted() throws Exception {
        Activity main = app.logIn();
        CallLogFragment page = Screens.tab(main, 1, CallLogFragment.class);
        View bar = page.getActionCustomView();
        bar.findViewById(R.id.call_log_record_tab).performClick();
        app.run();
        assertEquals(List.of("Bob Lin | 202 | 10:53 | 2025/01/01", "Bob Lin | 202 | 12:00 | 2025/01/02"), rows(page));

        // Play downloads the recording, then pause and play again.
        File file = new File(context.getFilesDir(), "RecordingFile.wav");
        // A 2000 ms media entry is registered for the path the download writes to, so the player
        // can prepare that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(file.getPath())),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView list = page.getView().findViewById(R.id.callLogList);
        list.getAdapter().getView(0, null, list).findViewById(R.id.detail).performClick();
        app.run();
        // Playing downloads the recording into this file first.
        assertEquals(2 * 8000 * 2 + 44, file.length());
        ImageView button = list.getAdapter().getView(0, null, list).findViewById(R.id.detail);
        // The button shows pause while playing and play again after it is tapped.
        assertEquals(R.drawable.icon_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        button = list.getAdapter().getView(0, null, list).findViewById(R.id.detail);
        assertEquals(R.drawable.icon_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Share hands the downloaded file to another app through the file provider.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(context).getLatestPopupWindow().getContentView().findViewById(R.id.calllog_action_share).performClick();
        // The share starts its activity asynchronously, so the test polls until a start is
        // recorded. The started intent carries the SEND intent in EXTRA_INTENT.
        Screens.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent share = shadowOf(context).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://com.acer.abuc.fileprovider/files/RecordingFile.wav",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The shared one took the cached file: playing the first downloads it again.
        list.getAdapter().getView(0, null, list).findViewById(R.id.detail).performClick();
        app.run();
        assertEquals(2 * 8000 * 2 + 44, file.length());

        deleteByLongPress(page, 0);
        app.run();
        // Deleting row 0 leaves only the 12:00 recording.
        assertEquals(List.of("Bob Lin | 202 | 12:00 | 2025/01/02"), rows(page));

        // Another device of the account deletes the last one: the list empties when shown again.
        AppFixture.pbx("DELETE", "/mobile/recordings/2", AppFixture.prefs().getString("access_token", ""), null);
        bar.findViewById(R.id.call_log_all_tab).performClick();
        // Leaving the recordings tab and coming back reloads from the server. The recording
        // deleted there is gone, so the list is empty and the empty-state text shows.
        bar.findViewById(R.id.call_log_record_tab).performClick();
        app.run();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.calllog_text).getVisibility());
    }

    /** The sources and contents the message list shows now. */
    private static List<String> messages(CallLogFragment page) {
        ListView list = page.getView().findViewById(R.id.callLogList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row gives "source: content" from its tv_source and tv_content texts.
            rows.add(((TextView) row.findViewById(R.id.tv_source)).getText() + ": " + ((TextView) row.findViewById(R.id.tv_content)).getText());
        }
        return rows;
    }

    @Test
    public void customizedMessagesReceivedByPushAreListedAndDeleted() throws Exception {
        Activity main = app.logIn();
        app.push("status", "customized", "source", "202", "displayName", "Bob Lin", "content", "Call me back");
        app.push("status", "customized", "source", "203", "displayName", "Carol Wu", "content", "In a meeting");
        // The notification opens the message list.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 7 opens the main activity on the call-log tab, which lists the
        // messages newest first.
        shadowOf(notifications).getNotification(7).contentIntent.send();
        app.run();
        CallLogFragment page = Screens.fragment(main, CallLogFragment.class);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(List.of("Carol Wu: In a meeting", "Bob Lin: Call me back"), messages(page));

        // Deleting row 0 removes the newest message and keeps the older one.
        deleteByLongPress(page, 0);
        app.run();
        assertEquals(List.of("Bob Lin: Call me back"), messages(page));
    }
}
