/*
 * Runs a camera QR scanner that turns a scanned code into login details and returns them to the
 * caller. Each decoded text is split: its first 8 characters finish an AES key, and the rest is
 * Base64 ciphertext. The decrypted JSON supplies an "ip" and a "code", which
 * LoginUtil.parseLoginInfo checks asynchronously. Scanning is paused while a code is being
 * processed and resumed when decryption or parsing fails. The activity finishes once the lookup
 * answers, and the extras are set only on success. The camera permission is requested on every
 * start, and the activity closes if it is denied.
 */
package org.linphone.newstyle;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.R;
import org.linphone.newstyle.util.LoginUtil;

public class QRCodeActivity extends BaseActivity {
    public static final String KEY_MODE = "mode";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_EXTENSION = "extension";
    public static final String KEY_PWD = "pwd";

    private final String FIRST_KEY_PREFIX = "cs210888";
    private BarcodeView mBarcodeView;
    /**
     * Receives every decode from the continuous scan started in onCreate. Texts shorter than 8
     * characters are dropped without pausing, so the scanner keeps running.
     */
    private BarcodeCallback mBarcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            String resultStr = result.getText();
            if(resultStr == null || resultStr.length() < 8){
                return;
            }

            // Pausing stops further callbacks while this code is decrypted and the asynchronous
            // login lookup is pending; every failure path below resumes the scanner.
            mBarcodeView.pause();
            // The first 8 characters complete the key, the rest is the Base64 ciphertext
            String firstKey = FIRST_KEY_PREFIX + resultStr.substring(0,8);
            // For a 20-character scan, the key is prefix plus characters 0–7, which is 8 + 8 = 16
            // characters (16 bytes for ASCII input), and the ciphertext is characters 8–19.
            String secondKey = resultStr.substring(8);
            String decryptString = decryptAES(firstKey, secondKey);
            // A null or empty result means decryption failed, so the scan is treated as
            // unreadable.
            if(decryptString!=null && !decryptString.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(decryptString);
                    String ip = jsonObject.optString("ip");
                    String code = jsonObject.optString("code");
                    LoginUtil.parseLoginInfo(ip, code, new LoginUtil.LoginInfoListener() {
                        @Override
                        public void getLoginInfo(LoginUtil.LoginInfo loginInfo) {
                            // Any result other than RESULT_SUCCESS still finishes the activity,
                            // but no result is set, so the caller gets the default result with no
                            // extras.
                            if(loginInfo.result == LoginUtil.LoginInfo.RESULT_SUCCESS) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // LoginActivity logs in with the server address and the activation code
                                bundle.putString(KEY_PHONE, ip);
                                bundle.putString(KEY_EXTENSION, loginInfo.extension);
                                bundle.putString(KEY_PWD, code);
                                bundle.putString(KEY_MODE, loginInfo.mode);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                            }
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    mBarcodeView.resume();
                }
            }else{
                mBarcodeView.resume();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> list) {

        }
    };
    /**
     * Checked by checkPermissions; PERMISSIONS_REQUEST is the request code matched in
     * onRequestPermissionsResult.
     */
    private final String[] PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private final int PERMISSIONS_REQUEST = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        mBarcodeView = findViewById(R.id.barcodeview);
        mBarcodeView.decodeContinuous(mBarcodeCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a permission revoked while the app was in the background is
        // asked for again.
        checkPermissions();
    }

    @Override
    protected void onResume() {
        // The camera preview runs only while the activity is in the foreground; onPause releases
        // it.
        if(mBarcodeView != null)
        {
            mBarcodeView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if(mBarcodeView != null)
        {
            mBarcodeView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean finishQRCodeActivity = false;
        if (requestCode == PERMISSIONS_REQUEST) {
            // An empty result (for example a cancelled request) leaves the flag false, so the
            // activity stays open.
            if(permissions!=null && permissions.length>0 && grantResults!=null && grantResults.length>0) {
                for (int i = 0; i < permissions.length; i++) {
                    // Only the first CAMERA entry is inspected; a denial there closes the scanner
                    // because nothing can be scanned without the camera.
                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            finishQRCodeActivity = true;
                        }
                        break;
                    }
                }
            }

            if(finishQRCodeActivity == true)
            {
                finish();
            }
        }
    }

    /**
     * Requests only the permissions not yet granted and sends no request when all are held.
     */
    private void checkPermissions() {
        List<String> permissionsRequestList = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsRequestList.add(permission);
            }
        }
        String[] needRequestPermission = permissionsRequestList
                .toArray(new String[permissionsRequestList.size()]);
        if (needRequestPermission.length > 0) {
            ActivityCompat.requestPermissions(this, needRequestPermission, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Base64-decodes deStr and decrypts it with the UTF-8 bytes of key. Any exception, such as bad
     * Base64, a key of the wrong length, bad padding or an unsupported encoding, is caught and
     * turned into an empty string, which the scan callback treats as a failed scan.
     */
    private String decryptAES(String key, String deStr) {
        try {
            SecretKeySpec skey = new SecretKeySpec(
                    key.getBytes("UTF-8"), "AES/CBC/PKCS5PADDING");
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, skey);
            byte[] decryptStr = c
                    .doFinal(Base64.decode(deStr.getBytes("UTF-8"), Base64.DEFAULT));
            return new String(decryptStr, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
