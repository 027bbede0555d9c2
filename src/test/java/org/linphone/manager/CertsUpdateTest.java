package org.linphone.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.manager.UCCertsManager.FileHandler;
import org.linphone.newstyle.settings.SettingsNestedFragment;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SIP TLS certificate bundle follows the cert_version that /mobile/required-info names. */
@RunWith(RobolectricTestRunner.class)
public class CertsUpdateTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void newerBundleIsUnpackedForTheCoreAndAFailedDownloadOffersRetry() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences sp = AppFixture.prefs();
        Activity main = app.logIn();

        Screens.waitFor(() -> sp.getLong(Utility.PREF_KEY_CERTIFICATION_VERSION, -1) == 1);
        assertTrue(FileHandler.Companion.isAllCertsExists(ctx));
        assertFalse(FileHandler.ZIPPED_FILE.getFile(ctx).exists());
        String key = Utility.getTlsKeyDataFilePath(ctx);
        assertEquals(FileHandler.ABUC_KEY.getFile(ctx).getPath(), key);
        assertTrue(Files.readString(FileHandler.ABUC_KEY.getFile(ctx).toPath()).startsWith("-----BEGIN PRIVATE KEY-----"));

        // The stored bundle is older than the server's, and the download cannot be written.
        sp.edit().putLong(Utility.PREF_KEY_CERTIFICATION_VERSION, 0).commit();
        FileHandler.ZIPPED_FILE.getFile(ctx).mkdir();
        SettingsNestedFragment info = app.openSettings(main);
        Screens.tap(info, R.string.pref_about_key);
        app.run().finish();
        app.run();
        // The dialog offers the retry (the registration that follows with the old bundle closes it).
        Dialog retry = AppFixture.dialogWith(ctx.getString(R.string.disturb_upload_fail_message_body));
        assertEquals(0, sp.getLong(Utility.PREF_KEY_CERTIFICATION_VERSION, -1));

        FileHandler.ZIPPED_FILE.getFile(ctx).delete();
        Screens.press(retry, DialogInterface.BUTTON_POSITIVE);
        app.run();
        assertEquals(1, sp.getLong(Utility.PREF_KEY_CERTIFICATION_VERSION, -1));
    }

    @Test
    public void aTlsAccountPresentsTheBundlesKeyAndAMissingKeyIsDownloadedAgain() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        app.logIn();
        Screens.waitFor(() -> AppFixture.prefs().getLong(Utility.PREF_KEY_CERTIFICATION_VERSION, -1) == 1);
        LinphoneProxyConfig account = LinphoneManager.getLc().getDefaultProxyConfig();
        LinphonePreferences.instance().setAccountTransport(0, "tls");
        app.run();
        assertEquals(RegistrationState.RegistrationOk, account.getState());

        // Without the key the TLS registration fails, and the app fetches the bundle again.
        FileHandler.ABUC_KEY.delete(ctx);
        LinphoneManager.getLc().refreshRegisters();
        app.run();
        assertTrue(FileHandler.ABUC_KEY.getFile(ctx).exists());
        assertEquals(RegistrationState.RegistrationOk, account.getState());
    }
}
