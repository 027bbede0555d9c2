package org.linphone.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.AppHost;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.database.AppDatabase;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes: a call's wakes the app and registers; missed-call, voicemail and message pushes are logged, notified, stored. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void pushesWakeTheAppAndLogNotifyOrStoreWhatTheyCarry() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        app.logIn("202", "100202"); // its PBX keeps no call logs, so the app logs missed calls itself
        LinphoneCore lc = LinphoneManager.getLc();

        app.push("status", "missed", "callerId", "201", "time", "1735700000");
        assertEquals(1, lc.getCallLogs().length);
        LinphoneCallLog missed = lc.getCallLogs()[0];
        assertEquals("201", missed.getFrom().getUserName());
        assertEquals(LinphoneCallLog.CallStatus.Missed, missed.getStatus());
        assertEquals(1735700000L, missed.getTimestamp() / 1000);
        assertEquals("201", shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TEXT));

        app.push("status", "voicemail");
        Notification voicemail = shadowOf(notifications).getNotification(5);
        assertTrue(shadowOf(voicemail.contentIntent).getSavedIntent().getBooleanExtra(LinphoneMainActivity.EXTRA_GO_TO_DIAL, false));

        app.push("status", "customized", "source", "201", "displayName", "Alice Chen", "content", "Call me back");
        Notification message = shadowOf(notifications).getNotification(7);
        assertEquals("Call me back", message.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(message.contentIntent).getSavedIntent().getBooleanExtra(LinphoneMainActivity.EXTRA_GO_TO_MSG, false));
        try (Cursor inbox = AppDatabase.getDatabase(ctx).query("SELECT callId, userName, contents FROM notificationMsgTable", null)) {
            assertTrue(inbox.moveToFirst());
            assertEquals("201 Alice Chen Call me back", inbox.getString(0) + " " + inbox.getString(1) + " " + inbox.getString(2));
        }

        // Idle with the network lost: a call's push makes it reachable, and the account registers.
        lc.setNetworkReachable(false);
        app.run();
        app.push("status", "incoming", "callerId", "201");
        assertTrue(lc.isNetworkReachable());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, lc.getDefaultProxyConfig().getState());

        // With the app's service gone, a call's push starts it.
        AppHost.stopAll();
        app.push("callerId", "201");
        assertTrue(LinphoneService.isReady());
        assertNotNull(LinphoneManager.getLcIfManagerNotDestroyedOrNull());
    }
}
