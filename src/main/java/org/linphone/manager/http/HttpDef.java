/*
 * Builds and runs one HTTPS request through chained setup calls: the constructor or an init
 * factory fixes the URL and token, a verb method sets the method and an optional body, and header
 * methods fill a table. fetch opens the connection, applies the method, timeouts and headers,
 * writes the body only when it is non-empty, then hands the status code, message and body text to
 * an OnHttpResponse. release runs at the end of every fetch and drops the connection, body and
 * headers, so an instance must be set up again before it is reused.
 */
package org.linphone.manager.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.linphone.manager.UCConfig;
import org.linphone.newstyle.util.Utility;

public class HttpDef {

    public static final String TAG = "[HttpDef]";
    public static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * response receives the status code, the reason phrase and the body text read by
     * Utility.readResponse; onError receives the message of any IOException thrown while fetch
     * runs.
     */
    public interface OnHttpResponse {
        void response(int code, String message, String resBody);
        void onError(String error);
    }

    /**
     * name() sends each constant's name to the connection unchanged as the HTTP verb.
     */
    enum Method {
        NONE, GET, POST, PUT, DELETE, UPDATE
    }

    private HttpsURLConnection mConn;
    private HostnameVerifier mHostnameVerifier;
    private SSLContext mSSLContext;
    private Method mMethod;
    private Hashtable<String, String> mReqPropsTable;
    private String mBody;
    private String mUrl;
    private String mToken;
    private String mDomainUrl;

    public HttpDef(String url, String token, String domainUrl) {
        mMethod = Method.NONE;
        mReqPropsTable = new Hashtable<>();
        mBody = "";
        mUrl = url;
        mToken = token;
        mDomainUrl = domainUrl;
    }

    public static HttpDef init(UCConfig.Info conf,String url) {
        return init(url, conf.getToken(), conf.getDomain());
    }

    public static HttpDef init(String url, String token, String domainUrl) {
        return new HttpDef(url, token, domainUrl);
    }

    /**
     * Only the connection, the TLS fields, the body and the header table are reset; URL, token and
     * method stay, so reusing the instance means adding headers and a body again.
     */
    public void release()
    {
        if( mConn != null ) {
            mConn.disconnect();
            mConn = null;
        }

        if( mMethod == Method.NONE ) {
            mMethod = Method.NONE;
        }

        if( mHostnameVerifier != null ) {
            mHostnameVerifier = null;
        }

        if( mSSLContext != null ) {
            mSSLContext = null;
        }

        mBody = "";
        mReqPropsTable.clear();
    }

    public HttpDef get() {
        mMethod = Method.GET;
        return this;
    }

    public HttpDef post(String reqBody) {
        mMethod = Method.POST;
        mBody = reqBody;
        return this;
    }

    /**
     * With an empty string fetch writes no body at all, because it skips output whenever mBody is
     * empty.
     */
    public HttpDef post(){
        post("");
        return this;
    }

    public HttpDef put(String reqBody) {
        mMethod = Method.PUT;
        mBody = reqBody;
        return this;
    }

    public HttpDef delete() {
        mMethod = Method.DELETE;
        return this;
    }

    public HttpDef update() {
        mMethod = Method.UPDATE;
        return this;
    }

    public HttpDef setMethod(Method method)
    {
        mMethod = method;
        return this;
    }

    /**
     * Keeps the caller's table itself, not a copy, so later addRequestProperty calls and release,
     * which clears the table, change that same table.
     */
    public HttpDef setRequestProperty(Hashtable<String, String> reqPropsTable) {
        mReqPropsTable = reqPropsTable;
        return this;
    }

    public HttpDef addRequestProperty(String key, String value){
        mReqPropsTable.put(key, value);
        return this;
    }

    /**
     * Authorization carries the raw token with no prefix added; both puts overwrite any earlier
     * values under the same keys.
     */
    public HttpDef setDefaultRequestProperty() {
        mReqPropsTable.put("Authorization", mToken);
        mReqPropsTable.put("Content-Type", "application/json");
        return this;
    }

    /**
     * With useOtherThread the call returns at once and the callback runs on the new thread, which
     * uses this same instance and its connection field.
     */
    public void fetch(boolean useOtherThread, final OnHttpResponse callBack) {
        if( useOtherThread ) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    fetch(callBack);
                }
            });
            t.start();
        }else{
            fetch(callBack);
        }
    }

    /**
     * Blocks the calling thread until the response has been read or a timeout is hit, up to 15 s
     * for connecting and 15 s for each read.
     */
    public void fetch(OnHttpResponse callBack) {
        try {
            URL url = new URL(mUrl);
            mConn = HttpSecureHandler.Companion.createConnection(url);

            // Method, timeouts and headers are set before getOutputStream or getResponseCode opens
            // the connection, because HttpURLConnection rejects these changes once it is
            // connected.
            mConn.setRequestMethod(mMethod.name());
            mConn.setConnectTimeout(HttpDef.DEFAULT_TIMEOUT_MS);
            mConn.setReadTimeout(HttpDef.DEFAULT_TIMEOUT_MS);

            Iterator<Map.Entry<String, String>> it = mReqPropsTable.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> next = it.next();
                mConn.setRequestProperty(next.getKey(), next.getValue());
            }

            if( !mBody.isEmpty() ) {
                mConn.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(mConn.getOutputStream());
                out.write(mBody);
                out.flush();
                out.close();
            }

            int code = mConn.getResponseCode();
            String msg = mConn.getResponseMessage();
            callBack.response(code, msg, Utility.readResponse(mConn).toString());
        }catch (IOException e){
            callBack.onError(e.getMessage());
        }catch (Exception e ){
            e.printStackTrace();
        }
        // Runs after the try block on every path, so the connection is disconnected and the
        // headers and body are cleared whatever the outcome.
        release();
    }

}
