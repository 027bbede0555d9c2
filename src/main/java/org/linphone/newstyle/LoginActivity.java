/*
 * Presents a login form with three fields (phone or domain, extension, password) and turns their
 * contents into a saved SIP account. The fields can be typed in or filled from an https deep link,
 * a Branch link or a QR scan. A login click checks permissions and the network, then hands the
 * phone and password to LoginUtil.parseLoginInfo. On success its listener starts LoginTask, which
 * in the background clears old accounts, fetches an access token, runs a device restriction check
 * and saves the new account, then opens LinphoneMainActivity. The steps pass tokens, credentials
 * and provisioning values to each other through one private SharedPreferences file, and hide()
 * cancels the running tasks.
 */
package org.linphone.newstyle;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.BluetoothManager;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LogEvents;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.keystore_sys.aes.AESUtil;
import org.linphone.manager.http.HttpSecureHandler;
import org.linphone.newstyle.util.AccountUtil;
import org.linphone.newstyle.util.FirebaseAnalyticsUtility;
import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.LoginUtil;
import org.linphone.newstyle.util.Utility;

public class LoginActivity extends BaseActivity{
    public static final String TAG = "LoginActivity";
    /**
     * Set to this in onCreate and used for dialogs, toasts and preferences, including from the
     * background threads of the tasks.
     */
    private Context mContext;
    private Intent mIntent;

    private EditText mPhoneEdt;
    private EditText mExtensionEdt;
    private EditText mPasswordEdt;
    private Button mLoginBtn;
    private ImageView mPhoneClear;
    private ImageView mExtensionClear;
    private ImageView mPasswordClear;
    private ProgressBar mLoginProgress;
    private TextView mForgetText;
    /**
     * hide() wipes saved data only while this is non-null, so its presence decides whether
     * cancelling a login also clears the account and preferences.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Request code passed to startActivityForResult for the QR scanner and matched again in
     * onActivityResult.
     */
    private final int REQ_QRCODE = 0;
    private final String SCHEME_ABUC = "abuc";
    private final String SCHEME_HTTPS = "https";
    /**
     * Keys looked up both as URI query parameters and as Branch link JSON fields in onStart.
     */
    private final String KEY_DOMAIN = "$domain";
    private final String KEY_USR = "$user";
    /**
     * Never used as a key directly: getPwdDecryptKey passes it through Utility.old_decryptAES, and
     * the result is the parameter name under which the password arrives.
     */
    private final String ENCRYPT_KEY_PWD = "pUIdpSFRZv2vsepczgVMuC==";
    private final String KEY_MODE = "$mode";
    /**
     * Compared case-insensitively with mLoginMode after a successful LoginTask to set the trial
     * flag in preferences.
     */
    private static final String MODE_TRIAL = "trial";

    /**
     * Nulled in onPostExecute and in hide(); login() cancels an unfinished instance before
     * starting another, so at most one runs through that path.
     */
    private LoginTask mLoginTask; //do login task
    /**
     * Only run from CheckVersionTask.onPostExecute when non-null; its success calls login() and
     * its failure shows an error toast.
     */
    private MainNumberTask mMainNumberTask;
    private CheckVersionTask mCheckVersionTask; // check version
    private int count = 0;
    /**
     * Provisioning values parsed by MainNumberTask; savePref persists them, and login() does
     * nothing while this map is empty.
     */
    private HashMap<String, String> mNewData = new HashMap<>();
    /**
     * Holds the previous extension and main number that savePref read before overwriting them;
     * hide(true) writes them back after clearing the preferences.
     */
    private HashMap<String, String> mOldData = new HashMap<>();
    /**
     * Text shown by mShowErrorRunnable.
     */
    private String mMessageInfo;

    /**
     * Built when the activity is constructed on the main thread, so the runnables posted to it
     * (dialogs, the permission request) run on the UI thread even when posted from a background
     * task.
     */
    private Handler mHandler = new Handler();
    /**
     * Base URL for provisioning requests; onCreate sets it and CheckVersionTask replaces it with
     * its result, which can be empty.
     */
    private String mApiUrl = "";
    /**
     * Set by checkPermission and onRequestPermissionsResult. A login click needs it to proceed,
     * and the Branch auto-login needs it before clicking.
     */
    private boolean mPermissionsGranted = false;
    /**
     * Stays empty until a deep link, Branch link or QR result supplies a non-empty mode. Later
     * sources overwrite earlier ones, and empty values never do.
     */
    private String mLoginMode = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        // finish() only schedules closing the activity; execution carries on below, so the views
        // are still bound and the listeners are still attached.
        if(LinphonePreferences.instance().getAccountCount() > 0){
            finish();
        }

        mPhoneEdt = findViewById(R.id.phone_number_input);
        mExtensionEdt = findViewById(R.id.extension_input);
        mPasswordEdt = findViewById(R.id.password_input);
        mLoginBtn = findViewById(R.id.login_btn);
        mForgetText = findViewById(R.id.forget_password);
        mPhoneClear = findViewById(R.id.phone_number_clear);
        mExtensionClear = findViewById(R.id.extension_clear);
        mPasswordClear = findViewById(R.id.password_clear);
        mLoginProgress = findViewById(R.id.login_progress);

