/*
 * Tests the About settings page: each tap on a preference is followed by app.run() to reach the
 * screen it opens, and views inside those screens are found by type with the recursive find
 * helper. The debug steps type a wrong password and then the accepted one through
 * enterDebugPassword, and check that the hidden SIP settings entry shows only while debug is on.
 * The password steps check that a wrong current password is refused, and that the right one
 * changes the PBX state and the stored encrypted password before the user is logged out.
 */
package org.linphone.newstyle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AccountPreferencesFragment;
import org.linphone.AppFixture;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.SettingsFragment;
import org.linphone.newstyle.LegalTermsActivity;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** About: version, licence, credits, help and the password change; the debug password opens the hidden SIP settings. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Shared by both tests; it logs in, opens settings and runs the app until the next screen.
     */
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void aboutShowsItsPagesAndOnlyTheDebugPasswordOpensTheHiddenSettings() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Activity main = app.logIn();
        Screens.tap(app.openSettings(main), R.string.pref_about_key);
        SettingsNestedFragment about = Screens.fragment(app.run(), SettingsNestedFragment.class);

        Screens.tap(about, R.string.pref_enduser_license_key);
        Activity eula = app.run();
        WebView page = find(eula.findViewById(R.id.frame), WebView.class);
        // The licence page is loaded as data with a base URL, so the check looks for markup in
        // that data.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<"));
        eula.finish();
        Screens.tap(about, R.string.pref_credits_key);
        Activity credits = app.run();
        assertEquals(ctx.getString(R.string.credits_text), find(credits.findViewById(R.id.frame), TextView.class).getText().toString());
        credits.finish();
        app.run();

        // The help page loads the online help and closes with its own button.
        Screens.tap(about, R.string.pref_help_key);
        Activity help = app.run();
        // The help page loads a URL that begins with the help address, and the first Button found
        // in its frame closes it.
        assertTrue(shadowOf(find(help.findViewById(R.id.frame), WebView.class)).getLastLoadedUrl().startsWith(Utility.HELP_PAGE_URL));
        find(help.findViewById(R.id.frame), android.widget.Button.class).performClick();
        assertTrue(help.isFinishing());
        app.run();

        // A wrong password leaves the hidden settings entry absent; the accepted one adds it and
        // turns debug on.
        enterDebugPassword(about, "guess");
        assertNull(about.findPreference(about.getString(R.string.pref_linphone_settings_key)));
        enterDebugPassword(about, "abuc");
        assertNotNull(about.findPreference(about.getString(R.string.pref_linphone_settings_key)));
        assertTrue(LinphonePreferences.instance().getDebug());
        // The Debug checkbox shows checked while debug is on; tapping it turns debug off.
        CheckBoxPreference debug = (CheckBoxPreference) about.findPreference(about.getString(R.string.pref_debug_key));
        assertTrue(debug.isChecked());
        // Turning debug off removes the hidden entry again, and entering the password once more
        // checks the box again.
        Screens.tap(about, R.string.pref_debug_key);
        assertFalse(LinphonePreferences.instance().getDebug());
        assertNull(about.findPreference(about.getString(R.string.pref_linphone_settings_key)));
        enterDebugPassword(about, "abuc");
        assertTrue(debug.isChecked());

        Screens.tap(about, R.string.pref_linphone_settings_key);
        Activity sip = app.run();
        SettingsFragment core = Screens.fragment(sip, SettingsFragment.class);
        ((EditTextPreference) core.findPreference("voice_mail_uri")).setText("*97");
        assertEquals("*97", LinphonePreferences.instance().getVoiceMailUri());
        Preference account = core.getPreferenceScreen().getPreference(0);
        assertTrue(account.getTitle().toString().startsWith("201@127.0.0.1"));
        account.performClick(core.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        AccountPreferencesFragment accountPage = Screens.fragment(sip, AccountPreferencesFragment.class);
        assertEquals("201", accountPage.getPreferenceScreen().getPreference(0).getSummary());
    }

    @Test
    public void changePasswordNeedsTheCurrentOneAndThenLogsOut() throws Exception {
        Activity main = app.logIn();
        Screens.tap(app.openSettings(main), R.string.pref_about_key);
        SettingsNestedFragment about = Screens.fragment(app.run(), SettingsNestedFragment.class);
        Screens.tap(about, R.string.pref_change_password_key);
        Activity screen = app.run();

        changePassword(screen, "wrong", "new201");
        // A wrong current password shows an error dialog and changes nothing.
        assertTrue(AppFixture.dialogShown(R.string.wrong_password));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        changePassword(screen, "alice201", "new201");
        // The new password must reach both the PBX state and the local preference, where it is
        // stored encrypted.
        assertEquals("new201", AppFixture.pbxState().getJSONObject("password").getString("201"));
        assertEquals("new201", Utility.decryptAES(AppFixture.prefs().getString(Utility.PREF_KEY_PWD, "")));
        Screens.press(AppFixture.dialogWith(screen.getString(R.string.change_password_success)), DialogInterface.BUTTON_POSITIVE);
        // Confirming success logs the user out: the app ends at the legal terms screen with no
        // accounts left.
        assertEquals(LegalTermsActivity.class, app.runUntil(LegalTermsActivity.class).getClass());
        assertEquals(0, LinphonePreferences.instance().getAccountCount());
    }

    private void changePassword(Activity screen, String current, String chosen) {
        ((EditText) screen.findViewById(R.id.current_pw)).setText(current);
        ((EditText) screen.findViewById(R.id.new_pw)).setText(chosen);
        ((EditText) screen.findViewById(R.id.confirm_new_pw)).setText(chosen);
        // All three fields are filled before the button is clicked, and the new password is typed
        // twice, as new and as confirmation.
        screen.findViewById(R.id.change_password_btn).performClick();
        app.run();
    }

    /** Six quick taps on the version, then the password dialog's OK. */
    private static void enterDebugPassword(SettingsNestedFragment about, String password) {
        // Two seconds pass first, so these six taps make a run of their own, apart from any
        // earlier taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int i = 0; i < 6; i++) Screens.tap(about, R.string.pref_current_version_key);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(password);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked before its children, and the first match in
        // child order is returned, or null when nothing in the tree matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
