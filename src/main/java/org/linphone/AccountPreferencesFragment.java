package org.linphone;

import org.linphone.ui.PreferencesListFragment;

/**
 * The SIP settings of one account ("Account" argument). TODO(skeleton)
 */
public class AccountPreferencesFragment extends PreferencesListFragment {
}