        // Touches are discarded while another visible window covers these views, so an overlay
        // cannot tap through them.
        mPhoneEdt.setFilterTouchesWhenObscured(true);
        mExtensionEdt.setFilterTouchesWhenObscured(true);
        mPasswordEdt.setFilterTouchesWhenObscured(true);
        mLoginBtn.setFilterTouchesWhenObscured(true);
        mPhoneClear.setFilterTouchesWhenObscured(true);
        mExtensionClear.setFilterTouchesWhenObscured(true);
        mPasswordClear.setFilterTouchesWhenObscured(true);

        // One watcher for all three fields re-runs checkBtnState on every edit.
        mPhoneEdt.addTextChangedListener(mTextWatcher);
        mExtensionEdt.addTextChangedListener(mTextWatcher);
        mPasswordEdt.addTextChangedListener(mTextWatcher);
        // A single listener serves the login button, the three clear icons and the QR button,
        // dispatching on the view id.
        mLoginBtn.setOnClickListener(mLoginOnClickListener);
        mPhoneClear.setOnClickListener(mLoginOnClickListener);
        mExtensionClear.setOnClickListener(mLoginOnClickListener);
        mPasswordClear.setOnClickListener(mLoginOnClickListener);
        findViewById(R.id.qrcode_btn).setFilterTouchesWhenObscured(true);
        findViewById(R.id.qrcode_btn).setOnClickListener(mLoginOnClickListener);
        // Applies the enable and visibility rules to the fields' starting contents before any edit
        // happens.
        checkBtnState();

