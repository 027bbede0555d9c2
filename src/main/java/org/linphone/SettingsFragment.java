/*
 * Builds its preference screen in code rather than from XML: account rows first, then the voice
 * mail field and two checkboxes. The checkboxes take their state from LinphonePreferences and
 * write changes straight back to it, while the voice mail field is stored by the preference
 * framework under its key.
 */
package org.linphone;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import org.linphone.newstyle.settings.SettingsContainerActivity;
import org.linphone.ui.PreferencesListFragment;

/**
 * The hidden core settings, reached from About with the debug password: one entry per SIP account
 * (each opens AccountPreferencesFragment), the voice mail URI that a long press on 1 dials, RFC 2833
 * DTMF and debug.
 */
public class SettingsFragment extends PreferencesListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinphonePreferences prefs = LinphonePreferences.instance();
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(screen);

        // Rows follow the account index order of LinphonePreferences, and a tap passes that index
        // to the host activity.
        for (int i = 0; i < prefs.getAccountCount(); i++) {
            // The loop variable is not effectively final, so the listener captures a copy.
            final int account = i;
            Preference accountPref = new Preference(getActivity());
            accountPref.setTitle(prefs.getAccountUsername(i) + "@" + prefs.getAccountDomain(i));
            // The host must be a SettingsContainerActivity, or the cast throws on a tap.
            accountPref.setOnPreferenceClickListener(p -> {
                ((SettingsContainerActivity) getActivity()).displayAccountSettings(account);
                return true;
            });
            screen.addPreference(accountPref);
        }

        EditTextPreference voiceMail = new EditTextPreference(getActivity());
        // Because it has a key, this field is persisted in the preference manager's
        // SharedPreferences under voice_mail_uri.
        voiceMail.setKey("voice_mail_uri");
        voiceMail.setTitle("Voice mail URI");
        screen.addPreference(voiceMail);

        CheckBoxPreference dtmf = new CheckBoxPreference(getActivity());
        dtmf.setTitle("RFC 2833 DTMF");
        dtmf.setChecked(prefs.useRfc2833Dtmfs());
        // No key is set, so the checked state lives only in LinphonePreferences; returning true
        // lets the checkbox show the new value.
        dtmf.setOnPreferenceChangeListener((p, value) -> {
            prefs.sendDtmfsAsRfc2833((Boolean) value);
            return true;
        });
        screen.addPreference(dtmf);

        CheckBoxPreference debug = new CheckBoxPreference(getActivity());
        debug.setTitle("Debug");
        debug.setChecked(prefs.getDebug());
        debug.setOnPreferenceChangeListener((p, value) -> {
            prefs.setDebug((Boolean) value);
            return true;
        });
        screen.addPreference(debug);
    }
}
