package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.linphone.newstyle.dial.DialpadFragment;
import org.robolectric.shadows.ShadowDialog;

/** The tests' steps on the screens: the tabs' fragments, taps on rows, keys and dialogs, texts shown, waits. */
public final class Screens {
    private static final int[] DIGIT_KEYS = {R.id.digitZero, R.id.digitOne, R.id.digitTwo, R.id.digitThree,
            R.id.digitFour, R.id.digitFive, R.id.digitSix, R.id.digitSeven, R.id.digitEight, R.id.digitNine};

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

    /** Taps the keys of these digits on the main screen's dialpad. */
    public static void typeOnDialpad(Activity main, String digits) {
        View pad = fragment(main, DialpadFragment.class).getView();
        for (char digit : digits.toCharArray()) pad.findViewById(DIGIT_KEYS[digit - '0']).performClick();
    }

    /** Types number on the main screen's dialpad and presses call (in transfer mode: transfer). */
    public static void dial(Activity main, String number) {
        typeOnDialpad(main, number);
        fragment(main, DialpadFragment.class).getView().findViewById(R.id.callButton).performClick();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    public static void press(int which) {
        press(ShadowDialog.getLatestDialog(), which);
    }

    /** Presses a button of this dialog, of either AlertDialog kind (the platform's or AppCompat's). */
    public static void press(Dialog dialog, int which) {
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((AlertDialog) dialog).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with that id on the screen. */
    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the TextView with that id within parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts shown in the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The row of a list or recycler within view (or view itself) that shows text. */
    public static View rowWith(View view, String text) {
        View row = findRow(view, text);
        if (row == null) throw new AssertionError(text + " not in " + texts(view));
        return row;
    }

    private static View findRow(View view, String text) {
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        boolean list = group instanceof AdapterView || group instanceof RecyclerView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = list && texts(group.getChildAt(i)).contains(text) ? group.getChildAt(i) : findRow(group.getChildAt(i), text);
            if (row != null) return row;
        }
        return null;
    }

    /** Taps the row that shows text, as a touch on it does. */
    public static void tapRow(View view, String text) {
        View row = rowWith(view, text);
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, position);
        } else {
            row.performClick();
        }
    }

    /** Taps the row at that position of the list. */
    public static void tapRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
