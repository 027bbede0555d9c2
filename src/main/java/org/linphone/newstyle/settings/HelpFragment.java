package org.linphone.newstyle.settings;

import android.app.Fragment;

/**
 * The help page and the licence page. TODO(skeleton)
 */
public class HelpFragment extends Fragment {
    public interface OnButtonClickListener {
        void onCancelBtnClicked();
    }

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    public static HelpFragment newEULAInstance() {
        return new HelpFragment();
    }
}
