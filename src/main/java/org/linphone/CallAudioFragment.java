package org.linphone;

import android.app.Fragment;

/**
 * The audio-only pane of the in-call screen. The screen's own audio layout holds the call's name
 * and controls, so this pane shows nothing; it takes the video pane's place when video stops.
 */
public class CallAudioFragment extends Fragment {
}
