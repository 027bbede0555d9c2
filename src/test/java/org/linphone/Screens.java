package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.google.android.material.tabs.TabLayout;

import java.util.function.BooleanSupplier;

/** Steps of the settings, DND, certificate and push tests: the tabs' fragments, taps, waits. */
public final class Screens {
    private Screens() {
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
        return tap(page.getPreferenceScreen(), page.getString(keyRes));
    }

    /** The same on a settings screen of its own. */
    public static Preference tap(PreferenceActivity screen, int keyRes) {
        return tap(screen.getPreferenceScreen(), screen.getString(keyRes));
    }

    private static Preference tap(PreferenceScreen screen, String key) {
        Preference pref = screen.findPreference(key);
        pref.performClick(screen);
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
