package org.linphone.newstyle.settings;

import android.app.Fragment;

/**
 * The credits page. TODO(skeleton)
 */
public class CreditsFragment extends Fragment {
    public static CreditsFragment newInstance() {
        return new CreditsFragment();
    }
}
