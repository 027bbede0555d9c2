package org.linphone.newstyle.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AppFixture;
import org.robolectric.RobolectricTestRunner;

/** Requests that carry a body reach the PBX (the connection must be opened for output). */
@RunWith(RobolectricTestRunner.class)
public class RequestBodyTest {
    @Rule
    public final AppFixture app = new AppFixture();

    @Test
    public void customizedMessageAndDndStateReachThePbx() throws Exception {
        Activity main = app.logIn();

        assertTrue(Utility.sendCustomizedMessage(main, "202", "In a meeting"));
        CompletableFuture<Integer> dnd = new CompletableFuture<>();
        ServerSupportFeatureUtil.updateMobileDNDData(main, true, false, null, null,
                new ServerSupportFeatureUtil.ServerSupportFeatureListener() {
                    @Override
                    public void getPrefixNumber(int codeValue, String prefixNumber) {
                    }

                    @Override
                    public void updateMobileDNDData(int codeValue) {
                        dnd.complete(codeValue);
                    }

                    @Override
                    public void getMobileDNDData(int codeValue, boolean dndState, boolean scheduleState, String start, String end) {
                    }
                });
        assertEquals(ServerSupportFeatureUtil.RESULT_SUCCESS, (int) dnd.get(20, TimeUnit.SECONDS));
    }
}
