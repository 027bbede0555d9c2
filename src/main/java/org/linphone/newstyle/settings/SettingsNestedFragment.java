/*
 * Builds one of two preference pages, account settings or about, chosen by an integer key that
 * newInstance stores in the fragment arguments. Listeners on each page write SharedPreferences,
 * update LinphonePreferences, or start SettingsContainerActivity with a "state" extra that picks
 * its screen. onCreate calls checkPreferenceResource, which inflates the XML, sets
 * mPreferenceScreen and runs initAccounts or initAboutSettings. setupDND,
 * refreshMessageReminderPref and refreshForegroundPref later add or remove entries on that screen.
 * The about page hides its debug entries until six quick taps and a password enable them, and
 * feedback zips log files on a worker thread for an email app.
 */
package org.linphone.newstyle.settings;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.ContactsManager;
import org.linphone.KeepAliveReceiver;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.compatibility.Compatibility;
import org.linphone.keystore_sys.UCKeystoreSysManager;
import org.linphone.manager.ManagerFacade;
import org.linphone.manager.UCCertsManager;
import org.linphone.manager.codec.AudioCodecManager;
import org.linphone.newstyle.LaunchActivity;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.database.AppDatabase;
import org.linphone.newstyle.datamodel.CtrlDNDState;
import org.linphone.newstyle.datamodel.ModelDNDState;
import org.linphone.newstyle.datamodel.ModelDeviceInfo;
import org.linphone.newstyle.datamodel.ModelUserInfo;
import org.linphone.newstyle.settings.SettingsContainerActivity.SettingsContainerState;
import org.linphone.newstyle.util.Compressor;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.StrUtils;
import org.linphone.newstyle.util.Utility;
import org.linphone.ui.CodecListDialog;
import org.linphone.ui.FeedbackDialog;
import org.linphone.ui.PreferencesListFragment;

/**
 * Fragment for harbouring preferences.
 *
 */
public class SettingsNestedFragment extends PreferencesListFragment {

    /**
     * Page keys passed to newInstance. checkPreferenceResource has cases only for PREF_ACCOUNT and
     * PREF_ABOUT, so for any other key no XML is loaded and mPreferenceScreen stays null.
     */
    public static final int PREF_ACCOUNT = 1;

    public static final int PREF_RINGTONE = 2;

    public static final int PREF_ABOUT = 4;

    public static final int PREF_ACCOUNT_PW = 5;

    /**
     * Argument key under which newInstance stores the page key that checkPreferenceResource reads
     * back.
     */
    private static final String TAG_KEY = "NESTED_KEY";

    /**
     * LinphonePreferences singleton, set in onCreate. It supplies the account username, the debug
     * flag, account-0 enabling for DND and transport values.
     */
    private LinphonePreferences mPrefs;

    /**
     * Times of the last six version taps, in uptime milliseconds, oldest first. Slots stay zero
     * until six taps have happened, which fails the one-second test in onVersionClick.
     */
    private long[] mHits = new long[6];

    /**
     * Root screen of the loaded page, and the target of every addPreference and removePreference
     * call. It must be set before any init, refresh or setupDND call.
     */
    private PreferenceScreen mPreferenceScreen;

    /** if this account is CS210 */
    private boolean isCS210Account = false;

    /**
     * Held as a field so the password dialog can add it back after initAboutSettings or
     * debugClickListener removed it from the screen.
     */
    private CheckBoxPreference mPrefDebug;

    /**
     * Linphone settings entry, removed and re-added together with mPrefDebug.
     */
    private Preference mPrefLinphoneSetting;

    /**
     * In-place DND switch. setupDND keeps either this switch or mDisturbSettingsPref, depending on
     * which DND settings the device supports.
     */
    private SwitchPreference mDisturbModePref;

    /**
     * Entry that opens a DND settings screen. Its summary shows the local DND state on devices
     * that support the new DND settings.
     */
    private Preference mDisturbSettingsPref;

    /**
     * Switch for using the app's own ringtones, stored under PREF_KEY_USE_APP_RINGS with a default
     * of true.
     */
    private SwitchPreference mSettingRingsModePref;

    /**
     * Reset by checkPreferenceResource and set to true only after initAccounts. setUserVisibleHint
     * checks it so setupDND runs only on the page that has both DND preferences.
     */
    private boolean isAccountPage = false;

    /**
     * Prefix for the package URI that opens this app's page in the system overlay-permission
     * settings.
     */
    private final String SCHEME_PACKAGE = "package:";

    // for feedBack
    private Preference mFeedBack;

