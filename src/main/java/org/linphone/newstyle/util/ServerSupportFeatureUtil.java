/*
 * Fetches and updates per-user feature settings on the server named by the stored contacts host: a
 * dial prefix code, and a mobile do-not-disturb state with an optional schedule window. Each
 * public method reads the access token and host from shared preferences. It then starts a new
 * background thread that opens an HTTPS connection through HttpSecureHandler on port 3310, sends
 * the token as the Authorization header, and reports the outcome through one
 * ServerSupportFeatureListener method. Results arrive on that worker thread, and separate calls
 * run in parallel with no ordering between them. When either stored value is empty, no request is
 * sent and the listener is never called.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.manager.http.HttpSecureHandler;

/**
 * Holds only static request methods and keeps no state between calls, so preferences are read
 * again on every call.
 */
public class ServerSupportFeatureUtil {
    public static final String TAG = "ServerSupportFeatureUtil";
    /**
     * Passed as codeValue to each listener callback; only RESULT_SUCCESS means the other arguments
     * carry server data.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 0;
    /**
     * Milliseconds, applied separately to connecting and to reading, so one request can wait about
     * 5 s to connect and then about 5 s more on a stalled read.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Each request method invokes only its matching callback, at most once per call, and always
     * from the worker thread, so work that touches views has to be handed to the main thread.
     */
    public interface ServerSupportFeatureListener {
        void getPrefixNumber(int codeValue, String prefixNumber);
        void updateMobileDNDData(int codeValue);
        void getMobileDNDData(int codeValue, boolean dndState, boolean scheduleState, String start, String end);
    }

