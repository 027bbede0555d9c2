package org.linphone;

import org.linphone.ui.PreferencesListFragment;

/**
 * The hidden core settings. TODO(skeleton)
 */
public class SettingsFragment extends PreferencesListFragment {
}
