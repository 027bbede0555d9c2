/*
 * Drives the main activity under Robolectric, from the login that AppFixture performs, through tab
 * switching, what a resume stores from the server, the network, registration and do-not-disturb
 * banners, the analytics log lines, the permission requests, obscured touches and the reminder
 * after an unanswered call. Every test starts with app.logIn(). It then relies on app.start(null)
 * to bring up a new activity and on app.run() to drain queued work. The helpers network, zenMode
 * and tap feed the activity the broadcasts, settings changes and touch events the system would
 * send. Each helper lets the queued work run before the test asserts anything.
 */
package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.BluetoothManager;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.newstyle.calllog.CallLogFragment;
import org.linphone.newstyle.contact.AllContactsFragment;
import org.linphone.newstyle.dial.DialpadFragment;
import org.linphone.newstyle.settings.SettingsNestedFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs: tabs, what each resume fetches, the banners, network changes, analytics, permissions. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The rule gives each test its own app setup; every test here logs in through it before
     * touching the main screen.
     */
    @Rule
    public final AppFixture app = new AppFixture();

    /**
     * Application context, used to reach system services and the package manager's shadow outside
     * any activity.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs only what is already queued on the main looper, such as pager listeners and
     * content-observer callbacks; app.run() is used where further app work has to finish as well.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchThePagesAndTheirActionBarsAndTheLastPageReopens() {
        // After login the dial pad page, index 2, is the selected page, as the assertion below
        // shows.
        LinphoneMainActivity main = app.logIn();
        ViewPager pager = main.findViewById(R.id.view_pager);
        TabLayout tabs = main.findViewById(R.id.tabs);
        ActionBar bar = main.getSupportActionBar();
        // The four tabs follow the Screens.tab indexes used below: 0 contacts, 1 call log, 2 dial
        // pad, 3 settings.
        assertEquals(4, tabs.getTabCount());
        assertEquals(2, pager.getCurrentItem());

        LinphoneCore lc = LinphoneManager.getLc();
        // An incoming call that is hung up before being answered leaves one missed call, and the
        // call-log tab's badge counts it.
        lc.simulateRemoteHangup(lc.simulateIncomingCall("sip:202@127.0.0.1", null, false));
        // Lets the core's call callbacks and the UI update reach the tab before the badge is read.
        app.run();
        TextView badge = tabs.getTabAt(1).getCustomView().findViewById(R.id.custom_tab_bandage);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        // Each page puts its own custom view into the one shared action bar when it is selected,
        // so the bar's view is compared with the page's by identity.
        AllContactsFragment contacts = Screens.tab(main, 0, AllContactsFragment.class);
        assertEquals(0, pager.getCurrentItem());
        assertSame(contacts.getActionCustomView(), bar.getCustomView());
        CallLogFragment calls = Screens.tab(main, 1, CallLogFragment.class);
        assertEquals(1, pager.getCurrentItem());
        assertSame(calls.getActionCustomView(), bar.getCustomView());
        // Opening the call-log tab clears the badge by making it INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        Screens.tab(main, 2, DialpadFragment.class);
        // The dial pad page shows no custom bar at all, so the DISPLAY_SHOW_CUSTOM bit is cleared.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);
        Screens.tab(main, 3, SettingsNestedFragment.class);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(main.getString(R.string.pref_my_info_title),
                ((TextView) bar.getCustomView().findViewById(R.id.title)).getText().toString());

        // Back leaves the app; the next start opens My info again.
        main.onBackPressed();
        app.run();
        // A new activity instance still opens on page 3, so the last page is remembered across
        // activities and not only within one.
        LinphoneMainActivity next = (LinphoneMainActivity) app.start(null);
        assertNotSame(main, next);
        assertEquals(3, ((ViewPager) next.findViewById(R.id.view_pager)).getCurrentItem());
        // A swipe to another page selects its tab and its action bar too.
        ((ViewPager) next.findViewById(R.id.view_pager)).setCurrentItem(0);
        // Lets the pager's page-change callback run, so the tab selection and the action bar
        // follow the swipe.
        idle();
        assertEquals(0, ((TabLayout) next.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertSame(Screens.fragment(next, AllContactsFragment.class).getActionCustomView(),
                next.getSupportActionBar().getCustomView());
    }

    @Test
    public void resumeStoresTheServerFeaturesAndOffersTheNewerVersion() throws Exception {
        // This install is older than the version the PBX names (1.0.0).
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9.0";
        // The version name is lowered before login, so the resume's update check finds the
        // server's version newer and shows the update dialog.
        LinphoneMainActivity main = app.logIn();

        // The login's resume has already written the server's features, feature codes, dial-out
        // prefix and company details into these preferences.
        SharedPreferences sp = AppFixture.prefs();
        assertTrue(sp.getString("pbx_server_support_feature", "").contains("CALL_LOG_SYNC"));
        assertFalse(sp.getBoolean("PREF_KEY_SUPPORT_VIDEO_DIAL_PAD", true));
        assertEquals("1999/", sp.getString("PREF_KEY_INTERCOM_EXTENSIONS", ""));
        assertEquals("#9", new JSONObject(sp.getString("PREF_KEY_FEATURE_CODES", "{}")).getString("opendoor"));
        assertEquals("9", sp.getString("dialout_prefix_number", ""));
        assertEquals("Example Co", sp.getString("company_name", ""));
        assertEquals("0212345678", sp.getString("company_number", ""));

        // The positive button of the update dialog starts a VIEW intent, and its query names the
        // app's own package.
        Screens.press(AppFixture.dialogWith(main.getString(R.string.app_update_dialog_message)), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("id=com.acer.abuc", store.getData().getQuery());

        // A resume while the core has no default account (as while an account refresh rebuilds it).
        LinphoneManager.getLc().setDefaultProxyConfig(null);
        // Even with no default proxy config, the resume must still bring up the main activity and
        // not fail.
        assertTrue(app.start(null) instanceof LinphoneMainActivity);
    }

    /**
     * Sets the shadow's active network, then sends CONNECTIVITY_ACTION only to this package, with
     * EXTRA_NO_CONNECTIVITY set to true only when active is null. app.run() then lets the core's
     * reachability change and re-registration finish.
     */
    private void network(LinphoneMainActivity main, NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(context.getPackageName())
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, active == null));
        app.run();
    }

    @Test
    public void bannersAndCallButtonsFollowTheNetworkAndTheRegistration() {
        LinphoneMainActivity main = app.logIn();
        View banner = main.findViewById(R.id.network_notify_layout);
        View call = Screens.tab(main, 2, DialpadFragment.class).getView().findViewById(R.id.callButton);
        LinphoneCore lc = LinphoneManager.getLc();
        // The current active network is saved here, so that it can be restored after the outage
        // below.
        NetworkInfo wifi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(call.isEnabled());

        // With no network, the banner shows the network error, the core is set unreachable and the
        // dial pad's call button is disabled.
        network(main, null);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(R.string.network_error_notify), Screens.text(main, R.id.network_notify_textview));
        assertFalse(lc.isNetworkReachable());
        assertFalse(call.isEnabled());

        // Restoring the saved network hides the banner and makes the core reachable again; the
        // account registers again, so calls are enabled.
        network(main, wifi);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(lc.isNetworkReachable());
        assertEquals(RegistrationState.RegistrationOk, lc.getDefaultProxyConfig().getState());
        assertTrue(call.isEnabled());

        // The PBX no longer takes the account: the registration fails.
        lc.clearAuthInfos();
        // With the auth infos cleared, the refreshed registration fails, and the same banner
        // switches to the registration error text.
        lc.refreshRegisters();
        app.run();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(R.string.register_error_notify), Screens.text(main, R.id.network_notify_textview));
    }

    /**
     * Writes Settings.Global "zen_mode" and notifies observers of that Uri; idle() runs the
     * observer callbacks that refresh the banner. The value 0 means system DND is off.
     */
    private void zenMode(int mode) {
        ContentResolver resolver = context.getContentResolver();
        Settings.Global.putInt(resolver, "zen_mode", mode);
        resolver.notifyChange(Settings.Global.getUriFor("zen_mode"), null);
        idle();
    }

    @Test
    public void doNotDisturbBannerShowsTheServerTheAppAndTheSystemState() throws Exception {
        LinphoneMainActivity main = app.logIn();
        View banner = main.findViewById(R.id.dnd_notify_layout);
        assertEquals(View.GONE, banner.getVisibility());

        // This PBX keeps the DND settings itself: turned on there, the next resume shows it.
        AppFixture.pbx("PUT", "/mobile/dnd-state", AppFixture.prefs().getString("access_token", ""), "{\"dnd_state\":true,\"dnd_mobile\":true,"
                + "\"dnd_desktop\":false,\"dnd_phone\":false,\"dnd_allDay_state\":true,\"dnd_allDay\":[0,1,2,3,4,5,6],"
                + "\"dnd_schedule_state\":false,\"dnd_schedule\":[],\"dnd_timeZone\":\"+08:00\"}");
        app.start(null);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // An older PBX without server DND: the app's own switch, then the system's DND.
        AppFixture.prefs().edit().putString("pbx_server_support_feature", "[\"VOICEMAIL\"]").putBoolean("donot_disturb", true).commit();
        // System DND stays off here; the change notification only triggers a refresh, and the
        // app's own switch alone yields the app text.
        zenMode(0);
        assertEquals(main.getString(R.string.app_disturb_notify), Screens.text(main, R.id.dnd_notify_textview));
        AppFixture.prefs().edit().putBoolean("donot_disturb", false).commit();
        // With the app switch off and system DND on, the banner shows the system text.
        zenMode(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(main.getString(R.string.sys_disturb_notify), Screens.text(main, R.id.dnd_notify_textview));
        // With both off, the banner is hidden.
        zenMode(0);
        assertEquals(View.GONE, banner.getVisibility());

        // A PBX with a mobile DND schedule that covers now.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        // The schedule runs from one hour before now to one hour after, in the HH:mm form the
        // preferences store, so the current time falls inside it.
        String start = hm.format(new Date(System.currentTimeMillis() - 3_600_000));
        String end = hm.format(new Date(System.currentTimeMillis() + 3_600_000));
        AppFixture.prefs().edit().putString("pbx_server_support_feature", "[\"MOBILE_DND\"]").putBoolean("do_not_disturb_schedule", true)
                .putString("do_not_disturb_start_time", start).putString("do_not_disturb_end_time", end).commit();
        zenMode(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(Screens.text(main, R.id.dnd_notify_textview).startsWith("Do not disturb from "));
    }

    @Test
    public void analyticsEventsAndCrashKeysAreRecorded() {
        // A package is registered under the Play services name before login. The analytics and
        // crash-key lines are then read back from the log tags.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        app.logIn();

        boolean loginEvent = false, loginResult = false;
        // Each flag turns true once any single "event login: " line carries the domain or the
        // success field.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            loginEvent |= item.msg.startsWith("event login: ") && item.msg.contains("domain=");
            loginResult |= item.msg.startsWith("event login: ") && item.msg.contains("success=true");
        }
        assertTrue(loginEvent);
        assertTrue(loginResult);
        List<ShadowLog.LogItem> keys = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        // Only the last crash-key line is checked; it has to carry both the user id and the memory
        // fields.
        String last = keys.get(keys.size() - 1).msg;
        assertTrue(last, last.contains("user id=201@127.0.0.1"));
        assertTrue(last, last.contains("availMem=") && last.contains("isLowRamDevice="));
    }

    @Test
    public void permissionsAreAskedAndObscuredTouchesDropped() throws Exception {
        LinphoneMainActivity main = app.logIn();

        // Notifications: after the activation notice, the channel and the way to the settings.
        Screens.press(AppFixture.dialogWith(main.getString(R.string.activate_successfully)), DialogInterface.BUTTON_POSITIVE);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("abUCForegroundChannelID"));
        Screens.press(AppFixture.dialogWith(main.getString(R.string.allow_notification_permission)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ALL_APPS_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        // Bluetooth turned on with a headset: the next start asks for it, and takes the headset up once granted.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // Back finishes this activity, so the start below is a new one that makes a fresh
        // permission request.
        main.onBackPressed();
        app.run();
        main = (LinphoneMainActivity) app.start(null);
        ShadowActivity.PermissionsRequest bluetooth = shadowOf(main).getLastRequestedPermission();
        // The test passes the same request code back to onRequestPermissionsResult below.
        assertEquals(6001, bluetooth.requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, bluetooth.requestedPermissions[0]);
        // The headset only counts as available after the grant is reported back through the result
        // callback.
        assertFalse(BluetoothManager.getInstance().isBluetoothHeadsetAvailable());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        main.onRequestPermissionsResult(6001, bluetooth.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(BluetoothManager.getInstance().isBluetoothHeadsetAvailable());

        // Contacts and phone state taken back: asked again when the screen comes back.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        // Denying both permissions and starting again makes the resume ask again, with
        // READ_CONTACTS first, and show exactly one phone-permission dialog.
        app.start(null);
        ShadowActivity.PermissionsRequest contacts = shadowOf(main).getLastRequestedPermission();
        assertEquals(5001, contacts.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, contacts.requestedPermissions[0]);
        assertEquals(1, AppFixture.dialogsWith(main.getString(R.string.permission_denied_phone_dialog_message)).size());

        // A touch while another app's window covers the screen does not reach the tabs.
        View myInfo = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).view;
        int[] at = new int[2];
        myInfo.getLocationInWindow(at);
        // Touch point at the centre of the My info tab: its top-left in window coordinates plus
        // half its width and height.
        float x = at[0] + myInfo.getWidth() / 2f, y = at[1] + myInfo.getHeight() / 2f;
        int toasts = ShadowToast.shownToastCount();
        tap(main, x, y, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        // The flagged tap shows two toasts and does not select the tab; the same tap without the
        // flag does select it.
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(myInfo.isSelected());
        tap(main, x, y, 0);
        assertTrue(myInfo.isSelected());
    }

    /**
     * Sends a DOWN and then an UP event at the same point and time, with one finger pointer from
     * the touchscreen, through the activity's dispatchTouchEvent, so the activity's own touch
     * filtering sees the flags before any view does.
     */
    private static void tap(Activity screen, float x, float y, int flags) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
            p.toolType = MotionEvent.TOOL_TYPE_FINGER;
            MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
            c.x = x;
            c.y = y;
            MotionEvent ev = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[]{p},
                    new MotionEvent.PointerCoords[]{c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, flags);
            screen.dispatchTouchEvent(ev);
        }
        idle();
    }

    @Test
    public void anUnansweredCallRemindsOnceEachTime() {
        LinphoneMainActivity main = app.logIn();
        String reminder = main.getString(R.string.text_outgoingcall_no_answer, "Bob Lin");
        // Runs twice, each time dialling 202 and having the remote side decline.
        for (int call = 1; call <= 2; call++) {
            Screens.tab(main, 2, DialpadFragment.class);
            Screens.dial(main, "202");
            app.run();
            LinphoneCore lc = LinphoneManager.getLc();
            lc.simulateRemoteDecline(lc.getCalls()[0]);
            // After the decline, control comes back to the main activity.
            assertSame(main, app.run());
            // The count equals the loop index, so each declined call adds exactly one reminder
            // dialog, naming the callee.
            assertEquals(call, AppFixture.dialogsWith(reminder).size());
            AppFixture.dialogWith(reminder).dismiss();
        }
    }
}
