package org.linphone.newstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.robolectric.RobolectricTestRunner;

/** The legal terms gate the app: refusing closes it, agreeing opens the log-in. */
@RunWith(RobolectricTestRunner.class)
public class LegalTermsActivityTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void refuseKeepsTheAppClosedAndAgreeOpensLogIn() {
        app.start(null).findViewById(R.id.legal_terms_disagree).performClick();
        assertNull(app.run());

        Activity terms = app.start(null);
        assertEquals(LegalTermsActivity.class, terms.getClass());
        terms.findViewById(R.id.legal_terms_agree).performClick();
        assertEquals(LoginActivity.class, app.run().getClass());
    }

    @Test
    public void termsNotAgreedDeleteEveryAccount() throws Exception {
        app.start(null);
        for (String user : new String[] {"201", "202", "203"}) {
            new LinphonePreferences.AccountBuilder(LinphoneManager.getLc()).setUsername(user)
                    .setDomain("127.0.0.1:5060").setPassword("pw").saveNewAccount();
        }

        assertEquals(LegalTermsActivity.class, app.start(null).getClass());
        assertEquals(0, LinphonePreferences.instance().getAccountCount());
        assertEquals(0, LinphoneManager.getLc().getAuthInfosList().length);
    }
}
