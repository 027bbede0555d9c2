/*
 * Builds a preference screen in code for one account, reading each shown value from the
 * LinphonePreferences singleton and writing each edit straight back through it from the change
 * listeners. Every listener captures the account index read once in onCreate, so the screen only
 * ever edits the account it was opened for. A listener that returns true lets the preference keep
 * the new value; one that returns false discards the edit.
 */
package org.linphone;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;

import org.linphone.ui.PreferencesListFragment;

/**
 * The SIP settings of the account whose index comes in the "Account" argument: username, domain,
 * transport and expiry, and deleting it. It is added over SettingsFragment in the same frame.
 */
public class AccountPreferencesFragment extends PreferencesListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be set when the fragment is created; a missing "Account" key reads
        // as 0.
        final int account = getArguments().getInt("Account");
        LinphonePreferences prefs = LinphonePreferences.instance();
        // No preference below is given a key, so the framework persists nothing itself and the
        // values live only in LinphonePreferences.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(screen);

        // A plain Preference, so the username is shown here but cannot be edited.
        Preference username = new Preference(getActivity());
        username.setTitle("Username");
        username.setSummary(prefs.getAccountUsername(account));
        screen.addPreference(username);

        EditTextPreference domain = new EditTextPreference(getActivity());
        domain.setTitle("Domain");
        domain.setText(prefs.getAccountDomain(account));
        // The summary only mirrors the stored text, so the listener sets it again after each
        // accepted edit.
        domain.setSummary(domain.getText());
        domain.setOnPreferenceChangeListener((p, value) -> {
            prefs.setAccountDomain(account, value.toString());
            p.setSummary(value.toString());
            return true;
        });
        screen.addPreference(domain);

        ListPreference transport = new ListPreference(getActivity());
        transport.setTitle("Transport");
        // Entries are the shown labels and entry values are the stored keys, matched by position:
        // UDP, TCP and TLS in the same order in both arrays.
        transport.setEntries(new CharSequence[] {getString(R.string.pref_transport_udp),
                getString(R.string.pref_transport_tcp), getString(R.string.pref_transport_tls)});
        transport.setEntryValues(new CharSequence[] {getString(R.string.pref_transport_udp_key),
                getString(R.string.pref_transport_tcp_key), getString(R.string.pref_transport_tls_key)});
        // setValue selects the entry whose value equals the stored key, while the summary shows
        // the label text.
        transport.setValue(prefs.getAccountTransportKey(account));
        transport.setSummary(prefs.getAccountTransportString(account));
        transport.setOnPreferenceChangeListener((p, value) -> {
            prefs.setAccountTransport(account, value.toString());
            // The summary is read back from prefs rather than taken from value, so it shows the
            // label for the key that was just stored.
            p.setSummary(prefs.getAccountTransportString(account));
            return true;
        });
        screen.addPreference(transport);

        EditTextPreference expires = new EditTextPreference(getActivity());
        expires.setTitle("Expires");
        expires.setText(prefs.getExpires(account));
        expires.setSummary(expires.getText());
        // Whole seconds, as the core takes them.
        expires.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        expires.setOnPreferenceChangeListener((p, value) -> {
            // Only one or more ASCII digits pass: "3600" is stored, while "", "-1" or "1.5" leave
            // the stored expiry unchanged and the field reverts.
            if (!value.toString().matches("\\d+")) return false;
            prefs.setExpires(account, value.toString());
            p.setSummary(value.toString());
            return true;
        });
        screen.addPreference(expires);

        Preference delete = new Preference(getActivity());
        delete.setTitle("Delete this account");
        delete.setOnPreferenceClickListener(p -> {
            prefs.deleteAccount(account);
            // Finishes the whole host activity rather than only this fragment, so a screen for the
            // removed index is not left open.
            getActivity().finish();
            return true;
        });
        screen.addPreference(delete);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the account list below it in the frame, and keeps its touches from reaching it.
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
    }
}
