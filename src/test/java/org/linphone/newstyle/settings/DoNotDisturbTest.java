/*
 * Edits do-not-disturb on both of the app's screens, then reads back what the fake PBX stored, the
 * local state and the main screen's banner. The click, card and pickTime helpers each run the main
 * looper after acting, so that each tap's posted work is done before the next step looks at the
 * views. Several tests change the default time zone so that "now" falls at a known hour or
 * weekday; the zone captured at construction is put back after each test. Extension 201 gets the
 * schedule screen, and extension 204 gets the older preference screen with one switch and two
 * times.
 */
package org.linphone.newstyle.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.R;
import org.linphone.Screens;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.datamodel.CtrlDNDState;
import org.linphone.newstyle.datamodel.ModelDNDState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Do-not-disturb saved to the PBX: schedules (ABUC_DND, ext 201) and the older switch and times (MOBILE_DND, ext 204). */
@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {
    /**
     * Indexed 0 for Sunday through 6 for Saturday, the same numbering as Calendar.DAY_OF_WEEK − 1
     * and as the PBX's week arrays.
     */
    private static final int[] DAYS = {R.id.view_weekdays_sunday, R.id.view_weekdays_monday, R.id.view_weekdays_tuesday,
            R.id.view_weekdays_wen, R.id.view_weekdays_thur, R.id.view_weekdays_fri, R.id.view_weekdays_sat};

    @Rule
    public final AppFixture app = new AppFixture();
    /**
     * Read when JUnit builds the test instance, before any test body changes the default zone, so
     * restoreZone puts back the zone the run started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void schedulesAreEditedSavedToThePbxAndShowTheBannerWhileActive() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // the PBX's schedules are in +08:00
        // Worked out after the zone is set, so that "today" is the weekday in the zone the app
        // sees; Sunday gives 0.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        LinphoneMainActivity main = app.logIn();
        View banner = main.findViewById(R.id.dnd_notify_layout);
        assertEquals(View.GONE, banner.getVisibility());
        Screens.tap(app.openSettings(main), R.string.pref_disturb_settings_mode_key);
        // The do-not-disturb screen that the tap started, once the fixture has run the pending
        // work.
        Activity dnd = app.run();

        // On: the PBX's Monday-Friday schedule; all platforms; every Sunday, Saturday and now Wednesday.
        click(dnd.findViewById(R.id.activity_dnd_label_switcher_dnd_state), R.id.view_label_switcher_switch);
        click(dnd.findViewById(R.id.activity_dnd_label_switcher_dnd_phone), R.id.view_label_switcher_switch);
        click(dnd.findViewById(R.id.activity_dnd_label_switcher_dnd_desktop), R.id.view_label_switcher_switch);
        click(dnd.findViewById(R.id.activity_dnd_label_switcher_dnd_all_day_state), R.id.view_label_switcher_switch);
        // Index 3 is Wednesday in the all-day week row.
        click(dnd.findViewById(R.id.activity_dnd_week_days_all_day), DAYS[3]);
        // The first card starts at 12:30 (shown as PM); a new card has today all day; then the
        // first card drops Monday and keeps its own times.
        click(card(dnd, 0), R.id.view_scheduling_card_set_start_time_btn);
        // 12:30 on the 24-hour picker; the card shows it on a 12-hour clock and saves it as
        // "1230".
        pickTime(12, 30);
        assertEquals("12:30 PM", Screens.text(card(dnd, 0), R.id.view_scheduling_start_time));
        click(dnd, R.id.activity_settings_dnd_add_schedule_card);
        // The new card gets today; its 00:00 to 00:00 times below make it cover the whole day.
        click(card(dnd, 1), DAYS[today]);
        click(card(dnd, 1), R.id.view_scheduling_card_set_start_time_btn);
        pickTime(0, 0);
        click(card(dnd, 1), R.id.view_scheduling_card_set_end_time_btn);
        pickTime(0, 0);
        // Index 1 takes Monday off the first card, leaving the rest of the PBX's weekdays.
        click(card(dnd, 0), DAYS[1]);
        click(dnd, R.id.activity_settings_dnd_save_btn);
        // The save is asynchronous; this lets it finish before the toast and the stored state are
        // checked.
        app.run();

        assertEquals(dnd.getString(R.string.activity_settings_dnd_schedule_saved), ShadowToast.getTextOfLatestToast());
        // The fake PBX keys the saved state by extension; 201 is the one the default login uses.
        JSONObject saved = AppFixture.pbxState().getJSONObject("dnd").getJSONObject("201");
        assertTrue(saved.getBoolean("dnd_state") && saved.getBoolean("dnd_phone") && saved.getBoolean("dnd_desktop")
                && saved.getBoolean("dnd_mobile") && saved.getBoolean("dnd_allDay_state") && saved.getBoolean("dnd_schedule_state"));
        // Sunday, Saturday and the added Wednesday stay all day, less today, which the new card
        // now holds; if today is Wednesday, the expected array is [0,6].
        assertEquals(new JSONArray(IntStream.of(0, 3, 6).filter(d -> d != today).toArray()).toString(),
                saved.getJSONArray("dnd_allDay").toString());
        // The first card keeps its 07:00 end and the new 12:30 start, and its week is Tuesday,
        // Thursday and Friday: Monday was dropped and Wednesday, set all day above, is absent. The
        // second card is today from 0000 to 0000.
        assertEquals("[{\"start\":\"1230\",\"end\":\"0700\",\"week\":[2,4,5]},{\"start\":\"0000\",\"end\":\"0000\",\"week\":[" + today + "]}]",
                saved.getJSONArray("dnd_schedule").toString());
        dnd.onBackPressed();
        app.run();
        // The banner shows because today is covered for the whole day by the second card.
        assertEquals(View.VISIBLE, banner.getVisibility());

        // A failed fetch (the session has expired) leaves the local state.
        AppFixture.prefs().edit().putString("access_token", "expired").commit();
        main.fetchDisturbStatus();
        app.run();
        // The local state still reads enabled after the failed fetch.
        assertTrue(CtrlDNDState.getLocalData(main).isDNDEnable());
    }

    @Test
    public void aScheduleOverMidnightIsActiveTheNextDayUntilItsEnd() {
        // The current UTC hour, used to pick an offset at which the local clock reads 12:xx.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset runs from −11 to +12, for example "GMT+5" when it is 07:xx UTC.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour))); // 12:xx here
        // The index of yesterday: Calendar's Sunday is 1, so (1 + 5) % 7 = 6 is Saturday, and
        // Monday (2) gives 0, Sunday.
        int yesterday = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // A 19:00 to 14:00 schedule set on yesterday runs past midnight; at 12:xx today it has not
        // yet reached its 14:00 end. The all-day list is empty, so only this schedule can make the
        // state active.
        ModelDNDState dnd = ModelDNDState.parseJson("{\"dnd_state\":true,\"dnd_mobile\":true,\"dnd_allDay\":[],"
                + "\"dnd_schedule_state\":true,\"dnd_schedule\":[{\"start\":\"1900\",\"end\":\"1400\",\"week\":[" + yesterday + "]}]}");
        assertTrue(dnd.isDNDEnable());
    }

    @Test
    public void aStateFromThePbxWithANullFieldIsReadAndShowsTheBanner() throws Exception {
        LinphoneMainActivity main = app.logIn();
        // Puts a state on the fake PBX with the logged-in user's token. Every day is all day, so
        // the state is active whatever today is, and dnd_desktop is null.
        AppFixture.pbx("PUT", "/mobile/dnd-state", AppFixture.prefs().getString("access_token", ""), "{\"dnd_state\":true,"
                + "\"dnd_mobile\":true,\"dnd_desktop\":null,\"dnd_allDay_state\":true,\"dnd_allDay\":[0,1,2,3,4,5,6]}");
        main.fetchDisturbStatus();
        app.run();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dnd_notify_layout).getVisibility());
    }

    @Test
    public void leavingTheScreenWhileItsSaveIsPendingStillSavesToThePbx() throws Exception {
        LinphoneMainActivity main = app.logIn();
        Screens.tap(app.openSettings(main), R.string.pref_disturb_settings_mode_key);
        Activity dnd = app.run();
        click(dnd.findViewById(R.id.activity_dnd_label_switcher_dnd_state), R.id.view_label_switcher_switch);
        // The save is started but not run before the screen is left.
        click(dnd, R.id.activity_settings_dnd_save_btn);
        dnd.onBackPressed();
        app.run();
        // The PBX holds the switched-on state even though the screen closed before its save ran.
        assertTrue(AppFixture.pbxState().getJSONObject("dnd").getJSONObject("201").getBoolean("dnd_state"));
    }

    @Test
    public void olderDoNotDisturbSavesItsSwitchAndTimesToThePbx() throws Exception {
        // Extension 204 gets the older do-not-disturb screen, a PreferenceActivity.
        LinphoneMainActivity main = app.logIn("204", "100204");
        SharedPreferences sp = AppFixture.prefs();
        Screens.tap(app.openSettings(main), R.string.pref_disturb_settings_mode_key);
        PreferenceActivity dnd = (PreferenceActivity) app.run();
        Screens.tap(dnd, R.string.settings_do_not_disturb_status_key);
        Screens.tap(dnd, R.string.settings_do_not_disturb_schedule_key);
        Screens.tap(dnd, R.string.settings_do_not_disturb_start_time_key);
        pickTime(12, 30);
        Screens.tap(dnd, R.string.settings_do_not_disturb_end_time_key);
        pickTime(13, 45);
        assertEquals("12:30 PM", dnd.findPreference(dnd.getString(R.string.settings_do_not_disturb_start_time_key)).getSummary());
        click(dnd, R.id.setting_do_not_disturb_save);
        // The save is asynchronous; the stored status turns true only once it has finished.
        Screens.waitFor(() -> sp.getBoolean("do_not_disturb_status", false));

        assertTrue(sp.getBoolean("do_not_disturb_schedule", false));
        // Kept locally as 24-hour "HH:mm" text.
        assertEquals("13:45", sp.getString("do_not_disturb_end_time", ""));
        JSONObject saved = AppFixture.pbxState().getJSONObject("dnd_legacy").getJSONObject("204");
        assertTrue(saved.getBoolean("state") && saved.getBoolean("schedule"));
        // The PBX holds the times with seconds, so only the "HH:mm:00" start of each is checked.
        assertTrue(saved.getString("start").startsWith("12:30:00") && saved.getString("end").startsWith("13:45:00"));
        dnd.onBackPressed();
        app.run();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dnd_notify_layout).getVisibility());
        assertEquals(main.getString(R.string.app_disturb_notify), Screens.text(main, R.id.dnd_notify_textview));

        // When the PBX refuses, a dialog says so and the stored settings stay.
        sp.edit().putString("access_token", "expired").commit();
        Screens.tap(app.openSettings(main), R.string.pref_disturb_settings_mode_key);
        dnd = (PreferenceActivity) app.run();
        // This tap turns the switch off, so the asserts below show that neither the local nor the
        // PBX state took the change.
        Screens.tap(dnd, R.string.settings_do_not_disturb_status_key);
        click(dnd, R.id.setting_do_not_disturb_save);
        Screens.waitFor(() -> AppFixture.dialogShown(R.string.disturb_upload_fail_message_body));
        assertTrue(sp.getBoolean("do_not_disturb_status", false));
        assertTrue(AppFixture.pbxState().getJSONObject("dnd_legacy").getJSONObject("204").getBoolean("state"));
    }

    /** A tap on the view with that id inside parent (a screen or a view). */
    private static void click(Object parent, int id) {
        // The parent is either a screen or a view, and the id is looked up within it.
        View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        v.performClick();
        // Runs the work the click posted, such as dialogs, list updates or callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The schedule card at that position, once the list has laid it out. */
    private static View card(Activity dnd, int position) {
        // RecyclerView places its children on a later pass of the looper; before that,
        // findViewByPosition gives null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = dnd.findViewById(R.id.activity_dnd_label_switcher_dnd_scheduling_list_view);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static void pickTime(int hour, int minute) {
        // The picker must be the latest dialog shown, so this has to follow the tap that opened
        // it.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button delivers the chosen time to the screen's listener.
        Screens.press(picker, DialogInterface.BUTTON_POSITIVE);
    }
}
