package org.linphone;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import keystore.AndroidKeyStore;

/**
 * The device has its keystore before any app starts: this Robolectric plugin (listed in
 * META-INF/services) installs the keystore stand-in before Robolectric creates the application.
 */
public class KeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStore.install();
    }
}
