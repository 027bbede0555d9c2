package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.linphone.fcm.FCMService;
import org.linphone.newstyle.LinphoneMainActivity;
import org.linphone.newstyle.LoginActivity;
import org.linphone.newstyle.database.AppDatabase;
import org.linphone.newstyle.settings.SettingsNestedFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import contacts.AddressBookProvider;
import pbx.PbxServer;

/**
 * The shared test fixture, a JUnit rule for Robolectric tests:
 * <pre>
 *     &#64;Rule public final AppFixture app = new AppFixture();
 *     Activity screen = app.start(null);   // a fresh install waits on LegalTermsActivity
 * </pre>
 * Before each test it starts the PBX stand-in afresh (on 127.0.0.1:3310 with stubs/pbx/pbx-data.json
 * and a fresh state in target/pbx-test, as the calls of one test reach its history) and makes the JVM trust it, and
 * gives the device an empty address book (the contacts provider stand-in). After
 * each test it drops the app's contacts data as a log-out does, destroys the app's running
 * activities and services (LinphoneService's destruction drops LinphoneManager and its core; a
 * manager a test made itself is dropped too) and forgets what the process keeps of its files
 * folder and its Bluetooth headset, so the next test starts afresh. KeyStorePlugin has
 * installed the keystore stand-in before the application was created.
 */
public class AppFixture extends ExternalResource {
    public static final int PBX_PORT = 3310;
    private static final String PBX_STATE = "app.fixture.pbx";
    private static final Path PBX_STATE_FOLDER = Path.of("target", "pbx-test");

    @Override
    protected void before() throws Exception {
        startPbx();
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    protected void after() {
        // The contacts data is static storage; the service holds the contacts manager.
        if (LinphoneService.isReady()) ContactsManager.getInstance().logoutToClearData();
        AppHost.stopAll();
        LinphoneManager.destroy();
        forgetProcessState();
    }

    /**
     * What a process keeps for its files folder, which the next test's app has elsewhere (the inbox
     * database and the file provider's roots), and the Bluetooth singleton with its headset.
     */
    private static void forgetProcessState() {
        try {
            java.lang.reflect.Field bluetoothManager = BluetoothManager.class.getDeclaredField("instance");
            bluetoothManager.setAccessible(true);
            bluetoothManager.set(null, null);
            java.lang.reflect.Field instance = AppDatabase.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            AppDatabase db = (AppDatabase) instance.get(null);
            if (db != null) db.close();
            instance.set(null, null);
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The earlier test's server is stopped through a system property, as each Robolectric sandbox has its own classes. */
    private static synchronized void startPbx() throws Exception {
        Object running = System.getProperties().get(PBX_STATE);
        if (running instanceof AutoCloseable) ((AutoCloseable) running).close();
        Files.deleteIfExists(PBX_STATE_FOLDER.resolve("state.json"));
        PbxServer pbx;
        // Another build on this machine may hold the port for a while: wait for it.
        for (long giveUp = System.currentTimeMillis() + 600_000; ; Thread.sleep(1000)) {
            try {
                pbx = PbxServer.start(PBX_PORT, Path.of("stubs", "pbx", "pbx-data.json"), PBX_STATE_FOLDER);
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) throw e;
            }
        }
        System.setProperty("javax.net.ssl.trustStore", pbx.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PbxServer.STORE_PASSWORD);
        System.getProperties().put(PBX_STATE, (AutoCloseable) pbx::stop);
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

    /**
     * A fresh start (data as in start) with the log-in permissions granted and provisioning
     * (prov_url) pointed at the PBX stand-in, agreeing to the legal terms. Returns the screen that
     * then waits for the user: the log-in screen, or the main screen once a link has logged in.
     */
    public Activity agreeToLegalTerms(String data) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs().edit().putString("prov_url", "https://127.0.0.1:" + PBX_PORT + PbxServer.PROV_PATH).commit();
        start(data).findViewById(R.id.legal_terms_agree).performClick();
        return runUntil(LoginActivity.class, LinphoneMainActivity.class);
    }

    /**
     * Logs in as extension 201 through the real log-in job: agreeToLegalTerms, then 127.0.0.1,
     * 201 and activation code 100201 in the log-in screen and its button. Returns the main
     * screen, which shows the "activated" dialog.
     */
    public LinphoneMainActivity logIn() {
        return logIn("201", "100201");
    }

    /** logIn as another extension of the data file, with its activation code (202: 100202, 203: 100203). */
    public LinphoneMainActivity logIn(String extension, String code) {
        Activity screen = agreeToLegalTerms(null);
        ((EditText) screen.findViewById(R.id.phone_number_input)).setText("127.0.0.1");
        ((EditText) screen.findViewById(R.id.extension_input)).setText(extension);
        ((EditText) screen.findViewById(R.id.password_input)).setText(code);
        screen.findViewById(R.id.login_btn).performClick();
        screen = runUntil(LinphoneMainActivity.class);
        if (!(screen instanceof LinphoneMainActivity)) throw new IllegalStateException("Not logged in: " + screen);
        return (LinphoneMainActivity) screen;
    }

    /** Runs the app until one of these screens waits for the user (HTTP calls may outlast a quiet spell), five runs at most. */
    public Activity runUntil(Class<?>... screens) {
        for (int i = 0; ; i++) {
            Activity screen = run();
            for (Class<?> c : screens) if (c.isInstance(screen)) return screen;
            if (i == 4) return screen;
        }
    }

    /** Opens the main screen's settings tab (my info) and returns its page; also finds the page of a settings screen. */
    public SettingsNestedFragment openSettings(Activity screen) {
        ViewPager tabs = screen.findViewById(R.id.view_pager);
        if (tabs != null) tabs.setCurrentItem(3, false);
        run();
        return Screens.fragment(screen, SettingsNestedFragment.class);
    }

    /** A push with these keys and values reaches the push service (FCMService); then the app runs. */
    public void push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data));
        run();
    }

    /** The app's own preferences (file acerMobileExtension): its account, tokens and switches. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
    }

    /** A request to the PBX stand-in's web API as the app makes it (body: JSON, or null), checked to succeed. */
    public static void pbx(String method, String path, String token, String body) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + PBX_PORT + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", token);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Assert.assertEquals(200, conn.getResponseCode());
    }

    /** What the PBX stand-in keeps now (its state file). */
    public static JSONObject pbxState() throws Exception {
        return new JSONObject(Files.readString(PBX_STATE_FOLDER.resolve("state.json")));
    }

    /** Whether a dialog with this message (a string resource) has been shown. */
    public static boolean dialogShown(int messageId) {
        return !dialogsWith(RuntimeEnvironment.getApplication().getString(messageId)).isEmpty();
    }

    /** The dialogs shown so far whose message is this text, oldest first. */
    public static List<Dialog> dialogsWith(String message) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && message.contentEquals(text.getText())) found.add(dialog);
        }
        return found;
    }

    /** The latest dialog shown with this message. */
    public static Dialog dialogWith(String message) {
        List<Dialog> found = dialogsWith(message);
        if (found.isEmpty()) throw new AssertionError("no dialog: " + message);
        return found.get(found.size() - 1);
    }
}