        // The same preference file is used by every step of the login flow and is wiped by
        // hide(true).
        SharedPreferences pref = getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        String provUrl = pref.getString("prov_url", "");
        // mApiUrl is reset here on every creation, but prov_url is written only when nothing is
        // stored, so an existing stored value is kept.
        mApiUrl = "https://api.service.example/prod";
        if(TextUtils.isEmpty(provUrl)){
            pref.edit().putString("prov_url", mApiUrl).commit();
        }
    }

    /**
     * Decrypts the constant on each call. onStart uses the result as the name of the password
     * field for both the intent URI and the Branch JSON.
     */
    private String getPwdDecryptKey() {
        return Utility.old_decryptAES(ENCRYPT_KEY_PWD);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sets mPermissionsGranted before Branch is initialised below, since the Branch callback
        // reads it to decide whether to log in automatically.
        checkPermission();

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            // Only https links are read here. Uri.getQueryParameter returns null for a missing
            // key, so absent values reach setText as null.
            if (uri != null && SCHEME_HTTPS.equals(uri.getScheme())) {
                String domain = uri.getQueryParameter(KEY_DOMAIN);
                String user = uri.getQueryParameter(KEY_USR);
                String pwd = uri.getQueryParameter(getPwdDecryptKey());
                String loginMode = uri.getQueryParameter(KEY_MODE);
                // Keeps the earlier mode when the link carries none.
                if(loginMode != null && loginMode.length() > 0){
                    mLoginMode = loginMode;
                }

                // onStart is already on the UI thread, so this runs at once. Unlike the Branch
                // path, it never clicks login automatically.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPhoneEdt.setText(domain);
                        mExtensionEdt.setText(user);
                        mPasswordEdt.setText(pwd);
                    }
                });
            }
        }

        // Starts a Branch session using the current intent's data; the callback may supply link
        // parameters that fill the fields.
        Branch branch = Branch.getInstance();
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject jsonObject, BranchError branchError) {
                // no link data when the session failed to start
                if (jsonObject == null) {
                    return;
                }
                Log.d(TAG, "jsonObj = " + jsonObject.toString());
                // optString returns an empty string for a missing key, so the emptiness checks
                // below cover absent fields.
                final String domain = jsonObject.optString(KEY_DOMAIN);
                final String user = jsonObject.optString(KEY_USR);
                final String pwd = jsonObject.optString(getPwdDecryptKey());
                String loginMode = jsonObject.optString(KEY_MODE);
                if(loginMode != null && loginMode.length() > 0){
                    mLoginMode = loginMode;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only non-empty link values overwrite the fields, so a link carrying part
                        // of the data keeps whatever is already typed.
                        if(!domain.isEmpty()){
                            mPhoneEdt.setText(domain);
                        }
                        if(!user.isEmpty()){
                            mExtensionEdt.setText(user);
                        }

                        if(!pwd.isEmpty()){
                            mPasswordEdt.setText(pwd);
                        }

                        // Logs in automatically only when permissions are granted and the link
                        // carried all three values. performClick runs mLoginOnClickListener
                        // directly.
                        if(mPermissionsGranted && !domain.isEmpty() && !user.isEmpty() && !pwd.isEmpty()){
                            mLoginBtn.performClick();
                        }
                    }
                });
            }
        }, getIntent().getData(), this);

        // The dialog's settings button opens the wireless settings through mClickSettings, and OK
        // just closes it.
        if(!Utility.isNetworkConnected(mContext)){
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.error_io_error)
                    .setMessage(R.string.error_network_unreachable)
                    .setPositiveButton(android.R.string.ok,null)
                    .setNegativeButton(R.string.settings,mClickSettings)
                    .create().show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            mIntent = intent;
            setIntent(intent);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels any running provisioning or login task; data is cleared only
        // when a progress dialog exists.
        hide(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == REQ_QRCODE){
            String phone = "";
            String extension = "";
            String pwd = "";
            String loginMode = "";
            // The result intent can be null, for example when the scanner closes without returning
            // data.
            Bundle bundle = intent != null ? intent.getExtras() : null;
            if(resultCode == RESULT_OK && bundle != null){
                phone = bundle.getString(QRCodeActivity.KEY_PHONE);
                extension = bundle.getString(QRCodeActivity.KEY_EXTENSION);
                pwd = bundle.getString(QRCodeActivity.KEY_PWD);
                loginMode = bundle.getString(QRCodeActivity.KEY_MODE);
                // An empty or missing mode from the scan keeps the current mLoginMode.
                if(loginMode != null && loginMode.length() > 0){
                    mLoginMode = loginMode;
                }
                mPhoneEdt.setText(phone);
                mExtensionEdt.setText(extension);
                mPasswordEdt.setText(pwd);

                // login
                mLoginBtn.performClick();
            }
        }
    }



    private View.OnClickListener mLoginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.login_btn) {
                // The event is logged on every tap, before any check below can stop the login.
                LogEvents.logEvent(getApplicationContext(),LogEvents.EVENT_LOGIN,LogEvents.KEY_NULL,-1);
                // READ_PHONE_STATE is checked first on its own; without it a dialog with an
                // app-settings shortcut appears and no login is attempted.
                if(!Utility.hasPermission(mContext, Manifest.permission.READ_PHONE_STATE)){

                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(R.string.permission_denied_dialog_title)
                        .setMessage(R.string.permission_denied_phone_dialog_message)
                        .setPositiveButton(android.R.string.ok,null)
                        .setNegativeButton(R.string.settings,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system's application settings list, where the user can
                                // grant the permission.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                    builder.create().show();

                }else {
                    String phone = mPhoneEdt.getText().toString();
                    String extension = mExtensionEdt.getText().toString();
                    String pwd = mPasswordEdt.getText().toString();

                    // Rejects the attempt with a toast if any field is empty, whatever path
                    // triggered the click.
                    if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(extension) || TextUtils.isEmpty(pwd)) {
                        Toast.makeText(mContext, R.string.account_empty, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Needs both a network and mPermissionsGranted; if either is missing, the same
                    // network-unreachable dialog is shown.
                    if(Utility.isNetworkConnected(mContext) && mPermissionsGranted) {
                        // The bar stays up until LoginTask finishes or the listener reports
                        // failure.
                        showProgressBar(true);
                        // Only the phone and password text are handed over; the extension the task
                        // later uses comes from the parsed result.
                        LoginUtil.parseLoginInfo(phone, pwd, mLoginInfoListener);

                    } else {
                        new AlertDialog.Builder(mContext)
                                .setTitle(R.string.error_io_error)
                                .setMessage(R.string.error_network_unreachable)
                                .setPositiveButton(android.R.string.ok, null)
                                .setNegativeButton(R.string.settings, mClickSettings)
                                .create().show();
                    }
                }
            } else if (id == R.id.phone_number_clear) {
                mPhoneEdt.setText("");
            } else if (id == R.id.extension_clear) {
                mExtensionEdt.setText("");
            } else if (id == R.id.password_clear) {
                mPasswordEdt.setText("");
            } else if (id == R.id.qrcode_btn) {
                // The scan result comes back through onActivityResult under REQ_QRCODE.
                startActivityForResult(new Intent(mContext, QRCodeActivity.class), REQ_QRCODE);
            }
        }
    };

    private LoginUtil.LoginInfoListener mLoginInfoListener = new LoginUtil.LoginInfoListener() {
        @Override
        public void getLoginInfo(final LoginUtil.LoginInfo result) {
            Log.d(TAG,"getLoginInfo result = " + result);
            // On success the parsed values are used instead of the field text, and the work moves
            // to the UI thread because the listener does not assume which thread calls it.
            if(result.result == LoginUtil.LoginInfo.RESULT_SUCCESS){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(result.result != LoginUtil.LoginInfo.RESULT_SUCCESS){
                            return;
                        }
                        String main = result.phone;
                        String extension = result.extension;
                        String password = result.pwd;
                        String transport = result.transport;
                        String srtp = result.srtp;

                        // LoginTask receives the plain password in the order domain, extension,
                        // password, transport, srtp. The enrollment store receives the password
                        // encrypted by AESUtil.
                        startLoginTask(main,extension,password,transport, srtp);
                        String enPwd = AESUtil.INSTANCE.encrypt(password);
                        AccountUtil.storeEnrollInfo(LoginActivity.this, main,extension,enPwd,transport,srtp);
                    }
                });
            }else {
                // On failure the bar is hidden and the dialog is posted through mHandler, so it is
                // shown on the UI thread.
                showProgressBar(false);
                mHandler.post(mValidationFailDialogRunnable);
            }
        }
    };

    /**
     * Shared by both offline dialogs; it opens the wireless settings screen and closes the dialog.
     */
    private DialogInterface.OnClickListener mClickSettings = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
            dialog.dismiss();
        }
    };

    private Runnable mShowErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // showError also calls hide(true), so showing this message can cancel tasks and clear
            // data.
            showError(mMessageInfo);
        }
    };

    /**
     * Posted from checkRestrictedDevice when the server answers HTTP 403. The isFinishing guard
     * stops a dialog from opening on an activity that is closing.
     */
    private Runnable mRestrictedDeviceDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.account_login_another)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
            }
        }
    };

    /**
     * Posted when LoginUtil reports that the login information could not be parsed.
     */
    private Runnable mValidationFailDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if(!isFinishing()) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.applink_activate_dialog_validation_fail)
                        .setMessage(R.string.applink_activate_dialog_validation_fail_msg)
                        .setPositiveButton(R.string.ok, null)
                        .create().show();
            }
        }
    };

    /**
     * The login button is enabled only when all three fields hold text. Each clear icon is visible
     * only while its field has text, and INVISIBLE keeps its layout space.
     */
    private void checkBtnState(){
        mLoginBtn.setEnabled(!checkInputIsEmpty());
        mPhoneClear.setVisibility(TextUtils.isEmpty(mPhoneEdt.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
        mExtensionClear.setVisibility(TextUtils.isEmpty(mExtensionEdt.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
        mPasswordClear.setVisibility(TextUtils.isEmpty(mPasswordEdt.getText().toString()) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * True as soon as any one of the three fields is empty.
     */
    private boolean checkInputIsEmpty(){
        return TextUtils.isEmpty(mPhoneEdt.getText().toString())
                || TextUtils.isEmpty(mExtensionEdt.getText().toString())
                || TextUtils.isEmpty(mPasswordEdt.getText().toString());
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            checkBtnState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The five arguments must match the indices doInBackground reads: 0 domain, 1 extension, 2
     * password, 3 transport, 4 srtp. The log line leaves out the password.
     */
    private void startLoginTask(String main, String extension, String password, String trans, String srtp){
        Log.i(TAG, "startLoginTask: " + main + ", " + extension + ", " + trans + ", " + srtp);
        mLoginTask = new LoginTask();
        mLoginTask.execute(main,extension,password,trans, srtp);
    }

    /**
     * Does nothing until MainNumberTask has filled mNewData. It then cancels any unfinished
     * LoginTask and starts a new one from the current field text.
     */
    private void login(){
        Log.i(TAG,"login");
        if(mNewData.isEmpty()) {
            return;
        }

        String main = mPhoneEdt.getText().toString();
        String extension = mExtensionEdt.getText().toString();
        String password = mPasswordEdt.getText().toString();

        if(mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED){
            mLoginTask.cancel(true);
            mLoginTask = null;
        }
        mLoginTask = new LoginTask();
        mLoginTask.execute(main,extension,password);

    }

    /**
     * hide(false) cancels tasks and closes the dialog without clearing data, so the newly saved
     * account survives. The activation flag is stored before the main screen opens and this
     * activity finishes.
     */
    public void onLoginSuccess() {
        hide(false);
        FirebaseAnalyticsUtility.recordLogin(mContext,true);
        updateActivateSuccessInfo();
        startActivity(new Intent().setClass(mContext,LinphoneMainActivity.class)
                .putExtra("isNewProxyConfig",true)
                .putExtra(LinphoneMainActivity.FORCE_SYNC_CALL_LOG, true));
        finish();
    }
    /**
     * Goes through showError, so hide(true) runs and clears account data if a progress dialog
     * exists.
     */
    public void onLoginFailed(){
        showError(R.string.registration_failed);
    }

    /**
     * hide(true) runs first, so any earlier dialog and running tasks are dropped before a
     * full-screen overlay with 200 of 255 alpha is shown.
     */
    private void show() {
        hide(true);
        mProgressDialog = ProgressDialog.show(this, null, null);
        Drawable d = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
        d.setAlpha(200);
        mProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        mProgressDialog.getWindow().setBackgroundDrawable(d);
        mProgressDialog.setContentView(R.layout.progress_dialog);
        mProgressDialog.show();
    }
    /**
     * Runs the account setup off the UI thread; the result flag decides between onLoginSuccess and
     * onLoginFailed.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts.
            super.onPreExecute();
            showProgressBar(true);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            showProgressBar(false);
            if (success) {
                // check if trial version
                if (mLoginMode != null && mLoginMode.equalsIgnoreCase(MODE_TRIAL)){
                    Logger.d(TAG, " is trial version");
                    SharedPreferences pref = mContext.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
                    pref.edit().putBoolean("pref_trial_version", true).apply();
                }
                onLoginSuccess();
            } else {
                onLoginFailed();
            }
            // Nulled so that hide() and login() treat no task as running.
            mLoginTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // clearData runs first, so every existing auth info, proxy config and account is
            // removed before the new one is attempted, even if the attempt then fails.
            Boolean result = false;
            clearData();
            String domain = params[0];
            String account = params[1];
            String pw = params[2];
            String transport = params[3];
            String srtp = params[4];
            // Defaults to UDP, and any transport other than TLS, UDP or TCP keeps it; for example
            // "WS" gives UDP.
            LinphoneAddress.TransportType transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
            if(transport.equalsIgnoreCase("TLS"))
                transportType = LinphoneAddress.TransportType.LinphoneTransportTls;
            else if(transport.equalsIgnoreCase("UDP"))
                transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
            else if(transport.equalsIgnoreCase("TCP"))
                transportType = LinphoneAddress.TransportType.LinphoneTransportTcp;

            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            // Media encryption is set to SRTP whenever a core exists; the srtp argument is only
            // logged.
            if(lc != null) {
                lc.setMediaEncryption(LinphoneCore.MediaEncryption.SRTP);
            }
            Log.d(TAG, "/authentication/login LoginTask " + "account = : " + account + ", domain = " + domain + ", transport = " + transport + ", srtp = " + srtp);

            // First step: without a token the task returns false at once.
            if(!getAccessToken(domain, account, pw)){
                return result;
            }
            final SharedPreferences prefs = mContext.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);

            // Reads back the token that getAccessToken just committed to preferences.
            String token = prefs.getString("access_token", "");
            if(token.length() > 0){
                // Second step: a non-200 answer ends the login, and a 403 also shows the
                // restricted-device dialog.
                if(!checkRestrictedDevice(domain, token)){
                    return result;
                }
            }else{
                Log.d(TAG,"get token failed for checkRestrictedDevice");
                return result;
            }

            // The push token is stored only when available, before the contact parameters are read
            // below.
            String notifToken = FirebaseInstanceId.getInstance().getToken();
            if(notifToken != null && notifToken.length() > 0){
                LinphonePreferences.instance().savePushNotificationRegistrationID(notifToken);
            }

            final String notificationContactParameters = LinphonePreferences.instance().getNotificationContactParameters();

            // The username is the extension and the domain is the full domain string, including
            // any port.
            LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
                     .setUsername(account)
                     .setDomain(domain)
                     .setPassword(pw)
                     .setTransport(transportType);
            try {

                if (notificationContactParameters != null) {
                    builder.setContactParameters(notificationContactParameters);
                }

                builder.saveNewAccount();
                // Since clearData emptied the account list, any count above zero means the save
                // worked; for example 0 accounts before and 1 after returns true.
                int count = LinphonePreferences.instance().getAccountCount();
                Logger.i(TAG, "saveNewAccount, Login Result: " + (count > 0) + " , local account count: " + LinphonePreferences.instance().getAccountCount());
                return count > 0;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "saveNewAccount Fail: " + e.toString());
                return result;
            }
        }

        /**
         * The host is the text before the first colon: "pbx.example.org:5061" gives
         * "pbx.example.org", and the request always goes to port 3310. An empty domain splits into
         * one empty token and is then rejected by the check below.
         */
        private boolean getAccessToken(String domain, String account, String pwd){
            HttpsURLConnection conn = null;
            String hostName = "";
            String[] domainTokens = domain.split(":");
            if (domainTokens.length > 0) {
                hostName = domainTokens[0];
            }
            if(TextUtils.isEmpty(domain) || TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)){
                Log.d(TAG, "user account is empty");
                return false;
            }

            try {
                URL loginUrl = new URL("https://" + hostName + ":3310/authentication/login");
                Logger.i(TAG, "[APIs], Request URL = " + loginUrl);
                conn = HttpSecureHandler.Companion.createConnection(loginUrl);
                conn.setRequestMethod("POST");
                // Both connecting and reading time out after 15 seconds.
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(15 * 1000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);

                JSONObject postParamsJson = new JSONObject();
                // The body is a JSON object with the account and password fields.
                postParamsJson.put("account", account);
                postParamsJson.put("password", pwd);

                OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                os.write(postParamsJson.toString());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();

                Logger.i(TAG, "Sent login User POST to URL: " + loginUrl);
                Logger.i(TAG, "Response: " + responseCode + " - " + responseMessage);

                // Only HTTP 200 counts; any other code returns false without reading the body.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String encodedJson = Utility.readResponse(conn).toString();
                    JSONObject jsonObject = new JSONObject(encodedJson);
                    // getString throws JSONException when the token field is missing, which is
                    // caught below and returns false.
                    String token = jsonObject.getString("token");
                    final SharedPreferences prefs = mContext.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
                    // Stores the token, the extension, the password encrypted with
                    // Utility.encryptAES and the host as contacts_url, each committed
                    // synchronously before the next step reads them.
                    prefs.edit().putString("access_token", token).commit();
                    prefs.edit().putString("extension", account).commit();
                    prefs.edit().putString(Utility.PREF_KEY_PWD, Utility.encryptAES(pwd)).commit();
                    prefs.edit().putString("contacts_url", hostName).commit();
                    Log.d(TAG, "get user token success & save user info ");
                } else {
                    Log.i(TAG, "get user token failed: HTTP resp - " + responseCode + ": " + responseMessage);
                    return false;
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }

            return true;
        }

        /**
         * Uses the same host and port 3310 as getAccessToken and sends the token unchanged as the
         * Authorization header.
         */
        private boolean checkRestrictedDevice(String domain, String token){
            HttpsURLConnection conn = null;
            String hostName = "";
            String[] domainTokens = domain.split(":");
            if (domainTokens.length > 0) {
                hostName = domainTokens[0];
            }
            try{
                String restrictUrlFormat = "https://" + hostName + ":3310/mobile/restricted-device-info";

                URL restrictedDeviceUrl = new URL(restrictUrlFormat);
                Logger.i(TAG, "[APIs][restricted-device-info] Request URL = " + restrictedDeviceUrl);
                conn = HttpSecureHandler.Companion.createConnection(restrictedDeviceUrl);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15 * 1000);
                conn.setReadTimeout(15 * 1000);
                conn.setRequestProperty("Authorization", token);
                conn.setRequestProperty("Content-Type", "application/json");

                conn.setDoOutput(true);
                JSONObject postParamsJson = new JSONObject();
                postParamsJson.put("os_type", "Android");

                SharedPreferences prefs = getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
                // Picks the device identifier by API level: ANDROID_ID from Android 10,
                // Build.getSerial() from 8.0, Build.SERIAL before that. The chosen value is both
                // sent and stored as device_unique_id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    postParamsJson.put("uuid", androidId);
                    prefs.edit().putString("device_unique_id", androidId).commit();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    postParamsJson.put("uuid", Build.getSerial());
                    prefs.edit().putString("device_unique_id", Build.getSerial()).commit();
                } else {
                    postParamsJson.put("uuid", Build.SERIAL);
                    prefs.edit().putString("device_unique_id", Build.SERIAL).commit();
                }

                // Brand, model and release string complete the device description the server
                // checks.
                postParamsJson.put("maker", Build.BRAND);
                postParamsJson.put("model", Build.MODEL);
                postParamsJson.put("osver", Build.VERSION.RELEASE);

                OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
                os.write(postParamsJson.toString());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                String responseMessage = conn.getResponseMessage();

                Logger.i(TAG, "[APIs][restricted-device-info]Check restricted device POST to URL: " + restrictedDeviceUrl);
                Logger.i(TAG, "[APIs][restricted-device-info]Check restricted device Response: " + responseCode + " - " + responseMessage);

                // 200 lets the login continue. 403 posts the restricted dialog to the UI thread
                // through mHandler, and any other code fails without a message.
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    return true;
                } else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN){
                    mHandler.post(mRestrictedDeviceDialogRunnable);
                }
                conn.disconnect();
            }catch (IOException | JSONException e){
                Logger.e(TAG, "[APIs][restricted-device-info] exception: " + e.getMessage());
            }
            return false;
        }
    }

    private class MainNumberTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onCancelled(Boolean result) {
            // Runs on the UI thread after cancellation and hides the progress and tasks with data
            // clearing.
            hide(true);
            super.onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Success moves on to login(), which relies on the mNewData this task filled; failure
            // shows a toast through showError, which also calls hide(true).
            if (result) {
                login();
            } else {
                showError(R.string.main_number_fail);
            }
            mMainNumberTask = null;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String main = params[0];
            String extension = params[1];
            String password = params[2];

            // The provisioning endpoint is derived from the current mApiUrl, which
            // CheckVersionTask sets just before this task runs.
            String strUrl = Utility.getApiUrl(mApiUrl,Utility.PROVISION);

            // For ext 100 and main 0212345678 this gives "<base>?ext=100&main=0212345678".
            String getURL = String.format("%s?ext=%s&main=%s",strUrl,extension,main);
            // Cleared before the request so that any failure leaves it empty and login() does
            // nothing.
            mNewData.clear();
            try {
                HttpsURLConnection connection = (HttpsURLConnection)new URL(getURL).openConnection();
                connection.setRequestMethod("GET");
                // The header comes from Utility.genAuthHeader using the main number, extension and
                // password.
                connection.setRequestProperty("Authorization",Utility.genAuthHeader(main,extension,password));
                connection.setRequestProperty("Content-Type","application/json");
                connection.setReadTimeout(15 * 1000);
                connection.setConnectTimeout(15 * 1000);
                connection.connect();

                int responseCode = connection.getResponseCode();
                String lines = "";
                // Any code other than 200 leaves lines empty, so the task returns false.
                if(responseCode == HttpsURLConnection.HTTP_OK){
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader tBufferedReader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
                    StringBuilder tStringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = tBufferedReader.readLine()) != null){
                        tStringBuilder.append(line);
                    }
                    lines = tStringBuilder.toString();
                    tBufferedReader.close();
                    inputStream.close();
                }else {
                    Log.d(TAG,"provision ResponseCode: " + responseCode);
                }

                if(connection != null) {
                    connection.disconnect();
                }
                if(!TextUtils.isEmpty(lines)) {

                    JSONObject provObject = new JSONObject(lines);
                    // the response must carry a status object
                    provObject.getJSONObject("status");
                    // Only the first element of contents is used. A missing array, element or
                    // required key throws JSONException, which is caught below. The three cognito
                    // keys are optional and copied only when present.
                    JSONArray contents = provObject.getJSONArray("contents");
                    JSONObject content = contents.getJSONObject(0);
                    mNewData.put("org_name", content.getString("org_name"));
                    mNewData.put("main_num", content.getString("main_num"));
                    mNewData.put("xmpp_token", content.getString("xmpp_token"));
                    mNewData.put("xmpp_vh", content.getString("xmpp_vh"));
                    mNewData.put("xmpp_url", content.getString("xmpp_url"));
                    mNewData.put("xmpp_port", content.getString("xmpp_port"));
                    mNewData.put("domain", content.getString("domain"));
                    mNewData.put("contacts_url", content.getString("contacts_url"));
                    mNewData.put("type", content.getString("type"));
                    mNewData.put("port", content.getString("port"));
                    mNewData.put("transport", content.getString("transport"));
                    mNewData.put("prefix", content.getString("prefix"));
                    if(content.has("cognito_user_pool"))
                        mNewData.put("cognito_user_pool", content.getString("cognito_user_pool"));
                    if(content.has("cognito_client_id"))
                        mNewData.put("cognito_client_id", content.getString("cognito_client_id"));
                    if(content.has("cognito_identity_id"))
                        mNewData.put("cognito_identity_id", content.getString("cognito_identity_id"));

                    // The values are saved before true is returned, so login() runs with both
                    // mNewData and the preferences filled.
                    savePref();
                    return true;
                }
            }catch (Exception e){
                e.printStackTrace();
                Log.d(TAG, "Login Fail: " + e.toString());
            }
            return false;
        }
    }

    /**
     * Chooses the provisioning base URL by comparing the installed version code with the one the
     * server publishes, then starts any prepared MainNumberTask.
     */
    private class CheckVersionTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String msg = "";
            int curVersionCode = 0;
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(getPackageName(), 0);
                // The installed version code, compared below with the server's value.
                curVersionCode = info.versionCode;

                URL url = null;
                url = new URL("https://api.service.example/prod/app/version");

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setReadTimeout(15 * 1000); // 超時毫秒數
                conn.setConnectTimeout(15 * 1000); // 連接毫秒數
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    BufferedReader tBufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder tStringBuilder = new StringBuilder();
                    String line = null;
                    while ((line = tBufferedReader.readLine()) != null) {
                        tStringBuilder.append(line);
                    }
                    msg = tStringBuilder.toString();
                    tBufferedReader.close();
                    inputStream.close();
                } else {
                    Log.d(TAG, "provision version: " + responseCode);
                }

                if (conn != null) {
                    conn.disconnect();
                }

                if (!TextUtils.isEmpty(msg)) {
                    JSONObject versionObject = new JSONObject(msg);
                    int serverVersionCode = Integer.parseInt(versionObject.getString("abuc_android"));
                    Log.i(TAG, "[CheckVersion] ServerVersion: " + serverVersionCode);
                    String newURL = "";
                    // When the server's code is equal or higher the prod base is used, otherwise
                    // the lab base; for example a server at 120 and an app at 121 gives lab.
                    if (serverVersionCode >= curVersionCode) {
                        newURL = "https://api.service.example/prod";
                    } else {
                        newURL = "https://api.lab.service.example/lab";
                    }
                    return newURL;
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Any caught failure returns an empty string.
            return "";
        }

        @Override
        protected void onPostExecute(String newAPIURL) {
            super.onPostExecute(newAPIURL);
            // The result replaces mApiUrl and prov_url even when it is empty after a failure.
            mApiUrl = newAPIURL;
            Log.i(TAG, "[CheckVersion] api url: " + mApiUrl);

            SharedPreferences pref = getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
            pref.edit().putString("prov_url", mApiUrl).commit();

            mCheckVersionTask = null;
            // Runs a MainNumberTask only if one was created beforehand, giving it the current
            // field text so provisioning uses the newly chosen base.
            if (mMainNumberTask != null) {

                String main = mPhoneEdt.getText().toString();
                String extension = mExtensionEdt.getText().toString();
                String password = mPasswordEdt.getText().toString();

                mMainNumberTask.execute(main, extension, password);
            }
        }
    }

    /**
     * Removes auth infos, proxy configs and the default proxy from the core when the manager is
     * alive, then deletes stored accounts by index up to the count read before the loop.
     */
    private void clearData(){
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.clearAuthInfos();
            lc.clearProxyConfigs();
            lc.setDefaultProxyConfig(null);
        }
        int accountNum = LinphonePreferences.instance().getAccountCount();
        for(int i = 0 ; i < accountNum; i++) {
            LinphonePreferences.instance().deleteAccount(i);
        }
    }

    /**
     * Always drops the pending error message and cancels both tasks; the rest runs only while a
     * progress dialog exists.
     */
    private void hide(boolean isCleanData) {
        mHandler.removeCallbacks(mShowErrorRunnable);

        if(mMainNumberTask != null && mMainNumberTask.getStatus() != AsyncTask.Status.FINISHED){
            mMainNumberTask.cancel(true);
        }
        mMainNumberTask = null;

        if(mLoginTask != null && mLoginTask.getStatus() != AsyncTask.Status.FINISHED){
            mLoginTask.cancel(true);
        }
        mLoginTask = null;

        if(mProgressDialog != null){
            mProgressDialog.cancel();
            mProgressDialog = null;
            if(isCleanData) {
                // Clearing wipes every preference, including the token, prov_url and the trial
                // flag. If mOldData holds an extension, that extension and its main number are
                // then written back; for example "101" and its main number survive the wipe.
                clearData();
                SharedPreferences pref = getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
                pref.edit().clear().commit();
                String extension = mOldData.get("extension");
                if (!TextUtils.isEmpty(extension)) {
                    String main = mOldData.get("main_num");
                    pref.edit().putString("extension", extension).commit();
                    pref.edit().putString("main_num", main).commit();
                }
            }
        }
    }

    /**
     * Both overloads call hide(true) before the toast, so an error also cancels tasks and may
     * clear data.
     */
    private void showError(int strId) {
        hide(true);
        Toast.makeText(mContext, strId, Toast.LENGTH_LONG).show();
    }

    private void showError(String msg) {
        hide(true);
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing without provisioning data. The main number, extension and password come from
     * the fields, the rest comes from mNewData.
     */
    private void savePref(){
        if(mNewData.isEmpty()) {
            return;
        }

        String main = mPhoneEdt.getText().toString();
        String extension = mExtensionEdt.getText().toString();
        String pwd = mPasswordEdt.getText().toString();

        SharedPreferences pref = mContext.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);

        // Keeps the previous extension and main number so hide(true) can restore them if this
        // attempt is abandoned.
        mOldData.clear();
        mOldData.put("extension",pref.getString("extension",""));
        mOldData.put("main_num",pref.getString("main_num",""));

        // Only the password and the XMPP token are encrypted with Utility.encryptAES; every other
        // value is stored as received.
        pwd =  Utility.encryptAES(pwd);

        pref.edit().putString("extension",extension).commit();
        pref.edit().putString(Utility.PREF_KEY_PWD,pwd).commit();
        pref.edit().putString("main_num",main).commit();
        pref.edit().putString("org_name",mNewData.get("org_name")).commit();
        pref.edit().putString("domain",mNewData.get("domain")).commit();
        pref.edit().putString("contacts_url",mNewData.get("contacts_url")).commit();
        pref.edit().putString("type",mNewData.get("type")).commit();
        pref.edit().putString("port",mNewData.get("port")).commit();
        pref.edit().putString("transport",mNewData.get("transport")).commit();
        String xmppToken = Utility.encryptAES(mNewData.get("xmpp_token"));
        pref.edit().putString("xmpp_token",xmppToken).commit();
        pref.edit().putString("xmpp_url",mNewData.get("xmpp_url")).commit();
        pref.edit().putString("xmpp_port",mNewData.get("xmpp_port")).commit();
        pref.edit().putString("xmpp_vh",mNewData.get("xmpp_vh")).commit();
        pref.edit().putString("prefix", mNewData.get("prefix")).commit();
        if(mNewData.containsKey("cognito_user_pool"))
            pref.edit().putString("cognito_user_pool",mNewData.get("cognito_user_pool")).commit();
        if(mNewData.containsKey("cognito_client_id"))
            pref.edit().putString("cognito_client_id",mNewData.get("cognito_client_id")).commit();
        if(mNewData.containsKey("cognito_identity_id"))
            pref.edit().putString("cognito_identity_id",mNewData.get("cognito_identity_id")).commit();
    }

    /**
     * Collects the runtime permissions still missing; BLUETOOTH_CONNECT is asked for only when the
     * Bluetooth adapter is enabled and the permission is not held.
     */
    private void checkPermission() {
        List<String> permissionList = new ArrayList<>();
        if (!Utility.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!Utility.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!Utility.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            permissionList.add(Manifest.permission.READ_CONTACTS);
        }
        if (!Utility.hasPermission(this, Manifest.permission.WRITE_CONTACTS)) {
            permissionList.add(Manifest.permission.WRITE_CONTACTS);
        }

        if (!Utility.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (BluetoothManager.isAdapterEnabled()){
            if(!BluetoothManager.isBluetoothConnectPermissionGranted(this)) {
                permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }

        // With anything missing, the flag drops to false and the request is posted, so it runs
        // after onStart returns; with nothing missing, the flag becomes true at once.
        if (permissionList.size() > 0) {
            mPermissionsGranted = false;
            final String[] permissions = permissionList
                    .toArray(new String[permissionList.size()]);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ActivityCompat.requestPermissions(LoginActivity.this,
                            permissions, Utility.PERMISSIONS_REQUEST_LAUNCH_APP);
                }
            });

        } else {
            mPermissionsGranted = true;
        }
    }

    private void loginIM() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any completed request with this code and a non-empty permission list sets
        // mPermissionsGranted and registers the contacts observer on LinphoneService.
        if (requestCode == Utility.PERMISSIONS_REQUEST_LAUNCH_APP && permissions.length != 0) {
            mPermissionsGranted = true;
            LinphoneService.instance().registerContactsContentObserver();

            // Existing accounts are cleared, and if a link or scan already filled all three fields
            // the login click is repeated now that the prompt is done.
            clearData();
            String phone = mPhoneEdt.getText().toString();
            String extension = mExtensionEdt.getText().toString();
            String pwd = mPasswordEdt.getText().toString();

            if(phone.length() > 0 && extension.length() > 0 && pwd.length() > 0) {
                mLoginBtn.performClick();
            }
        }
    }

    /**
     * Written with commit() before onLoginSuccess opens the main screen.
     */
    private void updateActivateSuccessInfo(){
        SharedPreferences pref = mContext.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        pref.edit().putBoolean("activate_success",true).commit();
    }

    /**
     * Callable from any thread, since it posts to the UI thread. Hiding the bar re-enables the
     * login button without re-checking whether the fields are empty.
     */
    private void showProgressBar(final boolean show){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginBtn.setEnabled(!show);
                mLoginProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }
}
