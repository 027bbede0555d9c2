/*
 * Talks to the server's recording endpoints on port 3310. Each request method reads the access
 * token and host from shared preferences on the calling thread. It then starts a new thread that
 * sends an HTTPS request carrying the token as the Authorization header and reports the outcome
 * through a RecordingListener callback on that thread. When the token or host is empty, the thread
 * ends without any callback. downloadRecordingFileById wraps getRecordingFile so callers implement
 * only the single-method DownloadRecordingFileListener.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.manager.http.HttpSecureHandler;

public class RecordingUtil {

    public static final String TAG = "RecordingUtil";
    /**
     * Result codes passed as the first argument of every listener callback.
     */
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_SUCCESS = 1;
    /**
     * Milliseconds, applied to both the connect and read timeouts of every request here.
     */
    private static final int TIMEOUT = 5000;

    /**
     * Each callback belongs to one request: getRecordingsList calls getRecordList,
     * getRecordingFile calls getRecordingFileResult, deleteRecordingFile calls
     * deleteRecordingFileResult, and getRecordingFeatureCode calls getRecordingFeatureCode.
     */
    public interface RecordingListener {
        void getRecordList(int result, List<RecordData> recordList);

        void getRecordingFileResult(int result, int recordingId);

        void deleteRecordingFileResult(int result, int recordingId);

        void getRecordingFeatureCode(int result,String codeString);
    }

    /**
     * Single-callback form used by downloadRecordingFileById. recordingId is -1 when the download
     * failed.
     */
    public interface DownloadRecordingFileListener {
        void onResult(int result, int recordingId);
    }

    /**
     * One row of the recordings list. Required fields come straight from the server JSON, while
     * the optional ones keep their defaults when the key is missing.
     */
    public static class RecordData {

        /**
         * Values for mStatus. Nothing in this class moves mStatus away from
         * RECORDING_STATUS_NORMAL, so the other values are set by users of RecordData.
         */
        public static final int RECORDING_STATUS_ERROR = -1;
        public static final int RECORDING_STATUS_NORMAL = 0;
        public static final int RECORDING_STATUS_DOWNLOAD_SUCCESS = 1;
        public static final int RECORDING_STATUS_DATA_EXISTS = 2;
        public static final int RECORDING_STATUS_DOWNLOADING = 3;
        public static final int RECORDING_STATUS_PLAYING = 10;
        public static final int RECORDING_STATUS_PAUSE = 11;

        public String callTime;
        public String caller;
        public String callee;
        public String fileName;
        public int recordId;
        public boolean iscaller;//true if the local user is the caller


        /**
         * These stay null when the server row lacks the key.
         */
        public String callername = null;
        public String dialnum = null;
        public int mStatus = RECORDING_STATUS_NORMAL;


    }

    /**
     * Requests the monitor feature code. On 200 the body must be a JSON object with both feature
     * and code strings, and only code is passed on. This method calls listener without a null
     * check, so it needs a non-null listener.
     */
    public static void getRecordingFeatureCode(final Context  context,
                                               final RecordingListener listener){
        // Preferences are read before the thread starts, so the worker uses the values present at
        // call time.
        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        (new Thread(new Runnable(){

            @Override
            public void run() {

                // Skipping the request here also skips every callback, so a caller gets no result
                // at all when the token or host is missing.
                if (!((TextUtils.isEmpty(token)) || (TextUtils.isEmpty(domainUrl)))) {
                        HttpsURLConnection connection = null;
                        try{
                            URL url = new URL("https://" + domainUrl + ":3310/mobile/featurecode/monitor");
                            Logger.i(TAG, "[APIs][featurecode-monitor] Request URL = " + url);
                           connection =  HttpSecureHandler.Companion.createConnection(url);
                            connection.setRequestMethod("GET");
                            connection.setConnectTimeout(TIMEOUT);
                            connection.setReadTimeout(TIMEOUT);
                            connection.setRequestProperty("Authorization", token);
                            connection.setRequestProperty("Content-Type", "application/json");

                            int responseCode = connection.getResponseCode();
                            String responseMessage = connection.getResponseMessage();
                            Logger.i(TAG, "[APIs][featurecode-monitor]get Recording Feature Code POST to URL: " + url);
                            Logger.i(TAG, "[APIs][featurecode-monitor]get Recording Feature Code Response: " + responseCode + " - " + responseMessage);

                            if(responseCode == HttpURLConnection.HTTP_OK) {
                                JSONObject json = new JSONObject(Utility.readResponse(connection).toString());
                                // The value is discarded. The call only makes a missing feature
                                // key throw JSONException, which turns the response into a
                                // failure.
                                json.getString("feature");
                                String codeString = json.getString("code");

                                listener.getRecordingFeatureCode(RESULT_SUCCESS, codeString);
                            }
                            else {
                                listener.getRecordingFeatureCode(RESULT_FAILED, null);
                            }
                            connection.disconnect();

                        }
                        catch(IOException e){
                            // Network errors, timeouts and malformed URLs (MalformedURLException
                            // is an IOException) all report RESULT_FAILED with a null code.
                            Logger.e(TAG, "[APIs][featurecode-monitor][IOException]: " + e.getMessage());
                            listener.getRecordingFeatureCode(RESULT_FAILED, null);
                        }
                        catch(JSONException e){
                            Logger.e(TAG, "[APIs][featurecode-monitor][JSONException]: " + e.getMessage());
                            listener.getRecordingFeatureCode(RESULT_FAILED, null);
                        }
                    }
            }
        })).start();
    }

    /**
     * Fetches every recording. On 200 the body must be a JSON array of objects, and each object
     * becomes a RecordData in server order.
     */
    public static void getRecordingsList(final Context  context,
                                         final RecordingListener listener) {
        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        (new Thread(new Runnable(){

            @Override
            public void run() {

                if (!((TextUtils.isEmpty(token)) || (TextUtils.isEmpty(domainUrl)))) {
                    HttpsURLConnection connection = null;
                    try{
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/recordings");
                        Logger.i(TAG, "[APIs][recordings] Request URL = " + url);
                        connection =  HttpSecureHandler.Companion.createConnection(url);
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(TIMEOUT);
                        connection.setReadTimeout(TIMEOUT);
                        connection.setRequestProperty("Authorization", token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        int responseCode = connection.getResponseCode();
                        String responseMessage = connection.getResponseMessage();
                        Logger.i(TAG, "[APIs][recordings]get Recording list POST to URL: " + url);
                        Logger.i(TAG, "[APIs][recordings]get Recording list Response: " + responseCode + " - " + responseMessage);

                        // Only 200 is success. Other statuses give RESULT_FAILED with a null list
                        // rather than an empty one.
                        if(responseCode == HttpURLConnection.HTTP_OK) {
                            List<RecordData> recordList = new ArrayList<>();

                            JSONArray json = new JSONArray(Utility.readResponse(connection).toString());
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject row = json.getJSONObject(i);
                                if (null != row) {
                                    RecordData data = new RecordData();
                                    // callee, id, caller, calltime and filename are required. If
                                    // any row lacks one, getString or getInt throws JSONException
                                    // and the whole list is reported as failed.
                                    data.callee = row.getString("callee");
                                    data.recordId = row.getInt("id");
                                    data.caller = row.getString("caller");
                                    data.callTime = row.getString("calltime");
                                    data.fileName = row.getString("filename");
                                    // Each optional key is read in its own try block, so a missing
                                    // key leaves only that field at its default (false or null)
                                    // instead of failing the row.
                                    try {
                                        data.iscaller = row.getBoolean("iscaller");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    try {
                                        data.callername = row.getString("callername");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                    try {
                                        data.dialnum = row.getString("dialnum");
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }


                                    recordList.add(data);
                                }
                            }
                            // A 200 reply with an empty array gives RESULT_SUCCESS and an empty
                            // list.
                            if(listener != null){
                                listener.getRecordList(RESULT_SUCCESS, recordList);
                            }
                        }else {
                            if (null != listener) {
                                listener.getRecordList(RESULT_FAILED, null);
                            }
                        }
                        connection.disconnect();
                    }
                    catch(IOException e){
                        // The callbacks in these catch blocks, unlike those above, run without a
                        // null check, so they need a non-null listener.
                        listener.getRecordList(RESULT_FAILED, null);
                        Logger.e(TAG, "[APIs][recordings]exception: " + e.getMessage());
                    }
                    catch (JSONException e){
                        listener.getRecordList(RESULT_FAILED, null);
                        Logger.e(TAG, "[APIs][recordings]exception: " + e.getMessage());
                    }
                }
            }
        })).start();
    }

    /**
     * Downloads one recording by id into the app's files directory. Reports that id on success and
     * -1 on failure.
     */
    public static void getRecordingFile(final Context  context,
                                        final RecordingListener listener, final int recordingId){

        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        (new Thread(new Runnable(){
            @Override
            public void run() {

                if (!((TextUtils.isEmpty(token)) || (TextUtils.isEmpty(domainUrl)))) {
                    HttpsURLConnection connection = null;
                    try{
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/recordings"+ "/" + recordingId );
                        Logger.i(TAG, "[APIs][recordings] Request URL = " + url);
                        connection =  HttpSecureHandler.Companion.createConnection(url);
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(TIMEOUT);
                        connection.setReadTimeout(TIMEOUT);
                        connection.setRequestProperty("Authorization", token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        int responseCode = connection.getResponseCode();
                        String responseMessage = connection.getResponseMessage();
                        Logger.i(TAG, "[APIs][recordings]get Recording file POST to URL: " + url);
                        Logger.i(TAG, "[APIs][recordings]get Recording file Response: " + responseCode + " - " + responseMessage);

                        if(responseCode == HttpURLConnection.HTTP_OK) {
                            // The path is fixed, so every download overwrites the same
                            // RecordingFile.wav and only the latest recording stays on disk. It
                            // needs to be played or copied before the next download starts.
                            String filePath = context.getFilesDir() + "/" + "RecordingFile" + ".wav";
                            File downloadingMediaFile = new File(filePath);

                            //creating stream
                            try (FileOutputStream outFile = new FileOutputStream(downloadingMediaFile, false);
                                 InputStream in = connection.getInputStream()) {
                                byte[] buffer = new byte[1024];
                                int length = 0;

                                // read returns -1 at the end of the stream, which ends the loop.
                                // The copy moves at most 1024 bytes per pass.
                                while((length = in.read(buffer)) > 0){
                                    outFile.write(buffer,0,length); // writing to file
                                }
                                outFile.flush();
                            }

                            // Reached only after the try-with-resources block has closed both
                            // streams, so the file is complete when the listener reads it.
                            listener.getRecordingFileResult(RESULT_SUCCESS, recordingId);

                        }else {
                            listener.getRecordingFileResult(RESULT_FAILED, -1);
                        }
                    }
                    catch(IOException e){
                        // An IOException during copying can leave a partial file on disk while
                        // failure is reported.
                        listener.getRecordingFileResult(RESULT_FAILED, -1);
                        Logger.e(TAG, "[APIs][recordings] exception: " + e.getMessage());
                    }
                    finally {
                        // Runs on every path out of the try, including failures.
                        if (connection != null) connection.disconnect();
                    }
                }
            }
        })).start();
    }

    /**
     * Asks the server to delete one recording with an HTTP DELETE. The locally downloaded file is
     * left untouched.
     */
    public static void deleteRecordingFile(final Context  context,
                                           final RecordingListener listener, final int recordingId){

        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = pref.getString(Utility.PREF_KEY_ACCESS_TOKEN, "");
        final String domainUrl = pref.getString(Utility.PREF_KEY_CONTACT_URL, "");

        (new Thread(new Runnable(){
            @Override
            public void run() {

                if (!((TextUtils.isEmpty(token)) || (TextUtils.isEmpty(domainUrl)))) {
                    HttpsURLConnection connection = null;
                    try{
                        URL url = new URL("https://" + domainUrl + ":3310/mobile/recordings" + "/" + recordingId );
                        Logger.i(TAG, "[APIs][recordings] Request URL = " + url);
                         connection =  HttpSecureHandler.Companion.createConnection(url);
                        connection.setRequestMethod("DELETE");
                        connection.setConnectTimeout(TIMEOUT);
                        connection.setReadTimeout(TIMEOUT);
                        connection.setRequestProperty("Authorization", token);
                        connection.setRequestProperty("Content-Type", "application/json");

                        int responseCode = connection.getResponseCode();
                        String responseMessage = connection.getResponseMessage();
                        Logger.i(TAG, "[APIs][recordings]delete Recording POST to URL: " + url);
                        Logger.i(TAG, "[APIs][recordings]delete Recording Response: " + responseCode + " - " + responseMessage);

                        // Only 200 counts as deleted. A 204 No Content reply, for example, is
                        // reported as RESULT_FAILED with id -1.
                        if(responseCode == HttpURLConnection.HTTP_OK){
                            listener.deleteRecordingFileResult(RESULT_SUCCESS, recordingId);

                        }else {
                            listener.deleteRecordingFileResult(RESULT_FAILED, -1);
                        }
                        connection.disconnect();
                    }
                    catch(IOException e){
                        listener.deleteRecordingFileResult(RESULT_FAILED, -1);
                        Logger.e(TAG, "[APIs][recordings] delete failed, exception: " + e.getMessage());
                    }

                }
            }
        })).start();

    }

    /**
     * Adapts getRecordingFile to DownloadRecordingFileListener. The anonymous listener forwards
     * only getRecordingFileResult, because getRecordingFile calls no other callback. A null
     * listener simply drops the result.
     */
    public static void downloadRecordingFileById(int id, Context context, DownloadRecordingFileListener listener){
        RecordingUtil.getRecordingFile(context, new RecordingListener() {
            @Override
            public void getRecordList(int result, List<RecordData> recordList) {

            }

            @Override
            public void getRecordingFileResult(int result, int recordingId) {
                if(listener != null){
                    listener.onResult(result,recordingId);
                }
            }

            @Override
            public void deleteRecordingFileResult(int result, int recordingId) {

            }

            @Override
            public void getRecordingFeatureCode(int result, String codeString) {

            }

        }, id);
    }
}
