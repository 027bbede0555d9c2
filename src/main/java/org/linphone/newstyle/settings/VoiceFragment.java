/*
 * Lets the user tune the call speaker and microphone gains with two seek bars that write to the
 * current LinphoneCore. Seek bar progress is the gain plus VALUE_SEEKBAR_SHIFT, so progress values
 * at or below the shift give zero or negative gains. The microphone gain is also stored in shared
 * preferences. onResume restores the speaker bar from the core's current playback gain and the
 * microphone bar from the stored value. Setting progress in onResume fires the listeners when the
 * value changes, and they write the gain back to the core.
 */
package org.linphone.newstyle.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

public class VoiceFragment extends Fragment {

    /**
     * Offset between progress and gain. For example, progress 0 gives gain -10, progress 10 gives
     * 0 and progress 13 gives 3.
     */
    private static final int VALUE_SEEKBAR_SHIFT = 10;
    private SharedPreferences mPref;
    private SeekBar mSpeakerSeekBar;
    private SeekBar mMicSeekBar;

    public static VoiceFragment newInstance() {

        return new VoiceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mPref is only set while the fragment is attached to an activity.
        if (getActivity() != null) {
            mPref = getActivity().getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        View view = inflater.inflate(R.layout.voice_settings, container, false);

        mSpeakerSeekBar = view.findViewById(R.id.speaker_seekbar);
        mSpeakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // seekbar progress is shifted so that the gain can go negative
                int level = progress - VALUE_SEEKBAR_SHIFT;
                // getLc can return null while no core is running. In that case the move is only
                // logged and the gain is not changed.
                LinphoneCore core = LinphoneManager.getLc();
                if (core != null) {
                    try {
                        // Speaker gain is applied to the core only and is not saved, unlike the
                        // microphone gain.
                        core.setPlaybackGain(level);
                    } catch (Exception ex) {
                        Logger.e("voice", "set speaker voice exception: " + ex.getMessage());
                    }
                } else {
                    Logger.d("voice", "No linphone core set speaker voice fail");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mMicSeekBar = view.findViewById(R.id.mic_seekbar);
        mMicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int level = progress - VALUE_SEEKBAR_SHIFT;
                LinphoneCore core = LinphoneManager.getLc();
                if (core != null) {
                    try {
                        core.setMicrophoneGain(level);

                        // Stores the unshifted level, for example -4 for progress 6. commit writes
                        // synchronously on every progress change, including ones made by
                        // setProgress in onResume.
                        mPref.edit().putInt(Utility.PREF_KEY_SETTING_MIC_GAIN_VALUE, level).commit();
                    } catch (Exception ex) {
                        Logger.e("voice", "set microphone voice exception: " + ex.getMessage());
                    }
                } else {
                    Logger.d("voice", "No linphone core set microphone voice fail");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        LinphoneCore lc = LinphoneManager.getLc();
        if (lc != null) {
            float playbackGain = lc.getPlaybackGain();
            Logger.d("voicesetting", "playbackGain = " + playbackGain);
            // Rounds the core's float gain before shifting. For example, -3.4 becomes -3, which
            // gives progress 7.
            mSpeakerSeekBar.setProgress(Math.round(
                    playbackGain) + VALUE_SEEKBAR_SHIFT);
        }

        if (mPref != null) {
            // With no stored value the default 0 gives progress 10, that is, gain 0.
            int micGain = mPref.getInt(Utility.PREF_KEY_SETTING_MIC_GAIN_VALUE, 0);
            Logger.d("voicesetting", "micGain = " + micGain);
            mMicSeekBar.setProgress(micGain + VALUE_SEEKBAR_SHIFT);
        }

    }
}
