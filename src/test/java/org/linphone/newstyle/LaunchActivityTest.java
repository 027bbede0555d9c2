package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start chain: LaunchActivity waits for LinphoneService, then the main screen routes. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void freshInstallStartsTheCoreAndAsksForTheLegalTerms() {
        Activity screen = app.start(null);

        assertEquals(LegalTermsActivity.class, screen.getClass());
        assertTrue(LinphoneService.isReady());
        assertNotNull(LinphoneManager.getLc());
        // Without Play services the app keeps its service in the foreground.
        assertTrue(LinphoneService.instance().isForeground());
    }

    @Test
    public void defaultSettingsThatNeedTheCoreWaitForIt() {
        // Run before the core exists, the settings service leaves the core's codecs to a later start.
        Robolectric.setupService(DefaultSettingService.class).onHandleIntent(new Intent());
        assertFalse(AppFixture.prefs().getBoolean("PREF_KEY_SETTING_DEFAULT_H264", false));

        app.start(null);
        assertTrue(AppFixture.prefs().getBoolean("PREF_KEY_SETTING_DEFAULT_H264", false));
        assertTrue(LinphonePreferences.instance().isSetDefaultSettings());
    }
}
