/*
 * Refreshes the first SIP account's server settings from a provisioning web service, but only when
 * at least one account exists. It first resolves a provisioning base URL: it is read from shared
 * preferences, or, if none is stored, picked by a version check that chooses one of two endpoints
 * and stores the choice. It then sends the stored main and sub extension numbers with an
 * authorization header built from them and the decrypted password. Each field of the first reply
 * entry is copied into the same preferences file. When the returned domain or port differs from
 * the stored value, account 0's domain and transport are rewritten and the SIP core re-registers.
 */
package org.linphone.newstyle;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.newstyle.util.Utility;

/**
 * IntentService handles each start request in turn on a worker thread, so the blocking HTTP calls
 * below stay off the UI thread.
 */
public class AutoProvisingService extends IntentService {
    public AutoProvisingService() {
        super("AutoProvisingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Account index 0 is written at the end, so the whole run is skipped when no account
        // exists.
        if (LinphonePreferences.instance().getAccountCount() == 0) {
            return;
        }

        Log.i("test_aws", "AutoProvisingService");
        SharedPreferences preferences = getSharedPreferences("acerMobileExtension",
                Context.MODE_PRIVATE);
        // These values come from the previous provisioning run; the old domain and port are kept
        // so a change can be detected after this run overwrites them.
        String oldExtensionNumber = preferences.getString("main_num", "");
        String oldSubExtensionNumber = preferences.getString("extension", "");
        // The password is stored encrypted and is decrypted here only to build the authorization
        // header.
        String oldPassword = Utility.decryptAES(preferences.getString(Utility.PREF_KEY_PWD, ""));
        String oldSipSrvIp = preferences.getString("domain", "");
        String oldSipSrvPort = preferences.getString("port", "");

        // Both stay empty unless the provisioning reply is parsed up to its domain and port
        // fields; the refresh check at the end relies on that.
        String sipSrvIp = "";
        String sipSrvPort = "";
        // These hold the current values of the three optional keys; the reply replaces one only
        // when it contains the same key.
        String cognitoUserPool = preferences.getString("cognito_user_pool","");
        String cognitoClientId = preferences.getString("cognito_client_id","");
        String cognitoIdentityId = preferences.getString("cognito_identity_id","");
        String provUrl = preferences.getString("prov_url",  "");
        // The endpoint choice is made once and cached under prov_url, so later runs skip the
        // version request.
        if(TextUtils.isEmpty(provUrl)){
            try {
                // Choose the API endpoint by comparing the server version with the app version
                int appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                String responseText = "";
                URL url = new URL("https://api.provision.example/prod/abuc/version");
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setReadTimeout(15000);// milliseconds
                conn.setConnectTimeout(15000);
                conn.connect();

                int resCode = conn.getResponseCode();
                // On a non-200 status the body stays empty, so no URL is chosen or cached and the
                // next run tries the version check again.
                if (resCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream, "UTF-8") );
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    responseText = sb.toString();
                    reader.close();
                    inputStream.close();
                }else {
                    Log.d("abUCLog", "provision version: "+resCode);
                }
                if (conn != null) {
                    conn.disconnect();
                }

                if (!TextUtils.isEmpty(responseText)) {
                    JSONObject jsonRoot = new JSONObject(responseText);
                    // The version arrives as a JSON string and is parsed to an int before the
                    // comparison.
                    int serverVersion = Integer.parseInt(jsonRoot.getString("abuc_android"));
                    Log.i("abUCLog", "[CheckVersion] ServerVersion: "+serverVersion);
                    // Example: with a server version of 42, an app versionCode of 42 or lower gets
                    // the production URL, while an app at 43 is newer than the server and gets the
                    // lab URL.
                    if(serverVersion >= appVersion){
                        provUrl = "https://api.provision.example/prod";
                    } else{
                        provUrl = "https://api.lab.provision.example/lab";
                    }
                    Log.i("abUCLog", "[CheckVersion] api url: "+provUrl);
                    SharedPreferences pref = getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
                    // commit() writes synchronously, so the choice is persisted before
                    // provisioning starts.
                    pref.edit().putString("prov_url", provUrl).commit();
                }

            } catch (ProtocolException e) {
                // Every failure here only prints a stack trace; provUrl keeps the value read from
                // preferences and the provisioning request below still runs.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The query carries the stored sub extension as ext and the main number as main, giving
        // for example "?ext=201&main=1000" after the provisioning URL.
        String url = String.format("%s?ext=%s&main=%s", Utility.getApiUrl(provUrl, Utility.PROVISION),
                oldSubExtensionNumber, oldExtensionNumber);
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", Utility.genAuthHeader(oldExtensionNumber, oldSubExtensionNumber,
                    oldPassword));
            conn.setRequestProperty("Content-Type", "application/json");
            // Timeouts are 30 seconds here, against 15 seconds for the version check.
            conn.setReadTimeout(30000);// milliseconds
            conn.setConnectTimeout(30000);
            conn.connect();

