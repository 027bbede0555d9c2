/*
 * Opens the account page of the settings after login and checks its summaries and switches against
 * the stored preferences and the running service. Play services is installed first, so that the
 * app's availability check succeeds. Foreground mode must start the service in the foreground and
 * schedule a keep-alive alarm. The last part changes the PBX feature list and builds a new page
 * from it, so that the page offers the app's own do-not-disturb switch.
 */
package org.linphone.newstyle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.KeepAliveReceiver;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.R;
import org.linphone.Screens;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "My info" tab: the company and extension, and the app-level switches. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void myInfoShowsTheAccountAndAppliesItsSwitches() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // An installed package named like Play services is what the availability check looks for.
        shadowOf(ctx.getPackageManager()).installPackage(gms);
        Activity main = app.logIn();
        SharedPreferences sp = AppFixture.prefs();
        SettingsNestedFragment info = app.openSettings(main);

        // The company, main number and extension come from the account the fixture logs in with.
        assertEquals("Example Co", info.findPreference(info.getString(R.string.pref_company_key)).getSummary());
        assertEquals("0212345678", info.findPreference(info.getString(R.string.pref_main_number_key)).getSummary());
        assertEquals("201", info.findPreference(info.getString(R.string.pref_ext_number_key)).getSummary());

        // Foreground mode keeps the service in the foreground with a keep-alive alarm.
        Screens.tap(info, R.string.pref_foreground_mode_key);
        app.run();
        assertTrue(sp.getBoolean("PREF_KEY_SETTING_FOREGROUND_MODE", false));
        assertTrue(LinphoneService.instance().isForeground());
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The next alarm's PendingIntent is unwrapped to the intent it carries, which must target
        // KeepAliveReceiver.
        assertEquals(KeepAliveReceiver.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());

        Screens.tap(info, R.string.pref_message_reminder_key);
        // These switches start on, so one tap stores false.
        assertFalse(sp.getBoolean("pref_message_reminder", true));
        Screens.tap(info, R.string.pref_setting_rings_mode_key);
        assertFalse(sp.getBoolean("PREF_KEY_USE_APP_RINGS", true));
        Screens.tap(info, R.string.pref_compact_call_mode_key);
        // Compact call mode needs the draw-over-apps permission, so the tap opens the system
        // screen that grants it.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main.getApplication()).getNextStartedActivity().getAction());

        // With a PBX that offers no DND, the page has the app's own switch: it unregisters.
        sp.edit().putString("pbx_server_support_feature", "[]").commit();
        // A new instance reads the changed feature list; the page already open was built before
        // the change.
        SettingsNestedFragment page = SettingsNestedFragment.newInstance(SettingsNestedFragment.PREF_ACCOUNT);
        // commitNow attaches the fragment at once, so its preferences exist for the tap that
        // follows.
        main.getFragmentManager().beginTransaction().add(page, "no-dnd").commitNow();
        Screens.tap(page, R.string.pref_disturb_mode_key);
        assertTrue(sp.getBoolean("donot_disturb", false));
        // Turning on the app's own switch stops the default account from registering.
        assertFalse(LinphoneManager.getLc().getDefaultProxyConfig().registerEnabled());
    }
}
