package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Log-out from the settings, and the forced one when the PBX has the account on another device. */
@RunWith(RobolectricTestRunner.class)
public class LogOutTest {
    @Rule
    public final AppFixture app = new AppFixture();

    private static boolean pbxHasDeviceOf201() throws Exception {
        String state = Files.readString(Path.of("target", "pbx-test", "state.json"));
        return new JSONObject(state).getJSONObject("devices").has("201");
    }

    private static void pbx(String method, String path, String token, String body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + AppFixture.PBX_PORT + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", token);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void logOutFromSettingsDropsThePushTokenAndClearsTheAccount() throws Exception {
        Activity main = app.logIn();
        assertTrue(pbxHasDeviceOf201());

        Preference logOut = app.openSettings(main).findPreference(main.getString(R.string.pref_log_out_key));
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity screen = app.runUntil(LegalTermsActivity.class);

        assertFalse(pbxHasDeviceOf201());
        assertEquals(0, LinphonePreferences.instance().getAccountCount());
        SharedPreferences prefs = main.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        assertEquals("", prefs.getString("access_token", ""));
        assertEquals("201", prefs.getString("extension", ""));
        screen.findViewById(R.id.legal_terms_agree).performClick();
        assertEquals(LoginActivity.class, app.run().getClass());
    }

    @Test
    public void deviceCheckAnswering403ForcesTheLogOut() throws Exception {
        Activity main = app.logIn();
        // The PBX moves the account to another device.
        String token = main.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE).getString("access_token", "");
        pbx("DELETE", "/mobile/device-info", token, "{\"pn_tok\":\"other\"}");
        pbx("POST", "/mobile/restricted-device-info", token, "{\"uuid\":\"other-device\"}");

        app.start(null);
        assertTrue(AppFixture.dialogShown(R.string.account_login_another));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LegalTermsActivity.class, app.runUntil(LegalTermsActivity.class).getClass());

        assertEquals(0, LinphonePreferences.instance().getAccountCount());
        assertFalse(pbxHasDeviceOf201());
    }
}
