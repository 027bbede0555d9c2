package org.linphone;

import android.app.Activity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;

import pbx.PbxServer;

/**
 * The shared test fixture, a JUnit rule for Robolectric tests:
 * <pre>
 *     &#64;Rule public final AppFixture app = new AppFixture();
 *     Activity screen = app.start(null);   // a fresh install waits on LegalTermsActivity
 * </pre>
 * Before each test it makes sure the PBX stand-in runs (once per JVM, on 127.0.0.1:3310 with
 * stubs/pbx/pbx-data.json and a fresh state in target/pbx-test) and that the JVM trusts it. After
 * each test it destroys the app's running activities and services (LinphoneService's destruction
 * drops LinphoneManager and its core; a manager a test made itself is dropped too), so the next
 * test starts afresh. KeyStorePlugin has installed the keystore stand-in before the application
 * was created.
 */
public class AppFixture extends ExternalResource {
    public static final int PBX_PORT = 3310;
    private static final String PBX_STATE = "app.fixture.pbx";

    @Override
    protected void before() throws Exception {
        startPbx();
    }

    @Override
    protected void after() {
        AppHost.stopAll();
        LinphoneManager.destroy();
    }

    /** Once per JVM (a system property, as each Robolectric sandbox has its own classes). */
    private static synchronized void startPbx() throws Exception {
        if (System.getProperty(PBX_STATE) != null) return;
        Path state = Path.of("target", "pbx-test");
        Files.deleteIfExists(state.resolve("state.json"));
        PbxServer pbx = PbxServer.start(PBX_PORT, Path.of("stubs", "pbx", "pbx-data.json"), state);
        System.setProperty("javax.net.ssl.trustStore", pbx.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PbxServer.STORE_PASSWORD);
        System.setProperty(PBX_STATE, state.toString());
    }

    /**
     * Launches LaunchActivity with the launcher intent (data: null or a tel:, sip: or https link)
     * and runs the start chain: LinphoneService, DefaultSettingService and each screen opened.
     * Returns the screen that waits for the user.
     */
    public Activity start(String data) {
        return AppHost.launch(data, null);
    }

    /**
     * Runs the app after a test's own step (a click, a broadcast, a simulate* hook of the core):
     * the core's callbacks are delivered on the main looper by LinphoneManager's iterate timer,
     * background work goes on, and the services and screens started are run. Returns the screen
     * that waits for the user.
     */
    public Activity run() {
        return AppHost.run(null);
    }
}
