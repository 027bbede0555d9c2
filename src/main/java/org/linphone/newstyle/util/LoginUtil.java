/*
 * Exchanges a one-time code for SIP account settings. parseLoginInfo posts the code as JSON to the
 * server's initial-code endpoint on a background thread. It splits the returned conf string into
 * key characters and Base64 ciphertext, decrypts the ciphertext with decryptAES, and copies the
 * fields of the decrypted JSON into a LoginInfo. The listener gets that LoginInfo on the worker
 * thread for both success and failure, and result stays RESULT_FAILED unless every step succeeded.
 */
package org.linphone.newstyle.util;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.linphone.manager.http.HttpSecureHandler;

public class LoginUtil {
    /**
     * Prepended to the eight characters taken from the server reply, so the combined key string is
     * 16 characters long.
     */
    private static final String KEY_PREFIX = "changeme";
    private static final String PORT = ":3310";
    private static final String API_INIT_CODE = "/mobile/initial-code";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;
    public static final String TAG = "LoginUtil";

    /**
     * Returns at once because the network work runs on a new thread, so the listener is called off
     * the main thread. ip must carry neither scheme nor port, since the URL adds both around it.
     */
    public static void parseLoginInfo(final String ip, final String code,
                                      final LoginInfoListener listener) {

        (new Thread(new Runnable() {

            @Override
            public void run() {

                // Starts as a failed result with empty strings, so any early exit hands the
                // listener RESULT_FAILED.
                LoginInfo loginInfo = new LoginInfo();

                try {
                    JSONObject postData = new JSONObject();
                    postData.put("code", code);

                    URL url = new URL("https://" + ip + PORT + API_INIT_CODE);
                    HttpsURLConnection conn = HttpSecureHandler.Companion.createConnection(url);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setConnectTimeout(TIMEOUT);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    // The body is a single JSON object holding only the code, for example
                    // {"code":"123456"}.
                    writer.write(postData.toString());

                    writer.flush();
                    // Closing the writer completes the request body before the response code is
                    // read.
                    writer.close();
                    os.close();

                    StringBuilder response = new StringBuilder();
                    // Only 200 counts. Any other status reports the untouched failed LoginInfo and
                    // returns, so the callback at the end of run does not fire a second time.
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        // Lines are concatenated without separators, which the JSON parsing below
                        // does not need.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String inputLine;
                        while ((inputLine = reader.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        // The first 8 characters complete the key, the rest is the encrypted config
                        JSONObject json = new JSONObject(response.toString());
                        String encoderConf = json.optString("conf");
                        // A missing conf becomes an empty string, and any conf shorter than 8
                        // characters makes substring throw. The catch below turns both cases into
                        // a failed result.
                        String key = encoderConf.substring(0, 8);
                        encoderConf = encoderConf.substring(8);
                        key = KEY_PREFIX + key;
                        // decryptAES returns an empty string on any failure, so the success fields
                        // are set only when decryption produced text.
                        String plainContent = decryptAES(key, encoderConf);
                        if (!plainContent.isEmpty()) {
                            // Decrypted text that is not JSON throws here and ends in the catch,
                            // so the result stays failed.
                            JSONObject config = new JSONObject(plainContent);
                            String name = config.optString("name");
                            String pwd = config.optString("pwd");
                            String domain = config.optString("domain");
                            String port = config.optString("port");
                            String transport = config.optString("transport");
                            String srtp = config.optString("srtp");

                            loginInfo.result = LoginInfo.RESULT_SUCCESS;
                            // Domain "pbx" with port "5060" gives phone "pbx:5060". Missing keys
                            // become empty strings through optString, so a missing port gives
                            // "pbx:".
                            loginInfo.phone = domain + ":" + port;
                            loginInfo.extension = name;
                            loginInfo.pwd = pwd;
                            loginInfo.transport = transport;
                            loginInfo.srtp = srtp;
                            loginInfo.mode = config.optString("mode");
                        }

                    } else {
                        if (null != listener) {
                            listener.getLoginInfo(loginInfo);
                        }
                        return;
                    }

                } catch (Exception e) {
                    // Exceptions from any step (URL, connection, JSON, substring) fall through to
                    // the single callback below with the failed or partly filled LoginInfo.
                    e.printStackTrace();
                }

                if (null != listener) {
                    listener.getLoginInfo(loginInfo);
                }
            }
        })).start();
    }

    /**
     * Plain result holder passed to LoginInfoListener. Its fields are public and default to empty
     * strings, so readers need no null checks.
     */
    public static class LoginInfo {
        public static final int RESULT_FAILED = 0;
        public static final int RESULT_SUCCESS = 1;

        public int result = RESULT_FAILED;
        public String phone = "";
        public String extension = "";
        public String pwd = "";
        public String transport = "";
        public String srtp = "";
        public String mode = "";
    }

    public interface LoginInfoListener {

        void getLoginInfo(LoginInfo loginInfo);
    }

    /**
     * Builds the key from the UTF-8 bytes of key and decrypts the Base64 text in one doFinal call.
     * Any failure, such as a key of unusable length, bad Base64 or bad padding, is swallowed and
     * reported as an empty string.
     */
    private static String decryptAES(String key, String encrypted) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"),
                    "AES/CBC/PKCS5PADDING");
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encryptedBytes = Base64.decode(encrypted.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] original = c.doFinal(encryptedBytes);

            // The decrypted bytes are read as UTF-8 text, which parseLoginInfo then parses as
            // JSON.
            return new String(original, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
