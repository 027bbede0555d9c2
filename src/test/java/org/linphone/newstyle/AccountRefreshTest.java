package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.AppHost;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.util.Utility;
import org.robolectric.RobolectricTestRunner;

/** The account-update broadcast rebuilds the SIP account from the stored enrolment; provisioning moves it. */
@RunWith(RobolectricTestRunner.class)
public class AccountRefreshTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void accountUpdateRebuildsAndRegistersTheAccount() {
        Activity main = app.logIn();
        LinphoneProxyConfig before = LinphoneManager.getLc().getDefaultProxyConfig();
        LinphonePreferences.instance().setAccountTransport(0, "tls");

        main.sendBroadcast(new Intent(Utility.BROADCAST_ACTION_ACCOUNT_UPDATE).setPackage(main.getPackageName()));
        app.run();

        LinphoneProxyConfig after = LinphoneManager.getLc().getDefaultProxyConfig();
        assertNotSame(before, after);
        assertEquals("201", after.getAddress().getUserName());
        assertEquals("udp", LinphonePreferences.instance().getAccountTransportKey(0));
        assertEquals(RegistrationState.RegistrationOk, after.getState());
        assertEquals(1, LinphonePreferences.instance().getAccountCount());
        assertFalse(LinphoneManager.isAccountRefresh());
    }

    @Test
    public void provisioningAtStartMovesTheAccountToTheServersDomain() {
        app.logIn();
        SharedPreferences prefs = AppFixture.prefs();
        assertEquals("Example Co", prefs.getString("org_name", ""));
        // The server has moved since: the stored record and the account name the old one.
        prefs.edit().putString("domain", "127.0.0.9").putString("port", "5070").commit();
        LinphonePreferences.instance().setAccountDomain(0, "127.0.0.9:5070");

        // The app starts again (its process ended) and its main screen starts the provisioning.
        AppHost.stopAll();
        app.start(null);
        LinphoneProxyConfig account = LinphoneManager.getLc().getDefaultProxyConfig();
        assertEquals("sip:127.0.0.1:5060", account.getProxy());
        assertEquals("127.0.0.1", prefs.getString("domain", ""));
        assertEquals(RegistrationState.RegistrationOk, account.getState());
    }
}
