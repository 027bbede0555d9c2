package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.Preference;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.function.BiConsumer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.Screens;
import org.robolectric.RobolectricTestRunner;

import pbx.PbxServer;

/** Log-out from the settings, and the forced one when the PBX has the account on another device. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
    @Rule
    public final AppFixture app = new AppFixture();

    private static boolean pbxHasDeviceOf201() throws Exception {
        return AppFixture.pbxState().getJSONObject("devices").has("201");
    }

    @Test
    public void logOutFromSettingsDropsThePushTokenAndClearsTheAccount() throws Exception {
        Activity main = app.logIn();
        assertTrue(pbxHasDeviceOf201());

        Preference logOut = app.openSettings(main).findPreference(main.getString(R.string.pref_log_out_key));
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        Activity screen = app.runUntil(LegalTermsActivity.class);

        assertFalse(pbxHasDeviceOf201());
        assertEquals(0, LinphonePreferences.instance().getAccountCount());
        assertEquals("", AppFixture.prefs().getString("access_token", ""));
        assertEquals("201", AppFixture.prefs().getString("extension", ""));
        screen.findViewById(R.id.legal_terms_agree).performClick();
        assertEquals(LoginActivity.class, app.run().getClass());
    }

    @Test
    public void deviceCheckAnswering403ForcesTheLogOut() throws Exception {
        app.logIn();
        // The PBX moves the account to another device, which registers with its own push token.
        String token = AppFixture.prefs().getString("access_token", "");
        AppFixture.pbx("DELETE", "/mobile/device-info", token, "{\"pn_tok\":\"" + FirebaseInstanceId.getInstance().getToken() + "\"}");
        AppFixture.pbx("POST", "/mobile/restricted-device-info", token, "{\"uuid\":\"other-device\"}");
        ((BiConsumer<String, String>) System.getProperties().get(PbxServer.REGISTRAR)).accept("201", "pn-prid=other");

        app.start(null);
        assertTrue(AppFixture.dialogShown(R.string.account_login_another));
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LegalTermsActivity.class, app.runUntil(LegalTermsActivity.class).getClass());

        assertEquals(0, LinphonePreferences.instance().getAccountCount());
        // The app's own push token does not free the other device's record.
        assertEquals("other-device", AppFixture.pbxState().getJSONObject("devices").getJSONObject("201").getString("uuid"));
        AppFixture.pbx("DELETE", "/mobile/device-info", token, "{\"pn_tok\":\"other\"}");
        assertFalse(pbxHasDeviceOf201());
    }
}
