package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.preference.Preference;
import android.widget.EditText;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log-in: with the server address and an activation code, from a QR code, from a link. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final AppFixture app = new AppFixture();

    private static void assertRegisteredAs201() {
        LinphoneProxyConfig account = LinphoneManager.getLc().getDefaultProxyConfig();
        assertEquals("201", account.getAddress().getUserName());
        assertEquals(RegistrationState.RegistrationOk, account.getState());
        assertEquals(1, LinphonePreferences.instance().getAccountCount());
    }

    @Test
    public void activationCodeRegistersTheAccountAndOpensTheMainScreen() {
        app.logIn();

        assertRegisteredAs201();
        assertTrue(AppFixture.dialogShown(R.string.activate_successfully));
    }

    @Test
    public void emptyFieldKeepsTheButtonDisabledAndAWrongCodeFailsValidation() {
        Activity login = app.agreeToLegalTerms(null);
        ((EditText) login.findViewById(R.id.phone_number_input)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.extension_input)).setText("201");
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());

        ((EditText) login.findViewById(R.id.password_input)).setText("999999");
        login.findViewById(R.id.login_btn).performClick();

        assertEquals(LoginActivity.class, app.run().getClass());
        assertTrue(AppFixture.dialogShown(R.string.applink_activate_dialog_validation_fail_msg));
        assertEquals(0, LinphonePreferences.instance().getAccountCount());
    }

    @Test
    public void qrCodeHandsTheServerAndCodeToLogIn() throws Exception {
        LoginActivity login = (LoginActivity) app.agreeToLegalTerms(null);
        login.findViewById(R.id.qrcode_btn).performClick();
        QRCodeActivity qr = (QRCodeActivity) app.run();
        // The payload: 8 characters that complete the scanner's key, then {ip, code} encrypted under it.
        Field prefix = QRCodeActivity.class.getDeclaredField("FIRST_KEY_PREFIX");
        prefix.setAccessible(true);
        String salt = "5e1f2a3b";
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((prefix.get(qr) + salt).getBytes(StandardCharsets.UTF_8), "AES"));
        String payload = salt + Base64.getEncoder().encodeToString(
                aes.doFinal("{\"ip\":\"127.0.0.1\",\"code\":\"100201\"}".getBytes(StandardCharsets.UTF_8)));
        Field scanned = QRCodeActivity.class.getDeclaredField("mBarcodeCallback");
        scanned.setAccessible(true);
        ((BarcodeCallback) scanned.get(qr)).barcodeResult(
                new BarcodeResult(new Result(payload, null, null, BarcodeFormat.QR_CODE), null));
        for (int i = 0; i < 100 && !qr.isFinishing(); i++) Thread.sleep(100);
        app.runUntil(LinphoneMainActivity.class);

        assertRegisteredAs201();
        // The code's configuration makes it a trial.
        assertTrue(AppFixture.prefs().getBoolean("pref_trial_version", false));
    }

    @Test
    public void trialLinkLogsInAndAboutShowsTrial() throws Exception {
        // The name of the link's code parameter comes from the app's own code.
        Method codeParameter = LoginActivity.class.getDeclaredMethod("getPwdDecryptKey");
        codeParameter.setAccessible(true);
        String link = new Uri.Builder().scheme("https").authority("uc.app.link").path("activate")
                .appendQueryParameter("$domain", "127.0.0.1").appendQueryParameter("$user", "201")
                .appendQueryParameter((String) codeParameter.invoke(Robolectric.buildActivity(LoginActivity.class).get()), "100201")
                .appendQueryParameter("$mode", "trial").build().toString();

        app.agreeToLegalTerms(link);
        Activity main = app.runUntil(LinphoneMainActivity.class);
        assertRegisteredAs201();

        Preference about = app.openSettings(main).findPreference(main.getString(R.string.pref_about_key));
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        Activity aboutScreen = app.run();
        CharSequence version = app.openSettings(aboutScreen)
                .findPreference(main.getString(R.string.pref_current_version_key)).getSummary();
        assertTrue(version.toString().endsWith(" (trial)"));
    }
}