    /**
     * Handler bound to the looper of the thread that constructs the fragment. mLogoutRunnable is
     * posted through it, so logout runs after the click callback that asked for it has returned.
     */
    private Handler mHandler = new Handler();
    /**
     * Read once in onCreate from Utility.isSupportDoNotDisturbSettings.
     */
    private boolean mIsSupportMobileDND = false;

    /**
     * Feedback dialog built on each feedback click. onStop dismisses it and onDestroy drops the
     * reference.
     */
    private FeedbackDialog mFeedbackDialog;

    /**
     * Factory that puts the page key into the arguments bundle. The arguments are restored when
     * the fragment is recreated, so checkPreferenceResource can always read the key.
     */
    public static SettingsNestedFragment newInstance(int key) {
        SettingsNestedFragment fragment = new SettingsNestedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TAG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isCS210Account becomes true only when the stored account-type string equals the literal.
        // A missing value reads as the empty string and leaves the flag false.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (pref.getString(Utility.PREF_KEY_TYPE, "").equals("cs210")) {
            isCS210Account = true;
        }
        mIsSupportMobileDND = Utility.isSupportDoNotDisturbSettings(getActivity());
        // mPrefs must be assigned before checkPreferenceResource, because both init methods call
        // it.
        mPrefs = LinphonePreferences.instance();
        checkPreferenceResource();
    }


    @Override
    public void onDestroy() {
        // Only the reference is cleared here; the dialog itself was dismissed in onStop.
        mFeedbackDialog = null;
        super.onDestroy();
    }

    /**
     * Shows the message-reminder switch when the customized-message feature is supported, and
     * hides it otherwise. If the switch is already off the screen, findPreference returns null and
     * the switch cannot be re-added. In that case a supported feature makes the method clear the
     * screen and rebuild it from XML; the rebuild runs initAccounts, which calls this method again
     * with the switch present.
     */
    public void refreshMessageReminderPref() {
        SwitchPreference msgReminderPref = (SwitchPreference) findPreference(getString(R.string.pref_message_reminder_key));
        if (msgReminderPref != null) {
            if (getActivity() != null && Utility.isSupportCustomizedMsgFeature(getActivity().getApplicationContext())) {
                mPreferenceScreen.addPreference(msgReminderPref);
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                // Shows the stored value, which is true when never saved.
                msgReminderPref.setChecked(pref.getBoolean(Utility.PREF_KEY_MESSAGE_REMINDER, true));
                msgReminderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The listener saves the value with a synchronous commit and sets the
                        // checked state itself. It then returns false so the framework does not
                        // apply or persist the change a second time.
                        pref.edit().putBoolean(Utility.PREF_KEY_MESSAGE_REMINDER, (Boolean) newValue).commit();
                        ((SwitchPreference)preference).setChecked((Boolean) newValue);
                        return false;
                    }
                });
            } else {
                mPreferenceScreen.removePreference(msgReminderPref);
            }
        } else {
            // Reaching here means the switch is absent. The screen is rebuilt only when the
            // feature is supported; otherwise being absent is already correct.
            if (mPreferenceScreen != null && Utility.isSupportCustomizedMsgFeature(getActivity().getApplicationContext())) {
                mPreferenceScreen.removeAll();
                checkPreferenceResource();
            }
        }
    }


    /**
     * Same add, remove or rebuild pattern as refreshMessageReminderPref. The foreground-mode
     * switch is shown only when the foreground feature is supported and Google Play services are
     * available.
     */
    @SuppressLint("ApplySharedPref")
    public void refreshForegroundPref() {
        SwitchPreference foregroundPref = (SwitchPreference) findPreference(getString(R.string.pref_foreground_mode_key));
        if (foregroundPref != null) {
            if (getActivity() != null && Utility.isSupportForegroundFeature(getActivity().getApplicationContext()) && Utility.isGooglePlayServicesAvailable(getActivity())) {
                mPreferenceScreen.addPreference(foregroundPref);
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                // Shows the stored value, which is false when never saved.
                foregroundPref.setChecked(pref.getBoolean(Utility.PREF_KEY_SETTING_FOREGROUND_MODE, false));
                foregroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Each toggle saves the flag, calls LinphoneService.start, cancels any
                        // pending keep-alive alarm and reapplies the push setting. Turning
                        // foreground mode off therefore leaves no keep-alive alarm.
                        boolean isFgMode = (boolean) newValue;
                        pref.edit().putBoolean(Utility.PREF_KEY_SETTING_FOREGROUND_MODE, isFgMode).commit();
                        ((SwitchPreference)preference).setChecked(isFgMode);
                        LinphoneService.start(getActivity());
                        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(getActivity(), KeepAliveReceiver.class);
                        // The same receiver, request code 0 and flags give the same PendingIntent
                        // every time. Cancelling it removes any keep-alive that is still pending
                        // before a new one may be set. Android 12 and later require FLAG_IMMUTABLE
                        // or FLAG_MUTABLE.
                        PendingIntent keepAliveIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        alarmManager.cancel(keepAliveIntent);

                        if (isFgMode) {
                            Logger.d("settings", "Foreground mode, keep alive evey 30 min");
                            // Schedules one wake-up alarm at elapsedRealtime plus
                            // Utility.KEEP_ALIVE_PERIOD, only when foreground mode is turned on.
                            Compatibility.scheduleAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Utility.KEEP_ALIVE_PERIOD, keepAliveIntent);
                        }
                        LinphonePreferences linPrefs = LinphonePreferences.instance();
                        if (linPrefs != null) {
                            // Writes the current push-notification value back unchanged. This runs
                            // after the new foreground flag has been committed.
                            linPrefs.setPushNotificationEnabled(linPrefs.isPushNotificationEnabled());
                        }
                        // Asks for notification-listener access only when foreground mode is
                        // turned on and that access is not yet granted.
                        if (isFgMode && !Utility.notificationListenerEnable(getActivity())) {
                            Utility.showAllowNotificationPermissionDialog(getActivity());
                        }
                        // Returns false for the same reason as the message-reminder listener: the
                        // value was already saved and shown by the code above.
                        return false;
                    }
                });
            } else {
                mPreferenceScreen.removePreference(foregroundPref);
            }
        } else {
            if (mPreferenceScreen != null && Utility.isSupportForegroundFeature(getActivity().getApplicationContext())) {
                mPreferenceScreen.removeAll();
                checkPreferenceResource();
            }
        }
    }


    /**
     * Function based on Tag_Key argument to addPreferences from corresponding resource.
     */
    private void checkPreferenceResource() {
        // Reads the key stored by newInstance. isAccountPage is reset first because the refresh
        // methods call this method again after removeAll.
        int key = getArguments().getInt(TAG_KEY);
        isAccountPage = false;
        switch (key) {
        case PREF_ACCOUNT:
            addPreferencesFromResource(R.xml.settings_account_preference);
            // findPreference can find the root only after addPreferencesFromResource. initAccounts
            // and initAboutSettings both need mPreferenceScreen set first.
            mPreferenceScreen = (PreferenceScreen) findPreference(getString(R.string.pref_account_settings_key));
            initAccounts();
            // Set after initAccounts, so during that first setup setUserVisibleHint does not yet
            // trigger setupDND.
            isAccountPage = true;
            break;
        case PREF_ABOUT:
            addPreferencesFromResource(R.xml.settings_about_preference);
            mPreferenceScreen = (PreferenceScreen) findPreference(getString(R.string.pref_about_settings_key));
            initAboutSettings();
            break;
        }
    }

    /** Init variables for using in account page and use onclick to corresponding page such as popup dialog or setup app preference.
    *
    */
    private void initAccounts() {
        // Each findPreference call here expects the key in the account XML. A missing key returns
        // null and fails when that preference is first used below.
        mDisturbModePref = (SwitchPreference) findPreference(getString(R.string.pref_disturb_mode_key));
        Preference companyPref = findPreference(getString(R.string.pref_company_key));
        Preference mainNumPref = findPreference(getString(R.string.pref_main_number_key));
        Preference extNumPref = findPreference(getString(R.string.pref_ext_number_key));
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        Preference logoutPref = findPreference(getString(R.string.pref_log_out_key));
        Preference helpPref = findPreference(getString(R.string.pref_about_key));
        Preference codecConfigPref = findPreference(getString(R.string.pref_codec_config));
        mDisturbSettingsPref = findPreference(getString(R.string.pref_disturb_settings_mode_key));
        // Runs after mDisturbSettingsPref has been assigned. onResume calls it again to refresh
        // the summary.
        updatePreferenceStateSummary();
        Preference voicePref = findPreference(getString(R.string.pref_volume_settings_key));
        mSettingRingsModePref = (SwitchPreference) findPreference(getString(R.string.pref_setting_rings_mode_key));

        // Shows the stored DND flag, which is false when never saved.
        boolean isDNDOn = pref.getBoolean(Utility.PREF_KEY_DO_NOT_DISTURB, false);
        mDisturbModePref.setChecked(isDNDOn);
        // when enable disturb mode, alert a dialog
        mDisturbModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isDNDOn = (boolean)newValue;
                // The dialog only informs the user; the change is saved whether or not it is
                // dismissed.
                if (isDNDOn) {
                    new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.app_disturb_notify))
                        .setMessage(getString(R.string.disturb_dialog_msg))
                        .setPositiveButton(org.linphone.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Nothing to do
                        }
                    }).show();
                    LogEvents.logEvent(getActivity(), LogEvents.EVENT_CLICK_DISTURB, LogEvents.KEY_VALUE, LogEvents.VALUE_DISTURB_ENABLE);
                } else {
                    LogEvents.logEvent(getActivity(), LogEvents.EVENT_CLICK_DISTURB, LogEvents.KEY_VALUE, LogEvents.VALUE_DISTURB_DISABLE);
                }
                // Commits the flag synchronously, then disables account 0 when DND turns on and
                // re-enables it when DND turns off.
                pref.edit().putBoolean(Utility.PREF_KEY_DO_NOT_DISTURB, isDNDOn).commit();
                mPrefs.setAccountEnabled(0, !isDNDOn);
                // Asks the main activity to refresh its DND status only if that activity exists.
                if (LinphoneMainActivity.isInstanciated()) {
                    LinphoneMainActivity.instance().getDisturbStatus();
                }
                // Returning true lets the switch take the new value.
                return true;
            }
        });

        // The overlay-permission API exists from Android M. The compact-mode switch mirrors
        // Settings.canDrawOverlays rather than a stored value, and a tap opens the system
        // permission page. onResume syncs the switch again when the user returns.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            SwitchPreference compactMode = (SwitchPreference) findPreference(getString(R.string.pref_compact_call_mode_key));
            compactMode.setChecked(Settings.canDrawOverlays(getContext()));
            compactMode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(SCHEME_PACKAGE + getActivity().getPackageName()));
                    startActivity(intent);
                    return true;
                }
            });
        }


        String userName = mPrefs.getAccountUsername(0);
        String company = pref.getString(Utility.PREF_KEY_COMPANY_NAME, "");
        String mainNumber = pref.getString(Utility.PREF_KEY_COMPANY_NUMBER, "");
        // The extension falls back to the account-0 username when none is stored.
        String extNumber = pref.getString(Utility.PREF_KEY_EXT, userName);

        companyPref.setSummary(company);
        mainNumPref.setSummary(mainNumber);
        extNumPref.setSummary(extNumber);
        logoutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            boolean returnValue = false;
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The confirm button clears the notification ID and posts mLogoutRunnable, but
                // only when at least one account exists. Cancel does nothing.
                new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.deactivate_dialog_title))
                .setMessage(getString(R.string.deactivate_dialog_message))
                .setPositiveButton(R.string.deactivate_dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (LinphonePreferences.instance().getAccountCount() > 0) {
                        Utility.sendDeleteNotificationID(getActivity().getApplicationContext());
                        mHandler.post(mLogoutRunnable);
                        returnValue = true;
                    } else {
                        returnValue = false;
                    }
                }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
                }).show();
                return returnValue;
            }
        });

        helpPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
                // The "state" extra tells SettingsContainerActivity which screen to show; the same
                // pattern is used for voice, help, EULA, credits and the other screens.
                intent.putExtra("state", SettingsContainerState.ABOUT_SELECT);
                getActivity().startActivity(intent);
                return false;
            }
        });


        // The summary starts as the current codec label. The dialog's callback replaces it
        // whenever the codec changes.
        String codecResString = AudioCodecManager.getCurrentCodecResString();
        codecConfigPref.setSummary(codecResString);
        codecConfigPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final CodecListDialog dialog = new CodecListDialog(getActivity());
                dialog.setOnCodecChangeListener(new CodecListDialog.OnCodecChangeListener() {
                    @Override
                    public void onCodecUpdated(String codecRes) {
                        codecConfigPref.setSummary(codecRes);
                    }
                });
                dialog.show();
                return false;
            }
        });

        voicePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
                intent.putExtra("state", SettingsContainerState.VOICE_SELECT);
                getActivity().startActivity(intent);
                return false;
            }
        });

        mDisturbSettingsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Without a network connection it shows an error whose negative button opens
                // wireless settings. Otherwise it opens DNDSettingsActivity when the new DND
                // settings are supported, and DoNotDisturbSettingsActivity if not.
                if (!Utility.isNetworkConnected(getActivity())) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
                    androidx.appcompat.app.AlertDialog dialog = builder.setTitle(R.string.error_io_error)
                    .setMessage(R.string.error_network_unreachable)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.settings, mClickSettings)
                    .create();
                    dialog.show();
                } else if (Utility.isSupportNewVersionDoNotDisturbSettings(getActivity())) {
                    getActivity().startActivity(new Intent(getActivity(), DNDSettingsActivity.class));
                } else {
                    Intent intent = new Intent(getActivity(), DoNotDisturbSettingsActivity.class);
                    getActivity().startActivity(intent);
                }
                return false;
            }
        });

        // Removes whichever DND preference does not apply, before the refresh calls that may
        // rebuild the screen.
        setupDND();

        // Either refresh call may clear and rebuild the screen, which runs initAccounts again from
        // the start.
        refreshMessageReminderPref();
        refreshForegroundPref();

        // default is true
        boolean isUseAppRing = pref.getBoolean(Utility.PREF_KEY_USE_APP_RINGS, true);
        mSettingRingsModePref.setChecked(isUseAppRing);
        mSettingRingsModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean isUseAppRing = (boolean)newValue;
                ((SwitchPreference)preference).setChecked(isUseAppRing);
                // Uses apply, which writes asynchronously, unlike the commits elsewhere. The
                // listener sets the checked state itself and returns false.
                pref.edit().putBoolean(Utility.PREF_KEY_USE_APP_RINGS, isUseAppRing).apply();
                return false;
            }
        });
    }

    /** Init variables for using in about page and use onclick to corresponding page such as license.
    *
    */
    private void initAboutSettings() {
        // These keys must exist in the about XML; a missing key returns null and the chained call
        // fails.
        findPreference(getString(R.string.pref_enduser_license_key)).setOnPreferenceClickListener(eulaClickListener);
        findPreference(getString(R.string.pref_credits_key)).setOnPreferenceClickListener(creditsClickListener);
        findPreference(getString(R.string.pref_help_key)).setOnPreferenceClickListener(helpClickListener);
        findPreference(getString(R.string.pref_change_password_key)).setOnPreferenceClickListener(changePasswordClickListener);

        Context context = getActivity().getApplicationContext();

        PackageInfo pInfo = null;

        try {
            // Looks up this app's own package info to get its version name.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {

        }

        Preference currentVersionPref = findPreference(getString(R.string.pref_current_version_key));
        String versionName = pInfo.versionName;

        if (getActivity() != null) {
            SharedPreferences pref = getActivity().getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
            // When the trial flag is set, " (trial)" is appended to the version; for example "3.1"
            // is shown as "3.1 (trial)".
            if ( pref.getBoolean("pref_trial_version", false) ) {
                versionName += " (trial)";
            }
        }

        currentVersionPref.setSummary(versionName);
        // Each tap on the version entry goes to onVersionClick.
        currentVersionPref.setOnPreferenceClickListener(appVersionClickListener);

        Preference imageVersionPref = findPreference(getString(R.string.pref_android_image_version_key));
        // The image-version entry is kept, with Build.DISPLAY as its summary, only when
        // Build.DISPLAY contains the fixed model tag; otherwise it is removed.
        if (Build.DISPLAY.contains("ASP-9100")) {
            imageVersionPref.setSummary(Build.DISPLAY);
        } else {
            mPreferenceScreen.removePreference(imageVersionPref);
        }

        // If reading the debug flag throws, the flag stays false and the debug entries are hidden.
        boolean isDebugEnable = false;
        try {
            isDebugEnable = mPrefs.getDebug();
        } catch (Exception e) {
            Logger.e(Utility.TAG, "[SettingNestedFragment] get debug error ", e);
        }

        // Listeners are attached before any removal, so the entries work when the password dialog
        // adds them back.
        mPrefDebug = (CheckBoxPreference) findPreference(getString(R.string.pref_debug_key));
        mPrefDebug.setOnPreferenceClickListener(debugClickListener);
        mPrefLinphoneSetting = findPreference(getString(R.string.pref_linphone_settings_key));
        mPrefLinphoneSetting.setOnPreferenceClickListener(linphoneSettingListener);
        mFeedBack = findPreference(getString(R.string.pref_feedback_key));
        mFeedBack.setOnPreferenceClickListener(feedbackListener);
        if (!isDebugEnable) {
            mPreferenceScreen.removePreference(mPrefDebug);
            mPreferenceScreen.removePreference(mPrefLinphoneSetting);
        }

    }

    /** The listener interface for receiving wifiOnlyChanged events for setting app wifi setting.
    *
    */
    Preference.OnPreferenceChangeListener wifiOnlyChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Saves the Wi-Fi-only flag and returns true so the preference keeps the new value.
            mPrefs.setWifiOnlyEnabled((Boolean) newValue);
            return true;
        }
    };

    /** The listener interface for receiving transportChanged events for changing app transport setting.
    *
    */
    Preference.OnPreferenceChangeListener transportChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String transport = newValue.toString();
            // Applies the chosen transport to account 0. The summary and default value are then
            // read back from LinphonePreferences rather than taken from newValue.
            mPrefs.setAccountTransport(0, transport);
            preference.setSummary(mPrefs.getAccountTransportString(0));
            preference.setDefaultValue(mPrefs.getAccountTransportKey(0));
            return true;
        }
    };


    /** The listener interface for receiving help click events for opening the help page.
    *
    */
    Preference.OnPreferenceClickListener helpClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
            intent.putExtra("state", SettingsContainerState.HELP_SELECT);
            getActivity().startActivity(intent);
            return true;
        }
    };

    /** The listener interface for receiving eulaClick events for setting app license setting.
    *
    */
    Preference.OnPreferenceClickListener eulaClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
            intent.putExtra("state", SettingsContainerState.EULA_SELECT);
            getActivity().startActivity(intent);
            return true;
        }
    };

    /** The listener interface for receiving appVersionClick events for fetching app version.
    *
    */
    OnPreferenceClickListener appVersionClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returns true after counting the tap, marking the click as handled.
            onVersionClick();
            return true;
        }
    };

    /** The listener interface for receiving debugClick events for setting app debug setting.
    *
    */
    OnPreferenceClickListener debugClickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // Tapping the debug checkbox turns debug mode off and hides both entries. Showing them
            // again requires the password dialog.
            mPreferenceScreen.removePreference(mPrefDebug);
            mPreferenceScreen.removePreference(mPrefLinphoneSetting);
            mPrefs.setDebug(false);
            return true;
        }
    };

    /** The listener interface for receiving linphoneSetting events for setting app linphone setting.
    *
    */
    OnPreferenceClickListener linphoneSettingListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
            intent.putExtra("state", SettingsContainerState.LINPHONE_SETTINGS_SELECT);
            getActivity().startActivity(intent);
            return true;
        }
    };


    OnPreferenceClickListener feedbackListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            // A new dialog is built on each click, replacing any earlier reference.
            mFeedbackDialog = FeedbackDialog.Companion.build(getActivity());
            mFeedbackDialog.setOnSubmitListener(back -> {
                // The mail text is the user info, the feedback content and the device info, joined
                // with newlines.
                String message = StrUtils.join("\n",
                        ModelUserInfo.Companion.build(getActivity()).getInfo().toString(),
                        back.getInfo(getActivity()).toString(),
                        ModelDeviceInfo.Companion.build(getActivity()).getInfo().toString()
                );

                // Returns at once because the log collection and the email intent run on a worker
                // thread.
                sendFeedBackMail(message);

                Logger.i("ModelFeedback", "FeedbackMessage: \n" + message);
                // Returns null to satisfy the listener's return type.
                return null;
            });
            mFeedbackDialog.show();
            return true;
        }
    };

    /** The listener interface for receiving creditsClick events for showing app credit.
    *
    */
    OnPreferenceClickListener creditsClickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference arg0) {
            Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
            intent.putExtra("state", SettingsContainerState.CREDITS_SELECT);
            getActivity().startActivity(intent);
            return true;
        }
    };

    /** Opens the change-password screen; its OK result reaches SettingsContainerActivity, which logs out. */
    OnPreferenceClickListener changePasswordClickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), SettingsContainerActivity.class);
            intent.putExtra("state", SettingsContainerState.CHANGE_PASSWORD_FRAGMENT);
            // Started through the activity with a request code, so the result is delivered to that
            // activity.
            getActivity().startActivityForResult(intent, SettingsContainerActivity.CHANGE_PWD_REQUEST_CODE);
            return true;
        }
    };

    /** Shows the debug password dialog after six clicks within one second.
    *
    */
    public void onVersionClick() {
        // Shifts the window left and appends the current tap. For example, taps at 1000, 1200,
        // 1400, 1600, 1800 and 2000 ms leave mHits[0] at 1000, and 1000 is at least 2000 minus
        // 1000, so the dialog opens. Had the first of those taps been at 900, the test would fail.
        System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
        mHits[mHits.length-1] = SystemClock.uptimeMillis();
        if (mHits[0] >= SystemClock.uptimeMillis()-1000) {
            showDebugPWDialog();
        }
    }

    private void sendFeedBackMail(String msg) {
        // Catches only exceptions thrown while the worker thread is being created and started.
        // Failures inside the worker are not caught here.
        try {
            feedbackWithEmail(msg);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(Utility.TAG, "send feed back fail: " + e.getMessage());
            Toast.makeText(getActivity(), "send fail", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Set entries and entry values of a list preference.
     */
    private static void setListPreferenceValues(ListPreference list, List<CharSequence> titles, List<CharSequence> values) {
        // The titles and values lists must be the same length and order, because entry i is paired
        // with entry value i.
        CharSequence[] titlesArray = new CharSequence[titles.size()];
        titles.toArray(titlesArray);
        list.setEntries(titlesArray);
        CharSequence[] valuesArray = new CharSequence[values.size()];
        values.toArray(valuesArray);
        list.setEntryValues(valuesArray);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The null check matters on the about page, which has no compact-mode switch. On the
            // account page the switch is synced again after a return from the overlay settings.
            SwitchPreference pref = (SwitchPreference)findPreference(getString(R.string.pref_compact_call_mode_key));
            if (pref != null) {
                pref.setChecked(Settings.canDrawOverlays(getContext()));
            }
        }
        // Refreshes the DND summary, for example after the user returns from a DND settings
        // screen.
        updatePreferenceStateSummary();
    }

    private void updatePreferenceStateSummary() {
        // mDisturbSettingsPref is null on the about page, so nothing happens there.
        if (Utility.isSupportNewVersionDoNotDisturbSettings(getActivity()) && mDisturbSettingsPref != null) {
            ModelDNDState data = CtrlDNDState.getLocalData(getActivity());
            // The summary comes from the locally cached DND state, not from the server.
            mDisturbSettingsPref.setSummary(data.getDNDState() ? R.string.disturb_mode_on : R.string.disturb_mode_off);
        }
    }

    /**
     * Log out function, it deletes the accounts and clears the local data.
     */
    public void logout() {
        // Does nothing when there are no accounts. Otherwise it posts the same runnable as the
        // logout dialog.
        if (LinphonePreferences.instance().getAccountCount() > 0) {
            mHandler.post(mLogoutRunnable);
        }
    }

    /**
     * Log out runnable.
     */
    Runnable mLogoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Shows a full-screen progress dialog with a custom layout over the color at alpha 200
            // of 255.
            ProgressDialog progress = ProgressDialog.show(getActivity(), null, null);
            Drawable d = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorE));
            d.setAlpha(200);
            progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            progress.getWindow().setBackgroundDrawable(d);
            progress.setContentView(R.layout.progress_dialog);
            progress.show();
            // Deletes accounts by index, up to the count read before the loop.
            int count = LinphonePreferences.instance().getAccountCount();
            for (int i = 0; i < count; i++) {
                LinphonePreferences.instance().deleteAccount(i);
            }
            SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            // The extension and main number are read, everything is cleared, and then only these
            // two values are written back. Each step is a synchronous commit.
            String extension = preferences.getString(Utility.PREF_KEY_EXT, "");
            String mainNumber = preferences.getString(Utility.PREF_KEY_MAINNUM, "");
            preferences.edit().clear().commit();
            preferences.edit().putString(Utility.PREF_KEY_EXT, extension).commit();
            preferences.edit().putString(Utility.PREF_KEY_MAINNUM, mainNumber).commit();
            // Resets keystore, manager, notification, call-log, auth, contact, database and
            // certificate state in sequence. The service is stopped partway through.
            UCKeystoreSysManager.refresh();
            ManagerFacade.clear();
            LinphoneService.instance().clearAllNotification();
            LinphoneManager.getLc().clearCallLogs();
            LinphoneManager.getInstance().clearLocalAuthInfos();
            LinphoneService.instance().stopSelf();
            progress.cancel();
            ContactsManager.getInstance().logoutToClearData();
            AppDatabase.getDatabase(getActivity()).clearAllTables();

            UCCertsManager.FileHandler.Companion.deleteAll(getActivity());

            // Starts LaunchActivity, then finishes the main activity and this fragment's activity.
            startActivity(new Intent().setClass(getActivity(), LaunchActivity.class));
            LinphoneMainActivity.instance().finish();
            getActivity().finish();
        }
    };

    /**
     * Show debug password dialog.
     */
    public void showDebugPWDialog() {
        // The dialog cannot be cancelled by tapping outside it; only its two buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Enter debug password");
        builder.setCancelable(false);
        final EditText editText = new EditText(getActivity());
        editText.setHint("Password");
        builder.setView(editText);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CharSequence input = editText.getText();
                        // Compares the input to a fixed password, ignoring case. A match re-adds
                        // both debug entries and stores the debug flag; any other input shows a
                        // toast.
                        if (input.toString().equalsIgnoreCase("abuc")) {
                            Toast.makeText(getActivity().getApplicationContext(), "Debug Mode Start", Toast.LENGTH_SHORT).show();
                            mPreferenceScreen.addPreference(mPrefDebug);
                            mPreferenceScreen.addPreference(mPrefLinphoneSetting);
                            mPrefs.setDebug(true);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "Password incorrect", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On the account page, reapplies setupDND each time the page becomes visible, so the shown
        // DND preference matches current support.
        if (isVisibleToUser && isAccountPage) {
            setupDND();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mFeedbackDialog != null) {
            // Dismissing the dialog in onStop keeps it from outliving the activity's window.
            mFeedbackDialog.dismiss();
        }
    }

    private void setupDND() {
        // When either old or new DND settings are supported, the switch is removed and the
        // settings entry kept; otherwise the opposite. removePreference returns false when the
        // preference is already gone, so repeated calls are harmless.
        boolean isSupportSetting = Utility.isSupportDoNotDisturbSettings(getActivity()) || Utility.isSupportNewVersionDoNotDisturbSettings(getActivity());
        if (isSupportSetting) {
            mPreferenceScreen.removePreference(mDisturbModePref);
        } else {
            mPreferenceScreen.removePreference(mDisturbSettingsPref);
        }
    }

    private DialogInterface.OnClickListener mClickSettings = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int paramInt) {
            // Opens the system wireless settings from the no-network dialog, then closes that
            // dialog.
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
            dialog.dismiss();
        }
    };

    private void feedbackWithEmail(String message) {
        // On a new thread, this collects the log files, zips them to logs.zip in the cache
        // directory and starts an email intent only if zipping succeeded and the file exists.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                ArrayList<File> logFiles = new ArrayList();
                SettingsNestedFragment.this.collectLogFiles(logFiles, SettingsNestedFragment.this.getActivity());
                Compressor compressor = new Compressor();
                String cachePath = SettingsNestedFragment.this.getActivity().getCacheDir() + "/logs.zip";
                File zipFile = new File(cachePath);

                // Deletes any earlier archive so the new zip starts empty.
                if (zipFile.exists()) {
                    zipFile.delete();
                }

                File[] files = new File[logFiles.size()];
                logFiles.toArray(files);
                if (compressor.zip(files, cachePath)) {
                    File logZip = new File(cachePath);
                    if (logZip.exists()) {
                        Logger.d(Utility.TAG, "feedbackWithEmail file length = " + logZip.length());
                        String subject = String.format("Sample UC service - [android][%s][log]", "2.09.2016");
                        // The ACTION_SENDTO selector with a mailto: URI limits matching apps to
                        // email clients, while ACTION_SEND still carries the subject, text and
                        // attachment.
                        Intent emailSelectorIntent = new Intent(Intent.ACTION_SENDTO);
                        emailSelectorIntent.setData(Uri.parse("mailto:"));
                        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        String[] recipients = new String[] {"feedback@uc-support.example"};
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                        // The read grant lets the receiving app open the content URI.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.setSelector( emailSelectorIntent );
                        // Exposes the cache file through FileProvider; the authority string must
                        // match the provider declared for this app.
                        Uri path = FileProvider.getUriForFile(getActivity(), "com.acer.abuc.fileprovider", logZip);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                        // Falls back to a system chooser when no email app resolves the intent.
                        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(emailIntent);
                        } else {
                            emailWithChooser(subject, message, path);
                        }

                        return;
                    }
                } else {
                    // A zip failure is only logged, and no message reaches the user.
                    Logger.e(Utility.TAG, "zip log fail");
                }

            }
        };
        thread.start();
    }

    private void emailWithChooser(String subject, String message, Uri attachment) {
        // Fallback share with type text/plain and no email selector, so any matching app may be
        // offered in the chooser.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String[] recipients = new String[] {"feedback@uc-support.example"};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_STREAM, attachment);
        startActivity(Intent.createChooser(sendIntent, null));
    }

    private void collectLogFiles(ArrayList<File> logFileList, Context context) {
        // Adds files in order: linphone.db, then linphone1.log to linphone99.log, then each entry
        // in files/logs/. Files that do not exist are skipped; if only linphone1.log and
        // linphone3.log exist, just those two are added, in that order.
        String path = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/files/linphone.db";
        File file = new File(path);
        if (file.exists()) {
            logFileList.add(file);
        }

        path = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/files/linphone";

        int i;
        for(i = 1; i < 100; ++i) {
            String tempPath = path + i + ".log";
            file = new File(tempPath);
            if (file.exists()) {
                logFileList.add(file);
            }
        }

        path = Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/files/logs/";
        file = new File(path);
        if (file.exists()) {
            // Each name listed in the logs directory is joined to the directory path and added if
            // that path exists.
            String[] logArr = file.list();
            int count = logArr.length;

            for(i = 0; i < count; ++i) {
                String fileName = logArr[i];
                file = new File(path + fileName);
                if (file.exists()) {
                    logFileList.add(file);
                }
            }
        }

    }

}
