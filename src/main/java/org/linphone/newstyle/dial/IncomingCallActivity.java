/*
 * The activity records itself in a static field, arms a one-shot decline timer in onCreate, and in
 * onResume looks up the core's ringing call, finishing at once if there is none. While resumed it
 * listens to call-state changes and closes when the tracked call leaves IncomingReceived. accept
 * and decline both check that the call is still ringing before touching the core, so a late timer,
 * tap or key press after the call moved on only finishes the screen.
 */
package org.linphone.newstyle.dial;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.R;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.newstyle.BaseActivity;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

/**
 * The ringing screen of an incoming call, below API 29 (from there the full-screen notification
 * takes its place). It shows the caller, answers with or without video, or declines; the headset's
 * key answers, and a call still ringing after INCOMING_TIME_OUT_SECONDS is declined.
 */
public class IncomingCallActivity extends BaseActivity {
    private static final String TAG = "[IncomingCallActivity]";
    /**
     * Holds the live activity between onCreate and onDestroy; isInstanciated reports whether one
     * is set.
     */
    private static IncomingCallActivity instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Looked up again on every onResume, so it follows the call that is ringing now.
     */
    private LinphoneCall mCall;

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static IncomingCallActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        instance = this;
        // These flags let the screen show over the lock screen, wake the display and keep it on
        // while ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.accept_btn).setOnClickListener(v -> accept(false));
        findViewById(R.id.video_accept_btn).setOnClickListener(v -> accept(true));
        findViewById(R.id.decline_btn).setOnClickListener(v -> decline());
        // The seconds are multiplied as a long into milliseconds; onDestroy removes this callback,
        // so it cannot fire after the activity is gone.
        mHandler.postDelayed(this::decline, Utility.INCOMING_TIME_OUT_SECONDS * 1000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        mCall = LinphoneUtils.getRingingCall(lc);
        // Finishing before the listener is added leaves nothing registered for a call that already
        // ended.
        if (mCall == null) {
            finish();
            return;
        }
        // Added here and removed in onPause, so the listener is registered only while the screen
        // is in the foreground.
        lc.addListener(mListener);
        ((TextView) findViewById(R.id.call_name)).setText(InCallActivity.getNameOfCall(this, mCall, false));
        // The video answer button appears only when the remote side offers video.
        findViewById(R.id.video_accept_btn).setVisibility(
                Utility.isRemoteVideoCall(this, mCall) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        LinphoneManager.ifCorePresent(core -> core.removeListener(mListener));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        instance = null;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Headset hook and media play answer with audio only; media pause declines.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            accept(false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            decline();
            return true;
        }

        // Volume keys and back go to shared helpers before the default handling.
        if (LinphoneUtils.onKeyVolumeAdjust(keyCode)) return true;
        if (LinphoneUtils.onKeyBackGoHome(this, keyCode, event)) return true;

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Utility.REQUEST_CAMERA_PERMISSION) {
            // A granted camera answers with video, since accept then finds the permission; a
            // refusal or an empty result answers with audio only.
            accept(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    private boolean isRinging() {
        // Any state other than IncomingReceived, such as answered or ended, counts as no longer
        // ringing.
        return mCall != null && mCall.getState() == LinphoneCall.State.IncomingReceived;
    }

    /** A video answer asks for the camera first, and answers with audio only if it is refused. */
    private void accept(boolean video) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null || !isRinging()) {
            return;
        }
        if (video && !Utility.hasPermission(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    Utility.REQUEST_CAMERA_PERMISSION);
            return;
        }
        // Parameters start from the call's own and only the video flag is overridden.
        LinphoneCallParams params = lc.createCallParams(mCall);
        params.setVideoEnabled(video);
        try {
            lc.acceptCallWithParams(mCall, params);
        } catch (LinphoneCoreException e) {
            Logger.e(TAG, "accept call fail: " + e.getMessage());
        }
        // The screen closes even when accepting threw, leaving the call to the core.
        finish();
    }

    private void decline() {
        if (isRinging()) {
            // ifCorePresent skips the decline when the core is gone.
            LinphoneManager.ifCorePresent(core -> core.declineCall(mCall));
        }
        finish();
    }

    private final LinphoneCoreListenerBase mListener = new LinphoneCoreListenerBase() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // Any move of the tracked call away from IncomingReceived, such as answered elsewhere
            // or cancelled by the caller, closes the screen; other calls are ignored.
            if (call == mCall && state != LinphoneCall.State.IncomingReceived) {
                finish();
            }
        }
    };
}