            String responseText = "";
            int respCode = conn.getResponseCode();
            if (respCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseText = sb.toString();
                reader.close();
                inputStream.close();
            }else {
                Log.d("abUCLog", "AutoProvisingService ResponseCode: "+respCode);
            }
            if (conn != null) {
                conn.disconnect();
            }

            // Fields are read and saved one after another, so a missing required key throws after
            // the earlier fields are already committed, and a partial reply leaves some
            // preferences updated.
            if (!TextUtils.isEmpty(responseText)) {
                JSONObject jsonRoot = new JSONObject(responseText);

                // The status object must exist or getJSONObject throws and nothing is saved; its
                // contents are not used.
                jsonRoot.getJSONObject("status");
                JSONArray jsonArrayContents = jsonRoot.getJSONArray("contents");
                // Only the first entry of contents is used; an empty array throws before anything
                // is stored.
                JSONObject jsonContents = jsonArrayContents.getJSONObject(0);

                String orgName = jsonContents.getString("org_name");
                preferences.edit().putString("org_name", orgName).commit();

                // The local is set before later fields are read, so the change check at the end
                // sees the new domain even if a later key is missing.
                sipSrvIp = jsonContents.getString("domain");
                preferences.edit().putString("domain", sipSrvIp).commit();
                String contactsUrl = jsonContents.getString("contacts_url");
                preferences.edit().putString("contacts_url", contactsUrl).commit();
                String type = jsonContents.getString("type");
                preferences.edit().putString("type", type).commit();
                sipSrvPort = jsonContents.getString("port");
                preferences.edit().putString("port", sipSrvPort).commit();
                String sipSrvTransport = jsonContents.getString("transport");
                preferences.edit().putString("transport", sipSrvTransport).commit();

                // The XMPP token is stored encrypted, in the same way as the password.
                String xmppToken = Utility.encryptAES(jsonContents.getString("xmpp_token"));
                preferences.edit().putString("xmpp_token", xmppToken).commit();

                String xmppUrl = jsonContents.getString("xmpp_url");
                preferences.edit().putString("xmpp_url", xmppUrl).commit();

                String xmppPort = jsonContents.getString("xmpp_port");
                preferences.edit().putString("xmpp_port", xmppPort).commit();

                String xmppVh = jsonContents.getString("xmpp_vh");
                preferences.edit().putString("xmpp_vh", xmppVh).commit();

                String prefix = jsonContents.getString("prefix");
                preferences.edit().putString("prefix", prefix).commit();

                // When any of these three keys is absent, the previously stored value stays in
                // place.
                if(jsonContents.has("cognito_user_pool")){
                    cognitoUserPool = jsonContents.getString("cognito_user_pool");
                    preferences.edit().putString("cognito_user_pool", cognitoUserPool).commit();
                }
                if(jsonContents.has("cognito_client_id")){
                    cognitoClientId = jsonContents.getString("cognito_client_id");
                    preferences.edit().putString("cognito_client_id", cognitoClientId).commit();
                }
                if(jsonContents.has("cognito_identity_id")){
                    cognitoIdentityId = jsonContents.getString("cognito_identity_id");
                    preferences.edit().putString("cognito_identity_id", cognitoIdentityId).commit();
                }
            }
        } catch (Exception e) {
            // Any failure, including network errors, is only logged; the check below then runs
            // with whatever domain and port were parsed before it.
            e.printStackTrace();
        }

        // Example: a stored domain of a.example and a reply domain of b.example with the same port
        // trigger a refresh. An identical reply, or one that failed before the domain, leaves the
        // account untouched.
        if (!TextUtils.isEmpty(sipSrvIp) && !oldSipSrvIp.equals(sipSrvIp) ||
                !TextUtils.isEmpty(sipSrvPort) && !oldSipSrvPort.equals(sipSrvPort)) {
            Log.i("abUCLog", "[AutoProvising] Refresh Login data");
            final LinphonePreferences linphonePrefs = LinphonePreferences.instance();
            //step 1: set domain
            // A reply that broke off before "port" keeps the port stored before this run
            linphonePrefs.setAccountDomain(0, sipSrvIp + ":" + (TextUtils.isEmpty(sipSrvPort) ? oldSipSrvPort : sipSrvPort));
            //step 2: set transport
            String defaultUdpTransport = preferences.getString("transport",
                    getString(R.string.pref_transport_udp_key));
            // The transport comes from the reply saved above; the UDP resource key is used only
            // when no transport has ever been stored.
            linphonePrefs.setAccountTransport(0, defaultUdpTransport);
            //step 3: apply to SIP stack
            LinphoneManager.getLc().refreshRegisters();
        }
    }
}
