/*
 * Performs the app's server API calls on an IntentService worker thread: onHandleIntent maps the
 * intent's action name to one handler, each handler sends a request to port 3310 of the configured
 * domain, and the result goes back through the intent's ResultReceiver. Depending on the handler,
 * token and domain come from private shared preferences (access_token, contacts_url) or from
 * UCConfig info. onHttpResponse and onHttpError pack results into Bundles keyed by HttpFacade
 * constants, and both do nothing when no receiver was sent. Most requests run synchronously, so
 * intents are handled one after another; the DND upload finishes on a thread of its own.
 */
package org.linphone.manager.http;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Pair;

import java.io.File;
import java.net.HttpURLConnection;

import org.linphone.manager.UCCertsManager;
import org.linphone.manager.UCConfig;
import org.linphone.newstyle.datamodel.CtrlDNDState;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

public class HttpService extends IntentService {

    public final static String NAME = "HttpService";
    public final static String TAG = "[HttpService]";
    /**
     * Extra key under which HttpFacade stores the ResultReceiver; onHandleIntent reads it back.
     */
    public final static String RESULT_RECEIVER = "ABUC_HTTP_SERVICE_RECEIVER";
    public final static int HTTP_REQUEST_KEY = 1001;

    /**
     * No-argument constructor, which the system uses to create the service; it does not turn on
     * intent redelivery.
     */
    public HttpService() {
        super(NAME);
    }

    /**
     * Only this constructor turns on redelivery, so a service created with it gets its last intent
     * again when it is restarted after being killed.
     */
    public HttpService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can arrive when the system restarts the service; nothing is sent, because
        // there is no receiver to read.
        if( intent == null ){
            Logger.e(TAG, "Intent on NullReference.");
            return;
        }

