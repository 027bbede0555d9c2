package org.linphone.keystore_sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import keystore.AndroidKeyStore;

/** Secrets kept on the device (the stored password) go through the keystore backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredSecretTest {

    @Test
    public void secretIsStoredEncryptedAndReadBack() {
        AndroidKeyStore.install();
        UCKeystoreSysManager.init(RuntimeEnvironment.getApplication());

        String stored = UCKeystoreSysManager.encrypt("s3cret-pw");
        assertNotEquals("s3cret-pw", stored);
        assertEquals("s3cret-pw", UCKeystoreSysManager.decrypt(stored));
    }
}
