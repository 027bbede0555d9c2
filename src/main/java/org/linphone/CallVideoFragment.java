package org.linphone;

import android.app.Fragment;

/**
 * The video pane of the in-call screen. TODO(skeleton)
 */
public class CallVideoFragment extends Fragment {
    public void disableCaptureView(boolean disabled) {
        // TODO(skeleton)
    }

    public void switchCamera() {
        // TODO(skeleton)
    }
}