        // May be null; every handler passes it on, and the reply helpers then skip sending.
        ResultReceiver rec = intent.getParcelableExtra(RESULT_RECEIVER);
        // The action must be exactly one Action name; valueOf throws for any other string before
        // the switch is reached.
        HttpFacade.Action action = HttpFacade.Action.valueOf(intent.getAction());
        switch(action) {
            case FETCH_DND:
                fetchApiDNDState(rec);
                break;
            case UPLOAD_DND:
                uploadApiDNDState(rec, intent.getStringExtra(HttpFacade.KEY_PARAMETER));
                break;
            case REQUIRE_INFO:
                requireInfo(rec);
                break;
            case DEVICE_INFO:
                uploadDeviceInfo(rec);
                break;
            case CALL_LOG_SYNC:
                syncCallLogs( rec );
                break;
            case CALL_LOG_CHECK_SYNC_STATUS:
                syncCallLogStatus(rec );
                break;
            case CALL_LOG_DELETE:
                deleteCallLog( rec, intent.getStringExtra(HttpFacade.KEY_PARAMETER));
                break;
            case CALL_LOG_DELETE_ALL:
                deleteAllCallLog( rec );
                break;
            case GET_CERTIFICATE:
                getCertificate(rec);
                break;
            // Only UNKNOWN reaches this branch, because every other constant has its own case.
            default:
                Logger.e(TAG, "Undefine Action: "+action.name());
        }
    }

    /**
     * ACTION_CODE_SUCCESS means the HTTP exchange completed, not that the status was 2xx, so
     * receivers must check KEY_HTTP_STATUS_CODE themselves.
     */
    private void onHttpResponse(ResultReceiver callback, HttpFacade.Action action, int code, String msg, String body)
    {
        if( callback == null ){return;}
        Bundle data = new Bundle();
        data.putString(HttpFacade.KEY_ACTION_NAME, action.name());
        data.putInt(HttpFacade.KEY_HTTP_STATUS_CODE, code);
        data.putString(HttpFacade.KEY_RESPONSE, body);
        data.putString(HttpFacade.KEY_HTTP_STATUS_MESSAGE, msg);
        callback.send(HttpFacade.ACTION_CODE_SUCCESS, data);
    }

    /**
     * Sent for failures reported through onError; this bundle holds no status code.
     */
    private void onHttpError(ResultReceiver callback, HttpFacade.Action action, String errMsg)
    {
        if( callback == null ){return;}
        Bundle data = new Bundle();
        data.putString(HttpFacade.KEY_ACTION_NAME, action.name());
        data.putString(HttpFacade.KEY_ERROR_MESSAGE, errMsg);
        callback.send(HttpFacade.ACTION_CODE_FAILED, data);
    }

    /**
     * Builds the URL from https, the stored contacts_url host, port 3310 and the postfix. Missing
     * preferences fall back to empty strings, so an empty domain leaves the host part empty and
     * the Authorization header empty.
     */
    private HttpDef createHttpDef(String postfix, String tag){
        final SharedPreferences sf = getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
        final String token = sf.getString("access_token", "");
        final String domain = sf.getString("contacts_url", "");
        final String url = "https://"+domain+":3310"+postfix;
        Logger.i(TAG, tag +", Request URL = "+url);
        return HttpDef.init(url, token, domain);
    }

    /**
     * Sends a POST with no body to the check-sync endpoint and forwards the reply unparsed.
     */
    private void syncCallLogStatus( final ResultReceiver rec ){
        final HttpFacade.Action fromAction = HttpFacade.Action.CALL_LOG_CHECK_SYNC_STATUS;
        final String TAG_APIS = "[APIs]["+"call-log-check-sync-status"+"]";
        createHttpDef("/mobile/call-log/checkSync/mobile", TAG_APIS).post()
                .setDefaultRequestProperty()
                .fetch(new HttpDef.OnHttpResponse() {
            @Override
            public void response(int code, String message, String resBody) {
                Logger.i(TAG, TAG_APIS + " ,[POST] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                onHttpResponse(rec, fromAction, code, message, resBody);
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, TAG_APIS + ", [POST] Failed! Error: "+error );
                onHttpError(rec, fromAction, error);
            }
        });
    }

    /**
     * Same shape as syncCallLogStatus but on the sync endpoint; the worker thread blocks until the
     * response arrives or a timeout is hit.
     */
    private void syncCallLogs( final ResultReceiver rec ) {

        final HttpFacade.Action fromAction = HttpFacade.Action.CALL_LOG_SYNC;
        final String TAG_APIS = "[APIs]["+"call-log-sync"+"]";
        createHttpDef("/mobile/call-log/sync/mobile", TAG_APIS).post()
                .setDefaultRequestProperty()
                .fetch(new HttpDef.OnHttpResponse() {
                    @Override
                    public void response(int code, String message, String resBody) {
                        Logger.i(TAG, TAG_APIS + " ,[POST] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                        onHttpResponse(rec, fromAction, code, message, resBody);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, TAG_APIS + ", [POST] Failed! Error: "+error );
                        onHttpError(rec, fromAction, error);
                    }
                });
    }

    /**
     * The body is the bracketed list of start times in seconds built by HttpFacade.deleteCallLog,
     * sent unchanged.
     */
    private void deleteCallLog(final ResultReceiver rec, String parameter) {
        final HttpFacade.Action fromAction = HttpFacade.Action.CALL_LOG_DELETE;
        final String TAG_APIS = "[APIs]["+"call-log-delete-by-start-time"+"]";

        createHttpDef("/mobile/call-log/delete/bystarttime", TAG_APIS).post(parameter)
                .setDefaultRequestProperty()
                .fetch(new HttpDef.OnHttpResponse() {
                    @Override
                    public void response(int code, String message, String resBody) {
                        Logger.i(TAG, TAG_APIS + " ,[POST] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                        onHttpResponse(rec, fromAction, code, message, resBody);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, TAG_APIS + ", [POST] Failed! Error: "+error );
                        onHttpError(rec, fromAction, error);
                    }
                });
    }

    /**
     * Sends no body; the endpoint path alone selects deleting all call logs.
     */
    private void deleteAllCallLog(final ResultReceiver rec) {
        final HttpFacade.Action fromAction = HttpFacade.Action.CALL_LOG_DELETE_ALL;
        final String TAG_APIS = "[APIs]["+"call-log-delete-all"+"]";

        createHttpDef("/mobile/call-log/delete/all", TAG_APIS).post()
                .setDefaultRequestProperty()
                .fetch(new HttpDef.OnHttpResponse() {
                    @Override
                    public void response(int code, String message, String resBody) {
                        Logger.i(TAG, TAG_APIS + " ,[POST] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                        onHttpResponse(rec, fromAction, code, message, resBody);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, TAG_APIS + ", [POST] Failed! Error: "+error );
                        onHttpError(rec, fromAction, error);
                    }
                });
    }

    /**
     * Reads token and domain from the preferences directly instead of through createHttpDef, which
     * gives the same URL form.
     */
    private void fetchApiDNDState( final ResultReceiver rec){
        SharedPreferences sf = getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
        final String token = sf.getString("access_token", "");
        final String domain = sf.getString("contacts_url", "");
        final String url = "https://"+domain+":3310/mobile/dnd-state";
        final String TAG_APIS = "[APIs]["+"dnd-state"+"]";
        Logger.i(TAG, TAG_APIS + ", [GET] Request URL = "+url);
        HttpDef d = HttpDef.init(url, token, domain);
        d.get();
        d.setDefaultRequestProperty();
        d.fetch(new HttpDef.OnHttpResponse() {
            @Override
            public void response(int code, String message, String resBody) {
                Logger.i(TAG, TAG_APIS + " ,[GET] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                // Only a 200 body is stored, before the receiver is notified; an error body would
                // overwrite the local DND settings with an empty state.
                if (code == HttpURLConnection.HTTP_OK) {
                    CtrlDNDState.storeData(HttpService.this, resBody);
                }
                onHttpResponse(rec, HttpFacade.Action.FETCH_DND, code, message, resBody);
            }

            @Override
            public void onError(String error) {
                 Logger.e(TAG, TAG_APIS + ", [GET] Failed! Error: "+error );
                 onHttpError(rec, HttpFacade.Action.FETCH_DND, error);
            }
        });
    }

    /**
     * Unlike the other handlers, fetch runs on a new thread, so onHandleIntent returns before the
     * reply and the receiver is called from that thread, possibly after the service has stopped.
     */
    private void uploadApiDNDState(final ResultReceiver rec, String parameter) {
        SharedPreferences sf = getSharedPreferences("acerMobileExtension", MODE_PRIVATE);
        final String token = sf.getString("access_token", "");
        final String domain = sf.getString("contacts_url", "");
        final String url = "https://"+domain+":3310/mobile/dnd-state";
        final String TAG_APIS = "[APIs]["+"dnd-state"+"]";
        Logger.i(TAG, TAG_APIS + ", [PUT] Request URL = "+url);

        HttpDef d = HttpDef.init(url, token, domain);
        d.put(parameter);
        d.setDefaultRequestProperty();
        d.fetch(true, new HttpDef.OnHttpResponse() {
            @Override
            public void response(int code, String message, String resBody) {
                Logger.i(TAG, TAG_APIS + " ,[PUT] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                onHttpResponse(rec, HttpFacade.Action.UPLOAD_DND, code, message, resBody);
            }

            @Override
            public void onError(String error) {
                Logger.e(TAG, TAG_APIS + ",[PUT] Failed! Error: "+error );
                onHttpError(rec, HttpFacade.Action.UPLOAD_DND, error);
            }
        });
    }

    /**
     * Takes domain and token from UCConfig rather than from the shared preferences the handlers
     * above use.
     */
    private void requireInfo(final ResultReceiver rec) {
        UCConfig.Info uc = UCConfig.Companion.getInfo(this);
        final String url = "https://"+uc.getDomain()+":3310/mobile/required-info";
        final String TAG_APIS = "[APIs]["+"required-info"+"]";
        Logger.i(TAG, TAG_APIS + ", [GET] Request URL = "+url);
        HttpDef.init(uc, url)
                .get()
                .setDefaultRequestProperty()
                .fetch(new HttpDef.OnHttpResponse() {
                    @Override
                    public void response(int code, String message, String resBody) {
                        Logger.i(TAG, TAG_APIS + " ,[GET] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                        onHttpResponse(rec, HttpFacade.Action.REQUIRE_INFO, code, message, resBody);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, TAG_APIS + ", [GET] Failed! Error: "+error );
                        onHttpError(rec, HttpFacade.Action.REQUIRE_INFO, error);
                    }
                });
    }

    private void uploadDeviceInfo(final ResultReceiver rec) {
        UCConfig.Info uc = UCConfig.Companion.getInfo(this);
        final String url = "https://"+uc.getDomain()+":3310/mobile/restricted-device-info";
        // The device info's string form is both logged and sent as the POST body.
        final String deviceInfo = Utility.getDeviceInfo(this).toString();
        final String TAG_APIS = "[APIs]["+"restricted-device-info"+"]";
        Logger.i(TAG, "/mobile/restricted-device-info, [POST] Request URL = "+url+" , Upload device info = "+deviceInfo);
        HttpDef.init(uc, url)
                .post(deviceInfo)
                .setDefaultRequestProperty()
                .fetch(new HttpDef.OnHttpResponse() {
                    @Override
                    public void response(int code, String message, String resBody) {
                        Logger.i(TAG, TAG_APIS + " ,[POST] Response Code: "+code+" , message: "+message+"\nbody: "+resBody);
                        onHttpResponse(rec, HttpFacade.Action.DEVICE_INFO, code, message, resBody);
                    }

                    @Override
                    public void onError(String error) {
                        Logger.e(TAG, TAG_APIS + ", [POST] Failed! Error: "+error );
                        onHttpError(rec, HttpFacade.Action.DEVICE_INFO, error);
                    }
                });
    }

    /**
     * Downloads to the zip file location given by UCCertsManager; on success the receiver's
     * KEY_RESPONSE holds that file's absolute path rather than response text.
     */
    private void getCertificate( final ResultReceiver rec ){
        UCConfig.Info uc = UCConfig.Companion.getInfo(this);
        final String url = "https://"+uc.getDomain()+":3310/mobile/certificate/android";
        final String TAG_APIS = "[APIs]["+"get-certificate"+"]";
        Logger.i(TAG, TAG_APIS + "[GET], Request URL: "+url);

        String zipPath = UCCertsManager.FileHandler.ZIPPED_FILE.getFile(this).getPath();  // Save as is full path.
        // The same two headers setDefaultRequestProperty adds, passed as raw Pairs because
        // HttpFileDownloader takes them as an array.
        Pair token = Pair.create("Authorization", uc.getToken());
        Pair contentByJson = Pair.create("Content-Type", "application/json");

        new HttpFileDownloader(url, zipPath, new Pair[]{token, contentByJson}, new HttpFileDownloader.OnDownloadListener() {
            @Override
            public void onCompleted(int code, String message, File zipFile) {
                Logger.i(TAG, TAG_APIS+"[GET], Success, code: "+code+", message: "+message+", File Path: "+zipFile.getAbsolutePath());
                onHttpResponse(rec, HttpFacade.Action.GET_CERTIFICATE, code, message, zipFile.getAbsolutePath());
            }
            @Override
            public void onError(int code, String errorMessage) {
                Logger.i(TAG, TAG_APIS+"[GET], failed, code: "+code+" , error message: "+errorMessage);
                onHttpError(rec, HttpFacade.Action.GET_CERTIFICATE, errorMessage);
            }
        });
    }
}
