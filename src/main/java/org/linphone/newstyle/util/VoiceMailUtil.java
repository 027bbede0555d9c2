/*
 * Asks the server at the stored contacts host for the voicemail feature code and hands it to a
 * VoiceMailListener. getVoiceMailExtension reads the access token and host from shared
 * preferences. A new worker thread then sends an authorized HTTPS GET through HttpSecureHandler on
 * port 3310, parses the JSON reply and reports once through the listener.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.manager.http.HttpSecureHandler;

public class VoiceMailUtil {
    public static final String TAG = "VoiceMailUtil";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 0;
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 5000;

    /**
     * codeValue is RESULT_SUCCESS or RESULT_FAILED, and voiceMailNumber is non-null only with
     * RESULT_SUCCESS.
     */
    public interface VoiceMailListener {
        void getVoiceMailInfo(int codeValue, String voiceMailNumber);
    }

        /**
         * Calls back with RESULT_SUCCESS and the voicemail code. It calls back with RESULT_FAILED
         * and null for a non-200 status, an empty code or a failed request. Without a stored token
         * and host, nothing is sent and no callback occurs. The callback runs on the worker thread.
         */
        public static void getVoiceMailExtension(Context context, final VoiceMailListener listener) {
        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        // Captured before the thread starts; a missing key becomes "", which the worker treats as
        // absent.
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if(token != null && !token.isEmpty() && domainUrl != null && !domainUrl.isEmpty()) {
                    HttpsURLConnection conn = null;
                    try {
                        // Port 3310 and the feature-code path are appended to the stored host; a
                        // malformed result throws MalformedURLException, which is handled below as
                        // an IOException.
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/featurecode/voicemail");
                        Logger.i(TAG, "[APIs][featurecode-voicemail] Request URL = " + url);
                        conn = HttpSecureHandler.Companion.createConnection(url);
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(TIMEOUT);
                        conn.setReadTimeout(TIMEOUT);
                        conn.setRequestProperty("Authorization", token);
                        conn.setRequestProperty("Content-Type", "application/json");

                        // Sends the request and blocks for the status; network errors and timeouts
                        // throw IOException here.
                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();

                        Logger.i(TAG, "[APIs][featurecode-voicemail]get Voice Mail POST to URL: " + url);
                        Logger.i(TAG, "[APIs][featurecode-voicemail]get Voice Mail Response: " + responseCode + " - " +
                                responseMessage);

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            // A body that is not a JSON object throws JSONException and becomes
                            // RESULT_FAILED.
                            JSONObject featureCodeJson = new JSONObject(Utility.readResponse(conn).toString());

                            // throws if the response lacks the "feature" field
                            featureCodeJson.getString("feature");
                            // A missing "code" field also throws JSONException, which is reported
                            // as a failure.
                            String code = featureCodeJson.getString("code");

                            if(!code.isEmpty()) {
                                listener.getVoiceMailInfo(RESULT_SUCCESS, code);
                            } else {
                                listener.getVoiceMailInfo(RESULT_FAILED, null);
                            }
                        } else {
                            listener.getVoiceMailInfo(RESULT_FAILED, null);
                        }
                    } catch(IOException ioEx) {
                        Logger.e(TAG, "[APIs][featurecode-voicemail] exception: " + ioEx.getMessage());
                        listener.getVoiceMailInfo(RESULT_FAILED, null);
                    } catch(JSONException jsonEx) {
                        Logger.e(TAG, "[APIs][featurecode-voicemail] exception: " + jsonEx.getMessage());
                        listener.getVoiceMailInfo(RESULT_FAILED, null);
                    } finally {
                        // Releases the connection on every path, after the listener has already
                        // been called.
                        if (conn != null) conn.disconnect();
                    }
                }
            }
        });
        // Returns right away without waiting; repeated calls each start another request, and they
        // may finish in any order.
        thread.start();
    }
}
