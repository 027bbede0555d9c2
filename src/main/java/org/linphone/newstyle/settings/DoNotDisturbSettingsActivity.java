/*
 * Edits the user's do-not-disturb settings: an on/off switch, a schedule switch, and start and end
 * times that appear only while the schedule is on. initView fills the screen from shared
 * preferences. Any edit enables the toolbar save icon. Saving sends the switch states and the
 * times, with seconds and the device's UTC offset appended, through
 * ServerSupportFeatureUtil.updateMobileDNDData. The shared listener then either writes the same
 * values back to preferences or shows a failure alert. mIsDisturb and mIsScheduleDisturb hold the
 * last loaded or sent states, and the switch listeners compare against them to decide which
 * analytics events the next save logs.
 */
package org.linphone.newstyle.settings;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.newstyle.datamodel.ModelDNDState;
import org.linphone.newstyle.util.ServerSupportFeatureUtil;
import org.linphone.newstyle.util.Utility;

public class DoNotDisturbSettingsActivity extends PreferenceActivity {

    private static final String TAG = "DoNotDisturbSettingsActivity";
    private PreferenceScreen mPreferenceScreen;
    private SwitchPreference mDisturbModePref;
    private SwitchPreference mDisturbSchedulePref;
    private Preference mStartTimePref;
    private Preference mEndTimePref;
    /**
     * Last loaded or sent DND and schedule states. A switch flip counts as a change only when it
     * differs from these.
     */
    private boolean mIsDisturb;
    private boolean mIsScheduleDisturb;
    /**
     * Times as "HH:mm" strings, for example "07:05". They are set by initView and the time pickers
     * and sent as "HH:mm:00" plus the offset.
     */
    private String mStartTime;
    private String mEndTime;
    /**
     * Raised when a switch differs from the saved state. The save click logs one event per raised
     * flag and clears it.
     */
    private boolean mIsDndClick;
    private boolean mIsDndScheduleClick;
    private ImageView mSaveButton;
    /**
     * Created along with the activity. Callbacks post UI work to its thread rather than touching
     * views directly.
     */
    private Handler mHandler = new Handler();