    public static void getPrefixNumber(Context context, final ServerSupportFeatureListener listener) {
        // "contacts_url" must hold a bare host, because the scheme, port and path are added below.
        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing key falls back to the empty string, which the worker treats like an absent
        // value and skips the request.
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The check runs on the worker thread against values captured before it started,
                // so a token stored after this call is not seen.
                if(token != null && !token.isEmpty() && domainUrl != null && !domainUrl.isEmpty()) {
                    HttpsURLConnection conn = null;
                    try {
                        // The fixed port and path are appended to the stored host; a value that
                        // yields no valid URL raises MalformedURLException, which is an
                        // IOException and ends in RESULT_FAILED.
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/prefix-code");
                        Logger.i(TAG, "[APIs][prefix-code] Request URL = " + url);
                        conn = HttpSecureHandler.Companion.createConnection(url);
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(TIMEOUT);
                        conn.setReadTimeout(TIMEOUT);
                        conn.setRequestProperty ("Authorization", token);
                        conn.setRequestProperty("Content-Type", "application/json");

                        // getResponseCode sends the request and blocks until the status line
                        // arrives; connection failures and timeouts surface here as IOException.
                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();

                        Logger.i(TAG, "[APIs][prefix-code]get Prefix Number POST to URL: " + url);
                        Logger.i(TAG, "[APIs][prefix-code]get Prefix Number Response: " + responseCode + " - " +
                                responseMessage);

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            // A body that is not a JSON object, or one without a "code" field,
                            // throws JSONException and is reported as a failure.
                            JSONObject prefixCodeJson = new JSONObject(Utility.readResponse(conn).toString());
                            String codeStr = prefixCodeJson.getString("code");

                            // A code that Utility.isNumericString rejects still yields
                            // RESULT_SUCCESS, but with an empty string, so callers must handle a
                            // success that carries no prefix.
                            if(!Utility.isNumericString(codeStr)) {
                                codeStr = "";
                            }

                            listener.getPrefixNumber(RESULT_SUCCESS, codeStr);
                        } else {
                            listener.getPrefixNumber(RESULT_FAILED, null);
                        }
                    } catch(IOException ioEx) {
                        Logger.e(TAG, "[APIs][prefix-code][IOException]: " + ioEx.getMessage());
                        listener.getPrefixNumber(RESULT_FAILED, null);
                    } catch(JSONException jsonEx) {
                        Logger.e(TAG, "[APIs][prefix-code][JSONException]: " + jsonEx.getMessage());
                        listener.getPrefixNumber(RESULT_FAILED, null);
                    } finally {
                        // Runs after the callback on every path, so the connection is released
                        // only once the listener has returned.
                        if (conn != null) conn.disconnect();
                    }
                }
            }
        });
        // Each call gets its own unnamed thread, and nothing limits how many run at once.
        thread.start();
    }

    public static void getDNDData(Context context, final ServerSupportFeatureListener listener) {
        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if(token != null && !token.isEmpty() && domainUrl != null && !domainUrl.isEmpty()) {
                    HttpsURLConnection conn = null;
                    try {
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/dnd-state");
                        Logger.i(TAG, "[APIs][dnd-state] Request URL = " + url);
                        conn = HttpSecureHandler.Companion.createConnection(url);
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(TIMEOUT);
                        conn.setReadTimeout(TIMEOUT);
                        conn.setRequestProperty ("Authorization", token);
                        conn.setRequestProperty("Content-Type", "application/json");

                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();

                        Logger.i(TAG, "[APIs][dnd-state]get DND data POST to URL: " + url);
                        Logger.i(TAG, "[APIs][dnd-state]get DND data Response: " + responseCode + " - " +
                                responseMessage);

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            JSONObject dndDataJson = new JSONObject(Utility.readResponse(conn).toString());

                            // All four fields are required; a missing field or a value of the
                            // wrong type throws JSONException and reports RESULT_FAILED with
                            // default values.
                            boolean dndState = dndDataJson.getBoolean("state");
                            boolean dndScheduleState = dndDataJson.getBoolean("schedule");
                            String start = dndDataJson.getString("start");
                            String end = dndDataJson.getString("end");

                            // Both schedule bounds must be non-empty even when the schedule flag
                            // is false; otherwise the parsed flags are discarded and false, false,
                            // null, null is reported.
                            if(!start.isEmpty() && !end.isEmpty()) {
                                listener.getMobileDNDData(RESULT_SUCCESS, dndState, dndScheduleState,
                                        start, end);
                            } else {
                                listener.getMobileDNDData(RESULT_FAILED, false, false, null, null);
                            }
                        } else {
                            listener.getMobileDNDData(RESULT_FAILED, false, false, null, null);
                        }
                    } catch(IOException ioEx) {
                        Logger.e(TAG, "[APIs][dnd-state] exception: " + ioEx.getMessage());
                        listener.getMobileDNDData(RESULT_FAILED, false, false, null, null);
                    } catch(JSONException jsonEx) {
                        Logger.e(TAG, "[APIs][dnd-state] exception: " + jsonEx.getMessage());
                        listener.getMobileDNDData(RESULT_FAILED, false, false, null, null);
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    public static void updateMobileDNDData(Context context, final boolean dndState, final boolean dndScheduleState,
                                           final String start, final String end, final ServerSupportFeatureListener listener) {

        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if(token != null && !token.isEmpty() && domainUrl != null && !domainUrl.isEmpty()) {
                    HttpsURLConnection conn = null;
                    try {
                        // Same endpoint as getDNDData, told apart only by the PUT method; because
                        // both run on independent threads, a read started just after an update may
                        // still return the earlier state.
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/dnd-state");
                        conn = HttpSecureHandler.Companion.createConnection(url);
                        conn.setRequestMethod("PUT");
                        conn.setConnectTimeout(TIMEOUT);
                        conn.setReadTimeout(TIMEOUT);
                        conn.setRequestProperty("Authorization", token);
                        conn.setRequestProperty("Content-Type", "application/json");

                        // Must be set before getOutputStream, which otherwise throws
                        // ProtocolException instead of giving a request body.
                        conn.setDoOutput(true);
                        // The body mirrors the four fields getDNDData reads back: booleans for
                        // state and schedule, and start and end as passed in.
                        JSONObject dndDataJson = new JSONObject();
                        dndDataJson.put("state", dndState);
                        dndDataJson.put("schedule", dndScheduleState);
                        dndDataJson.put("start", start);
                        dndDataJson.put("end", end);

                        // The body is fully written and the writer closed before getResponseCode
                        // completes the request; only status 200 counts as success, and the
                        // response body is never read.
                        OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
                        osw.write(dndDataJson.toString());
                        osw.flush();
                        osw.close();

                        int responseCode = conn.getResponseCode();
                        String responseMessage = conn.getResponseMessage();

                        Logger.i(TAG, "update DND data POST to URL: " + url);
                        Logger.i(TAG, "update DND data Response: " + responseCode + " - " + responseMessage);

                        if (responseCode == HttpsURLConnection.HTTP_OK) {
                            listener.updateMobileDNDData(RESULT_SUCCESS);
                        } else {
                            listener.updateMobileDNDData(RESULT_FAILED);
                        }
                    } catch (IOException e) {
                        // Here the listener is notified before the error is logged, and logging
                        // goes through android.util.Log under Utility.TAG.
                        listener.updateMobileDNDData(RESULT_FAILED);
                        Log.e(Utility.TAG, e.getMessage(), e);
                    } catch (JSONException e) {
                        listener.updateMobileDNDData(RESULT_FAILED);
                        e.printStackTrace();
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                }
            }
        });
        thread.start();
    }
}
