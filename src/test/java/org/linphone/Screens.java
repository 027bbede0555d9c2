package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Steps of the settings, DND, certificate and push tests: log-in, the tabs' fragments, taps. */
public final class Screens {
    private Screens() {
    }

    /** Agrees to the legal terms and logs in as extension 201; returns the main screen. */
    public static Activity logIn(AppFixture app) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        LinphonePreferences.instance().setContext(RuntimeEnvironment.getApplication()); // TEMP until start/accounts set it
        Activity legal = app.start(null);
        legal.findViewById(R.id.legal_terms_agree).performClick();
        Activity login = app.run();
        ((EditText) login.findViewById(R.id.phone_number_input)).setText("127.0.0.1");
        ((EditText) login.findViewById(R.id.extension_input)).setText("201");
        ((EditText) login.findViewById(R.id.password_input)).setText("100201");
        login.findViewById(R.id.login_btn).performClick();
        Activity screen = app.run();
        for (int i = 0; i < 5 && screen == login; i++) screen = app.run();
        return screen;
    }

    /** Selects the main screen's tab (0 contacts, 1 call log, 2 dialpad, 3 my info) and returns its page. */
    public static <T extends Fragment> T tab(Activity main, int index, Class<T> type) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(main, type);
    }

    /** The fragment of that class among the screen's (the main screen's tabs, a settings page). */
    public static <T extends Fragment> T fragment(Activity screen, Class<T> type) {
        for (Fragment f : screen.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + screen);
    }

    /** Taps the preference with that key, as a touch on its row does (a switch toggles). */
    public static Preference tap(PreferenceFragment page, int keyRes) {
        Preference pref = page.findPreference(page.getString(keyRes));
        pref.performClick(page.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }

    /** Runs the main looper while background threads work, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
