package org.linphone;

import android.content.Context;

/**
 * Bluetooth headset detection and SCO audio routing. TODO(skeleton)
 */
public class BluetoothManager {
    private static BluetoothManager instance;

    public static synchronized BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    public static boolean isAdapterEnabled() {
        return false; // TODO(skeleton)
    }

    public static boolean isBluetoothConnectPermissionGranted(Context context) {
        return false; // TODO(skeleton)
    }

    public void initBluetooth() {
        // TODO(skeleton)
    }

    public boolean isBluetoothHeadsetAvailable() {
        return false; // TODO(skeleton)
    }

    public boolean routeAudioToBluetooth() {
        return false; // TODO(skeleton)
    }

    public boolean isUsingBluetoothAudioRoute() {
        return false; // TODO(skeleton)
    }

    public void disableBluetoothSCO() {
        // TODO(skeleton)
    }
}