    /**
     * Receives the server replies for this screen. Of its three methods, only updateMobileDNDData
     * does any work.
     */
    private ServerSupportFeatureUtil.ServerSupportFeatureListener mServerSupportFeatureListener = new ServerSupportFeatureUtil.ServerSupportFeatureListener() {
        @Override
        public void getMobileDNDData(int result, boolean enable, boolean schedule, String start, String end) {

        }

        @Override
        public void updateMobileDNDData(int result) {
            // On success the save icon is disabled again and the current switch states and times
            // are written under the keys initView reads. A reopened screen therefore shows what
            // was sent. commit writes synchronously.
            if (result == ServerSupportFeatureUtil.RESULT_SUCCESS) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSaveButton.setEnabled(false);
                    }
                });

                SharedPreferences sp = getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean(Utility.PREF_KEY_DO_NOT_DISTURB_STATUS, mDisturbModePref.isChecked());
                edit.putBoolean(Utility.PREF_KEY_DO_NOT_DISTURB_SCHEDULE, mDisturbSchedulePref.isChecked());
                edit.putString(Utility.PREF_KEY_DO_NOT_DISTURB_START_TIME, mStartTime);
                edit.putString(Utility.PREF_KEY_DO_NOT_DISTURB_END_TIME, mEndTime);
                edit.commit();
            } else {
                // On failure the preferences keep their previous values and an alert is posted to
                // the handler thread.
                mHandler.post(mUploadFailedRunnable);
            }
        }

        @Override
        public void getPrefixNumber(int result, String number) {

        }
    };

    private Runnable mUploadFailedRunnable = new Runnable() {
        @Override
        public void run() {
            // No alert is built once the activity is finishing.
            if (!isFinishing()) {
                new AlertDialog.Builder(DoNotDisturbSettingsActivity.this)
                        .setTitle(R.string.disturb_upload_fail_message_title)
                        .setMessage(R.string.disturb_upload_fail_message_body)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create().show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Inserts the toolbar at index 0 of the list's parent, so it sits above the preference
        // list. That parent must be a LinearLayout for the cast to succeed.
        LinearLayout list = (LinearLayout) findViewById(android.R.id.list).getParent();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_do_not_disturb_toolbar, list, false);
        mSaveButton = toolbar.findViewById(R.id.setting_do_not_disturb_save);
        // Stays disabled until updateSaveUIStatus runs after a switch change or a picked time.
        mSaveButton.setEnabled(false);
        list.addView(toolbar, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation finishes without sending anything, so unsaved edits are lost.
                finish();
            }
        });

        // The keys looked up below come from string resources and must match the keys in this XML.
        addPreferencesFromResource(R.xml.settings_do_not_disturb);
        mPreferenceScreen = getPreferenceScreen();
        mDisturbModePref = (SwitchPreference) findPreference(getString(R.string.settings_do_not_disturb_status_key));
        mDisturbSchedulePref = (SwitchPreference) findPreference(getString(R.string.settings_do_not_disturb_schedule_key));
        mStartTimePref = findPreference(getString(R.string.settings_do_not_disturb_start_time_key));
        mEndTimePref = findPreference(getString(R.string.settings_do_not_disturb_end_time_key));

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network, an error dialog opens whose Settings button runs
                // mClickSettings, and no request is made.
                if (!Utility.isNetworkConnected(DoNotDisturbSettingsActivity.this)) {
                    new androidx.appcompat.app.AlertDialog.Builder(DoNotDisturbSettingsActivity.this)
                            .setTitle(R.string.error_io_error)
                            .setMessage(R.string.error_network_unreachable)
                            .setPositiveButton(android.R.string.ok, null)
                            .setNegativeButton(R.string.settings, mClickSettings)
                            .create().show();
                } else {
                    // Each analytics event is logged at most once per change, because its flag is
                    // cleared here.
                    if (mIsDndClick) {
                        mIsDndClick = false;
                        LogEvents.logEvent(getApplicationContext(), LogEvents.EVENT_DND_ENABLE, LogEvents.KEY_NULL, -1);
                    }
                    if (mIsDndScheduleClick) {
                        mIsDndScheduleClick = false;
                        LogEvents.logEvent(getApplicationContext(), LogEvents.EVENT_DND_SCHEDULE, LogEvents.KEY_NULL, -1);
                    }
                    // The saved-state fields take the switch values when the request is sent, not
                    // when the reply arrives.
                    mIsDisturb = mDisturbModePref.isChecked();
                    mIsScheduleDisturb = mDisturbSchedulePref.isChecked();
                    // For example, mStartTime "22:00" on a device at UTC+8 is sent as
                    // "22:00:00+0800".
                    ServerSupportFeatureUtil.updateMobileDNDData(getApplicationContext(), mDisturbModePref.isChecked(), mDisturbSchedulePref.isChecked(),
                            mStartTime + ":00" + getTimeZone(), mEndTime + ":00" + getTimeZone(), mServerSupportFeatureListener);
                }
            }
        });

        mDisturbModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean isDisturbMode = (boolean) o;
                // True only when the new value differs from the last saved state, so flipping the
                // switch back clears it. Save is enabled either way.
                mIsDndClick = mIsDisturb != isDisturbMode;
                updateSaveUIStatus();
                if (isDisturbMode) {
                    // Turning DND on also requests the server's DND data through the same
                    // listener.
                    ServerSupportFeatureUtil.getDNDData(getApplicationContext(), mServerSupportFeatureListener);
                }
                // Returning true lets the switch keep and persist the new value.
                return true;
            }
        });


        mDisturbSchedulePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                boolean isScheduleDisturb = (boolean) o;
                mIsDndScheduleClick = mIsScheduleDisturb != isScheduleDisturb;
                updateSaveUIStatus();
                // The time rows are shown only while the schedule is on, matching what initView
                // does at startup.
                if (isScheduleDisturb) {
                    mPreferenceScreen.addPreference(mStartTimePref);
                    mPreferenceScreen.addPreference(mEndTimePref);
                } else {
                    mPreferenceScreen.removePreference(mStartTimePref);
                    mPreferenceScreen.removePreference(mEndTimePref);
                }
                return true;
            }
        });

        mStartTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showStartTimeDialog();
                // Returning false leaves the click unconsumed after the picker opens.
                return false;
            }
        });

        mEndTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showEndTimeDialog();
                return false;
            }
        });

        // Runs last because it needs the preferences found and mPreferenceScreen set. setChecked
        // there does not fire the change listeners, so save stays disabled and both flags stay
        // false.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the change flags and saved states when the activity is destroyed.
        mIsDndScheduleClick = false;
        mIsDndClick = false;
        mIsScheduleDisturb = false;
        mIsDisturb = false;
    }

    public void showStartTimeDialog() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Opens the picker on the stored time if it splits into two parts with hour 0–24 and
        // minute 0–60, otherwise on the current time. For example, "07:05" opens at 7 and 5.
        String[] times = mStartTime.split(":");
        if (times.length == 2 && (Integer.parseInt(times[0]) >= 0 && Integer.parseInt(times[0]) <= 24 && Integer.parseInt(times[1]) >= 0 && Integer.parseInt(times[1]) <= 60)) {
            hour = Integer.parseInt(times[0]);
            minute = Integer.parseInt(times[1]);
        }

        // Passing false for is24HourView gives a 12-hour picker. On confirm, the chosen time
        // becomes the new mStartTime.
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Save is enabled even when the same time is picked again.
                updateSaveUIStatus();
                // Zero-pads both parts, so 7 and 5 become "07:05".
                mStartTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                String time = Utility.getTimeFormattedString(mStartTime);
                mStartTimePref.setSummary(time);
            }
        }, hour, minute, false);
        dialog.show();
    }

    public void showEndTimeDialog() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Uses the same parse-and-range rule as the start dialog, applied to mEndTime.
        String[] times = mEndTime.split(":");
        if (times.length == 2 && (Integer.parseInt(times[0]) >= 0 && Integer.parseInt(times[0]) <= 24 && Integer.parseInt(times[1]) >= 0 && Integer.parseInt(times[1]) <= 60)) {
            hour = Integer.parseInt(times[0]);
            minute = Integer.parseInt(times[1]);
        }

        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                updateSaveUIStatus();
                mEndTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);
                String time = Utility.getTimeFormattedString(mEndTime);
                mEndTimePref.setSummary(time);
            }
        }, hour, minute, false);
        dialog.show();
    }

    private void updateSaveUIStatus() {
        mSaveButton.setEnabled(true);
    }

    /**
     * Returns the device's default-zone offset in the "Z" pattern, for example "-0500" at UTC-5.
     * The GMT calendar only supplies the current instant, because SimpleDateFormat formats in its
     * own default zone.
     */
    private String getTimeZone() {
        TimeZone tz = TimeZone.getTimeZone("GMT");
        Locale defaultLocale = Locale.getDefault();
        Calendar calendar = Calendar.getInstance(tz, defaultLocale);
        Date currentLocalTime = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("Z");
        return format.format(currentLocalTime);
    }

    /**
     * Loads the saved state. Missing keys fall back to false and to the ModelDNDState default
     * times.
     */
    private void initView() {
        SharedPreferences sp = getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mIsDisturb = sp.getBoolean(Utility.PREF_KEY_DO_NOT_DISTURB_STATUS, false);
        mIsScheduleDisturb = sp.getBoolean(Utility.PREF_KEY_DO_NOT_DISTURB_SCHEDULE, false);
        mStartTime = sp.getString(Utility.PREF_KEY_DO_NOT_DISTURB_START_TIME, ModelDNDState.DEFAULT_START_TIME);
        mEndTime = sp.getString(Utility.PREF_KEY_DO_NOT_DISTURB_END_TIME, ModelDNDState.DEFAULT_END_TIME);

        mDisturbModePref.setChecked(mIsDisturb);
        mDisturbSchedulePref.setChecked(mIsScheduleDisturb);

        mStartTimePref.setSummary(Utility.getTimeFormattedString(mStartTime));
        mEndTimePref.setSummary(Utility.getTimeFormattedString(mEndTime));

        if (mIsScheduleDisturb) {
            mPreferenceScreen.addPreference(mStartTimePref);
            mPreferenceScreen.addPreference(mEndTimePref);
        } else {
            mPreferenceScreen.removePreference(mStartTimePref);
            mPreferenceScreen.removePreference(mEndTimePref);
        }
    }

    private DialogInterface.OnClickListener mClickSettings = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Opens the system wireless settings screen, then closes the dialog.
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
            dialog.dismiss();
        }
    };
}
