/*
 * Turns app-level HTTP requests into Intents for HttpService: each method sets the intent action
 * to an Action constant's name, attaches a ResultReceiver and, where needed, a string parameter,
 * then starts the service. The service reads the same action name and extras back, runs the
 * request and answers the receiver with result code ACTION_CODE_SUCCESS or ACTION_CODE_FAILED and
 * a Bundle keyed by the KEY_ constants here. deleteCallLog also turns call logs into the parameter
 * the delete endpoint receives.
 */
package org.linphone.manager.http;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import java.util.ArrayList;

import org.linphone.core.LinphoneCallLog;
import org.linphone.newstyle.util.Logger;

public class HttpFacade {

    private static final String TAG = "[HttpFacade]";

    /**
     * Keys and result codes shared with HttpService: a success bundle holds the action name,
     * status code, status message and body, and a failure bundle holds the action name and error
     * message.
     */
    public static final String KEY_ACTION_NAME = "KEY_ACTION_NAME";
    public static final String KEY_HTTP_STATUS_CODE = "KEY_HTTP_STATUS_CODE";
    public static final String KEY_RESPONSE = "KEY_RESPONSE";
    public static final String KEY_HTTP_STATUS_MESSAGE = "KEY_HTTP_STATUS_MESSAGE";
    public static final int ACTION_CODE_SUCCESS = 1001;

    public static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";
    public static final int ACTION_CODE_FAILED = 2002;

    public static final String KEY_PARAMETER = "KEY_PARAMETER";

    /**
     * The constant names double as intent actions, so renaming one changes what Action.valueOf
     * resolves in the service; no method here sends UNKNOWN, and the service handles it only in
     * its default branch.
     */
    public enum Action {
        FETCH_DND, UPLOAD_DND, REQUIRE_INFO, DEVICE_INFO, CALL_LOG_SYNC, CALL_LOG_CHECK_SYNC_STATUS, CALL_LOG_DELETE, CALL_LOG_DELETE_ALL, GET_CERTIFICATE, UNKNOWN;
    }

    /**
     * Without a receiver the request still runs, but no result is delivered, because the service
     * drops replies when no receiver extra is present.
     */
    public static void fetchApiDNDState(Context context){
        fetchApiDNDState(context, null);
    }

    public static void fetchApiDNDState(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.FETCH_DND.name());
        if( callBack != null ){
            it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        }
        context.startService(it);
    }

    /**
     * The parameter becomes the PUT body, sent with a JSON content type; this overload attaches no
     * receiver.
     */
    public static void uploadApiDNDState(Context context, String parameter){
        uploadApiDNDState(context,  null, parameter);
    }

    public static void uploadApiDNDState(Context context, ResultReceiver callBack, String parameter){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.UPLOAD_DND.name());
        if( callBack != null ){
            it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        }
        it.putExtra(HttpFacade.KEY_PARAMETER, parameter);
        context.startService(it);
    }

    public static void requireInfo(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.REQUIRE_INFO.name());
        if( callBack != null ){
            it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        }
        context.startService(it);
    }

    public static void uploadDeviceInfo(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.DEVICE_INFO.name());
        if( callBack != null ){
            it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        }
        context.startService(it);
    }

    /**
     * Unlike the DND methods, the receiver is put without a null check; a null receiver still
     * means the service sends no reply.
     */
    public static void syncCallLogs(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.CALL_LOG_SYNC.name());
        it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        context.startService(it);
    }

    public static void checkSyncStatus(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.CALL_LOG_CHECK_SYNC_STATUS.name());
        it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        context.startService(it);
    }

    /**
     * Builds the POST body as a bracketed list of call start times in seconds: each getTimestamp()
     * is divided by 1000, truncating, and joined with commas. For example, timestamps 5000 and
     * 12999 ms become [5,12], and an empty list gives [].
     */
    public static void deleteCallLog(Context context, ResultReceiver callBack, ArrayList<LinphoneCallLog> callLogs){
        StringBuilder timestampSB = new StringBuilder();
        for ( LinphoneCallLog it : callLogs ){
            final String from = it.getFrom().getDisplayName() +":"+it.getFrom().getUserName();
            final String to = it.getTo().getDisplayName() +":"+it.getTo().getUserName();
            Logger.i(TAG, "[Info], deleteCallLog(), From: "+from+" , To: "+to+" , Start-TimeStamp: "+it.getTimestamp());
            timestampSB.append(it.getTimestamp()/1000L).append(",");
        }
        // Removes the comma the loop leaves after the last entry; skipped when the list was empty.
        if( timestampSB.length() > 0 ){timestampSB.setLength(timestampSB.length()-1);}
        String timestamps = "["+timestampSB+"]";
        Logger.i(TAG, "[All Log], deleteCallLog(), Delete Size: "+callLogs.size()+" , Timestamps: "+timestamps);

        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.CALL_LOG_DELETE.name());
        it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        it.putExtra(HttpFacade.KEY_PARAMETER, timestamps);
        context.startService(it);
    }

    public static void deleteAllCallLog(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.CALL_LOG_DELETE_ALL.name());
        it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        context.startService(it);
    }

    public static void getCertificate(Context context, ResultReceiver callBack){
        Intent it = new Intent(context, HttpService.class);
        it.setAction(HttpFacade.Action.GET_CERTIFICATE.name());
        it.putExtra(HttpService.RESULT_RECEIVER, callBack);
        context.startService(it);
    }
}
