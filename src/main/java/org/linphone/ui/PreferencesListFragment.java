package org.linphone.ui;

import android.preference.PreferenceFragment;

/**
 * The base of the settings pages: a fragment that shows a preference hierarchy loaded with
 * addPreferencesFromResource and looked up with findPreference.
 */
public abstract class PreferencesListFragment extends PreferenceFragment {
}
