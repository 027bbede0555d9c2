/*
 * Drives the settings screens through the test fixture and checks that what the user picks reaches
 * the core. Picking a codec entry leaves only G729 enabled and updates the preference summary.
 * Moving the two seek bars sets the playback and microphone gains, and the microphone gain is also
 * stored in the preferences. Each test logs in first, because the settings are opened from the
 * main screen that the login returns.
 */
package org.linphone.newstyle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The codec choice and the speaker and microphone gains reach the core. */
@RunWith(RobolectricTestRunner.class)
public class AudioSettingsTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void codecChoiceSwitchesThePayloadTypes() throws Exception {
        Activity main = app.logIn();
        SettingsNestedFragment info = app.openSettings(main);
        Screens.tap(info, R.string.pref_codec_config);
        // Position 1 in the codec list is the entry that the asserts below tie to G729 alone, with
        // PCMA and PCMU switched off.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        LinphoneCore lc = LinphoneManager.getLc();
        assertTrue(lc.isPayloadTypeEnabled(lc.findPayloadType("G729")));
        assertFalse(lc.isPayloadTypeEnabled(lc.findPayloadType("PCMA")));
        assertFalse(lc.isPayloadTypeEnabled(lc.findPayloadType("PCMU")));
        assertEquals(main.getString(R.string.pref_codec_config_g729),
                info.findPreference(info.getString(R.string.pref_codec_config)).getSummary());
    }

    @Test
    public void gainsReachTheCoreAndTheMicrophoneGainIsKept() throws Exception {
        Activity main = app.logIn();
        Screens.tap(app.openSettings(main), R.string.pref_volume_settings_key);
        Activity voice = app.run();
        ((SeekBar) voice.findViewById(R.id.speaker_seekbar)).setProgress(15);
        ((SeekBar) voice.findViewById(R.id.mic_seekbar)).setProgress(3);

        // A zero delta asks for exact floats; both pairs fit gain = progress − 10, so 15 gives 5
        // and 3 gives −7.
        assertEquals(5f, LinphoneManager.getLc().getPlaybackGain(), 0f);
        assertEquals(-7f, LinphoneManager.getLc().getMicrophoneGain(), 0f);
        assertEquals(-7, AppFixture.prefs().getInt("PREF_KEY_SETTING_MIC_GAIN_VALUE", 0));
    }
}
