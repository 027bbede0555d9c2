/*
 * Changes the account password from three fields: current, new and confirmation. The button is
 * enabled only while all three hold text. Clicking it checks that the new password and the
 * confirmation match, then starts a ChangePwTask. The task shows a full-screen spinner and sends a
 * GET request with the passwords, main number and extension in the query string to the password
 * API derived from the stored provisioning URL. It returns a string resource id. onPostExecute
 * hands that id to showDialog, whose OK button removes the spinner and, on success, finishes the
 * host activity with RESULT_OK.
 */
package org.linphone.newstyle.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.newstyle.util.Utility;

public class SettingsChangePwFragment extends Fragment {
    private EditText mOldPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;
    private Button mChangePwBtn;
    private LinphonePreferences mPrefs;
    private ChangePwTask mChangePwTask;
    private ProgressDialog mProgressDialog;

    /**
     * Rechecks the button state on every edit in any of the three fields.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            checkBtnState();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Returns a fresh fragment with no arguments set.
     */
    public static SettingsChangePwFragment newInstance(int index) {
        return new SettingsChangePwFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_change_password, container, false);
        mOldPassword = view.findViewById(R.id.current_pw);
        mNewPassword = view.findViewById(R.id.new_pw);
        mConfirmPassword = view.findViewById(R.id.confirm_new_pw);
        mChangePwBtn = view.findViewById(R.id.change_password_btn);

        // Runs before the listeners are attached, so an empty form starts with the button
        // disabled.
        checkBtnState();
        mOldPassword.addTextChangedListener(mTextWatcher);
        mNewPassword.addTextChangedListener(mTextWatcher);
        mConfirmPassword.addTextChangedListener(mTextWatcher);

        mPrefs = LinphonePreferences.instance();
        mChangePwBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = mOldPassword.getText().toString();
                String newPassword = mNewPassword.getText().toString();
                String confirmPw = mConfirmPassword.getText().toString();
                // Checks run in order, legality and then match. A failed check shows a message and
                // sends no request.
                if (!isPasswordLegal(newPassword)) {
                    showDialog(R.string.change_password_check);
                    return;
                } else if (!newPassword.equals(confirmPw)) {
                    showDialog(R.string.change_password_not_match);
                    return;
                }
                changePassword(oldPassword, newPassword, confirmPw);
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The button is enabled only when no field is empty. Whitespace counts as text.
     */
    private void checkBtnState() {
        mChangePwBtn.setEnabled(!checkInputIsEmpty());
    }

    private boolean checkInputIsEmpty() {
        if (TextUtils.isEmpty(mOldPassword.getText().toString()) || TextUtils.isEmpty(mNewPassword.getText().toString()) || TextUtils.isEmpty(mConfirmPassword.getText().toString())) {
            return true;
        }

        return false;
    }

    private void changePassword(String oldPassword, String newPassword, String confirmPw) {
        // A new task is created per click because an AsyncTask instance can execute only once.
        mChangePwTask = new ChangePwTask();
        mChangePwTask.execute(oldPassword, newPassword, confirmPw);
    }

    // Password rules are not enforced; every password is accepted.
    private boolean isPasswordLegal(String password) {
        return true;
    }

    private void showDialog(int messageId) {
        // Only the success message finishes the host activity with RESULT_OK. Any other message
        // leaves the form open for another try. In both branches the spinner stays behind the
        // alert until OK is tapped.
        if (messageId == R.string.change_password_success) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(messageId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hideProgressDialog();
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }).show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(messageId)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hideProgressDialog();
                        }
                    }).show();
        }

    }

    private void showProgressDialog() {
        // Stretches the dialog window to full screen over a colorE background at alpha 200 of 255,
        // then swaps in the progress_dialog layout.
        mProgressDialog = ProgressDialog.show(getActivity(), null, null);
        Drawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.colorE));
        colorDrawable.setAlpha(200);
        mProgressDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mProgressDialog.getWindow().setBackgroundDrawable(colorDrawable);
        mProgressDialog.setContentView(R.layout.progress_dialog);
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // The null check makes repeated calls harmless. Clearing the field lets the next
        // showProgressDialog start afresh.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * Takes the old, new and confirmation passwords as params[0..2]. Returns the string resource
     * id of the message to show.
     */
    private class ChangePwTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onCancelled(Integer result) {
            // onPostExecute does not run after cancellation, so the spinner is hidden here.
            hideProgressDialog();
            super.onCancelled(result);
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // After the user has left the screen there is no activity to show the dialog on.
            if (isAdded()) showDialog(result);
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Reads the main number, extension and provisioning URL from shared preferences.
            // Missing keys become "".
            Context context = getActivity().getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String username = sp.getString(Utility.PREF_KEY_MAINNUM, "");
            String extension = sp.getString(Utility.PREF_KEY_EXT, "");
            String url = sp.getString(Utility.PREF_KEY_PROV_URL, "");
            String oldPassword = params[0];
            String newPassword = params[1];
            String newConfirmPassword = params[2];
            // The encrypted form is stored only if the server answers 200.
            String enCryptPassword = Utility.encryptAES(newPassword);

            Log.d("pwdebug", "change password requested");
            Log.d("pwdebug", "main = " + username + " ext = " + extension);
            // Every value except the fixed act=change is passed through Uri.encode. For example, a
            // password "a b" is sent as "a%20b".
            String serverUrl = String.format("%s?oldpwd=%s&newpwd=%s&main=%s&act=%s&ext=%s", Utility.getApiUrl(url, Utility.PWD),
                    Uri.encode(oldPassword), Uri.encode(newPassword), Uri.encode(username), "change", Uri.encode(extension));
            // Defaults to the failure message, so any exception in the request returns it.
            Integer result = R.string.change_password_failed;

            getString(R.string.change_password_failed);
            HttpsURLConnection conn = null;
            try {
                // The cast needs an https URL. An http URL yields a connection that fails the
                // cast, is caught below, and returns the failure message.
                conn = (HttpsURLConnection) new URL(serverUrl).openConnection();
                conn.setRequestMethod("GET");
                // The Authorization header is built from the old password, so the request is
                // authenticated with the current credentials.
                conn.setRequestProperty("Authorization", Utility.genAuthHeader(username, extension, oldPassword));
                conn.setRequestProperty("Content-Type", "application/json");
                // Both timeouts are 15 000 ms.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.connect();
                int responseCode = conn.getResponseCode();
                Log.i(Utility.TAG, "Change password ResponseCode: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The new password is stored as soon as 200 arrives, before the body is read.
                    // commit is synchronous, which is acceptable on this background thread.
                    sp.edit().putString(Utility.PREF_KEY_PWD, enCryptPassword).commit();
                    InputStream responseStream = conn.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
                    StringBuilder responseBody = new StringBuilder();
                    String string;
                    try {
                        // Lines are joined without separators. The body is only logged.
                        while ((string = in.readLine()) != null) {
                            responseBody.append(string);
                        }
                    } finally {
                        in.close();
                        responseStream.close();
                    }

                    Log.i(Utility.TAG, "Change password success: " + responseBody.toString());
                    result = R.string.change_password_success;
                } else if (responseCode == 413 || responseCode == 412) {
                    result = R.string.wrong_password;
                } else {
                    result = R.string.change_password_failed;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including exceptions, to release the connection.
                if (conn != null) conn.disconnect();
            }
            return result;
        }
    }
}
