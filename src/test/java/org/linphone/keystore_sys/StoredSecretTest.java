package org.linphone.keystore_sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.keystore_sys.aes.UCAesController;
import org.linphone.manager.DataStoreManager;
import org.linphone.manager.ManagerFacade;
import org.linphone.manager.api.MigrationDBA;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import keystore.AndroidKeyStore;

/** Secrets kept on the device (the stored password) go through the keystore backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoredSecretTest {

    @Test
    public void legacyPasswordMovesUnderTheKeystore() {
        Application app = RuntimeEnvironment.getApplication();
        MigrationDBA.smInstance = null; // a process keeps one; an earlier test's would be stale
        ManagerFacade.init(app);
        SharedPreferences sp = app.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        sp.edit().putString("password", Utility.old_encryptAES("alice201")).commit();

        DataStoreManager.migrate();

        assertEquals("", sp.getString("password", ""));
        // Encrypted, not plain text, by a second encryption (the backend's check at init made the first).
        String stored = sp.getString(Utility.PREF_KEY_PWD, "");
        assertNotEquals("alice201", stored);
        assertEquals("alice201", Utility.decryptAES(stored));

        // The preference dump names the keys but writes no stored value to the log.
        MigrationDBA.get(app).logAll();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MigrationDBA.TAG)) {
            assertFalse(item.msg, item.msg.contains(stored.trim()));
        }
    }

    @Test
    public void keystoreThatFailsToLoadLeavesValuesAsTheyAre() {
        Security.removeProvider("AndroidKeyStore");
        try {
            UCAesController aes = new UCAesController();
            assertFalse(aes.isAvailable());
            assertEquals("alice201", aes.encrypt("alice201"));
        } finally {
            AndroidKeyStore.install();
        }
    }
}
