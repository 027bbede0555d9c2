package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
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
}
