package org.linphone;

import android.app.Fragment;

/**
 * The audio-only pane of the in-call screen. TODO(skeleton)
 */
public class CallAudioFragment extends Fragment {
}
