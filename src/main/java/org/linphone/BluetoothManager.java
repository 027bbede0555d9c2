/*
 * Keeps one shared instance that, once initBluetooth gets past its checks, holds the application
 * context and the AudioManager, and a receiver registered for headset connection, headset audio
 * and SCO state broadcasts. The headset proxy arrives later through onServiceConnected, so
 * isBluetoothHeadsetAvailable stays false until it does. routeAudioToBluetooth and
 * disableBluetoothSCO switch SCO on and off through AudioManager. Both, like the receiver, end by
 * asking an existing InCallActivity to redraw its speaker button. destroy unregisters the receiver
 * and clears the fields, so a later initBluetooth starts again from scratch.
 */
package org.linphone;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.linphone.compatibility.Compatibility;
import org.linphone.newstyle.dial.InCallActivity;

/**
 * Bluetooth headset detection and SCO audio routing. It holds the headset profile proxy and follows
 * the headset and SCO broadcasts; on each change the in-call screen redraws its speaker button.
 */
public class BluetoothManager extends BroadcastReceiver implements BluetoothProfile.ServiceListener {
    /**
     * Created lazily by getInstance and never reset, so the same object is reused after destroy.
     */
    private static BluetoothManager instance;

    /**
     * Null until initBluetooth passes its checks, and again after destroy; while it is set, the
     * receiver is registered.
     */
    private Context mContext;
    private AudioManager mAudioManager;
    /**
     * Set only by onServiceConnected; while it is null, no headset counts as available.
     */
    private BluetoothHeadset mHeadset;

    /**
     * synchronized so that two threads calling at once cannot create two instances.
     */
    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    public static boolean isAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, hence the null check.
        return adapter != null && adapter.isEnabled();
    }

    /** BLUETOOTH_CONNECT is a runtime permission from API 31 on; before, the manifest grants it. */
    public static boolean isBluetoothConnectPermissionGranted(Context context) {
        // On API 30 and lower the || short-circuits and checkSelfPermission is not called.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Needs the running service for its context; the headset proxy then arrives in onServiceConnected. */
    public void initBluetooth() {
        // Any failed check returns quietly and leaves the manager inactive; a later call tries
        // again.
        if (!LinphoneService.isReady() || !isAdapterEnabled()
                || !isBluetoothConnectPermissionGranted(LinphoneService.instance())) {
            return;
        }
        // Registration is guarded by mContext so that repeated calls do not register the receiver
        // twice; the application context is used so that no activity is held.
        if (mContext == null) {
            mContext = LinphoneService.instance().getApplicationContext();
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            Compatibility.registerReceiver(mContext, this, filter, Context.RECEIVER_EXPORTED);
        }
        // The proxy is requested only while none is held, and it may arrive after this method has
        // returned.
        if (mHeadset == null) {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(mContext, this, BluetoothProfile.HEADSET);
        }
    }

    /** Lets go of the headset proxy and the broadcasts; LinphoneService.onDestroy calls it. */
    public void destroy() {
        // Nothing is registered when initBluetooth never got past its checks, and
        // unregisterReceiver throws for a receiver that is not registered.
        if (mContext == null) {
            return;
        }
        mContext.unregisterReceiver(this);
        if (mHeadset != null) {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
        }
        // Clearing these fields lets a later initBluetooth register again and request a new proxy.
        mHeadset = null;
        mAudioManager = null;
        mContext = null;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET) {
            mHeadset = (BluetoothHeadset) proxy;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            mHeadset = null;
            // Without the proxy no headset is available, so any SCO route is dropped.
            disableBluetoothSCO();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_STATE defaults to -1 so that a missing extra is not taken for a disconnect.
        // disableBluetoothSCO already refreshes the in-call screen, hence the early return.
        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())
                && intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED) {
            disableBluetoothSCO();
            return;
        }
        // Every other broadcast (a connect, or a headset audio or SCO state change) only redraws
        // the speaker button.
        refreshInCall();
    }

    public boolean isBluetoothHeadsetAvailable() {
        // Holding a proxy is not enough: at least one headset device must be connected.
        return mHeadset != null && !mHeadset.getConnectedDevices().isEmpty();
    }

    /** Starts SCO to the headset and turns the speaker off; false without a headset. */
    public boolean routeAudioToBluetooth() {
        if (!isBluetoothHeadsetAvailable()) {
            return false;
        }
        // The speaker is switched off in the core and in AudioManager before SCO starts, so call
        // audio does not stay on the loudspeaker.
        LinphoneManager.ifCorePresent(core -> core.enableSpeaker(false));
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.startBluetoothSco();
        mAudioManager.setBluetoothScoOn(true);
        refreshInCall();
        return true;
    }

    public boolean isUsingBluetoothAudioRoute() {
        // True only while SCO is on and a headset is still connected, so SCO left on after the
        // headset goes away does not count.
        return mAudioManager != null && mAudioManager.isBluetoothScoOn() && isBluetoothHeadsetAvailable();
    }

    public void disableBluetoothSCO() {
        // SCO is only stopped when it is on, but the speaker button is redrawn in every case.
        if (mAudioManager != null && mAudioManager.isBluetoothScoOn()) {
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
        }
        refreshInCall();
    }

    private void refreshInCall() {
        // When no in-call screen exists, there is nothing to redraw.
        if (InCallActivity.isInstanciated()) {
            InCallActivity.instance().refreshSpeakerButton();
        }
    }
}
