package org.linphone;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.linphone.core.LinphoneCall;
import org.linphone.newstyle.dial.InCallActivity;

/**
 * The video pane of the in-call screen: the remote video with the local camera preview over it. A
 * touch on the video brings back the hidden call controls.
 */
public class CallVideoFragment extends Fragment {
    private View mCaptureView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof InCallActivity) {
            ((InCallActivity) context).bindVideoFragment(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_video, container, false);
        mCaptureView = view.findViewById(R.id.videoCaptureSurface);
        view.findViewById(R.id.videoSurface).setOnClickListener(v -> {
            if (InCallActivity.isInstanciated()) {
                InCallActivity.instance().displayVideoCallControlsIfHidden();
            }
        });
        LinphoneCall call = LinphoneManager.getLc() == null ? null : LinphoneManager.getLc().getCurrentCall();
        disableCaptureView(call != null && !call.cameraEnabled());
        return view;
    }

    /** Hides the local preview while the camera is off. */
    public void disableCaptureView(boolean disabled) {
        if (mCaptureView != null) {
            mCaptureView.setVisibility(disabled ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /** Moves capture to the next camera, front and back in turn. */
    public void switchCamera() {
        int cameras = Camera.getNumberOfCameras();
        if (cameras > 1) {
            LinphoneManager.ifCorePresent(core -> core.setVideoDevice((core.getVideoDevice() + 1) % cameras));
        }
    }
}
