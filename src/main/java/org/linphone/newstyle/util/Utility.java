package org.linphone.newstyle.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.arch.core.util.Function;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ContactsManager;
import org.linphone.LinphoneContact;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneNumberOrAddress;
import org.linphone.LinphonePreferences;
import org.linphone.R;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.keystore_sys.UCKeystoreSysManager;
import org.linphone.manager.UCCertsManager;
import org.linphone.manager.UCThreadPool;
import org.linphone.manager.http.HttpSecureHandler;
import org.linphone.newstyle.LinphoneMainActivity;

/**
 * All members are static and the class keeps no instance state. Loading it runs the static
 * initializer, which loads the native library. If that library is missing, the class fails to
 * initialize.
 */
public class Utility {
    public static final String TAG = "abUCLog";

    /**
     * Name of the private preferences file that almost every helper below opens. Exceptions are
     * the video-call marks, which use SHARED_PREFERENCE_CALLLOG_NAME, and the referral cache,
     * which uses SHARED_PREFERENCE_BRANCH_IO_NAME.
     */
    public static final String SHARED_PREFERENCE_NAME = "acerMobileExtension";
    public static final String PREF_KEY_IS_ADD_PREFIX_DIALOUT = "is_add_prefix_dialout";
    public static final String PREF_KEY_DIALOUT_PREFIX_NUMBER = "dialout_prefix_number";

    /** Keys for FCM ID of Cloud Push Notification */
    public static final String PREF_KEY_FCM_TOKEN = "fcm_token";

    /** Keys for MC login */
    public static final String PREF_KEY_TRANSPORT = "transport";
    public static final String PREF_KEY_EXT = "extension";
    public static final String PREF_KEY_PROV_URL = "prov_url";
    public static final String PREF_KEY_TYPE = "type";
    public static final String PREF_KEY_DOMAIN = "domain";
    public static final String PREF_KEY_PORT = "port";
    public static final String PREF_KEY_PREFIX = "prefix";

    /** Access token and contact_url from /pwd */
    public static final String PREF_KEY_ACCESS_TOKEN = "access_token";
    public static final String PREF_KEY_CONTACT_URL = "contacts_url";
    public static final String PREF_KEY_MAINNUM = "main_num";

    /** User information */
    public static final String PREF_KEY_PWD = "YWJ1Yy1wYXNzd29yZCA=";
    public static final String OLD_PREF_KEY_PWD = "password";
    public static final String PREF_KEY_DEVICE_UNIQUE_ID = "device_unique_id";

    public static final String PREF_KEY_COMPANY_NAME = "company_name";
    public static final String PREF_KEY_COMPANY_NUMBER = "company_number";
    public static final String PREF_KEY_ORG = "org_name";

    /** Last select number when placing a call */
    public static final String PREF_KEY_LAST_NUMBER = "key_lasy_number";

    public static final String PREF_KEY_CAMERA_PERMISSION_GRANTED = "granted_camera_permission";

    public static final String PREF_KEY_ACTIVATE_SUCCESS = "activate_success";

    /** Company Contact */
    public static final String PREF_KEY_CONTACT_SORT_TYPE = "pref_contact_sort_type";
    public static final String PREF_KEY_ADD_CONTACT_ALERT = "add_contact_alert";
    public static final String PREF_KEY_VCARD_VERSION = "vcard_version";

    public static final String PREF_KEY_FORCE_UPDATE_COMPANY_CONTACT =
            "PREF_KEY_FORCE_UPDATE_COMPANY_CONTACT";

    /** XMPP */
    public static final String PREF_KEY_XMPP_URL = "xmpp_url";
    public static final String PREF_KEY_XMPP_PORT = "xmpp_port";
    public static final String PREF_KEY_XMPP_VH = "xmpp_vh";
    public static final String PREF_KEY_XMPP_TOKEN = "xmpp_token";
    public static final String PREF_KEY_USER_POOL = "cognito_user_pool";
    public static final String PREF_KEY_CLIENT_ID = "cognito_client_id";
    public static final String PREF_KEY_IDENTITY_ID = "cognito_identity_id";

    public static final String PREF_KEY_DO_NOT_DISTURB = "donot_disturb";
    public static final String PREF_KEY_DO_NOT_DISTURB_STATUS = "do_not_disturb_status";
    public static final String PREF_KEY_DO_NOT_DISTURB_SCHEDULE = "do_not_disturb_schedule";
    public static final String PREF_KEY_DO_NOT_DISTURB_START_TIME = "do_not_disturb_start_time";
    public static final String PREF_KEY_DO_NOT_DISTURB_END_TIME = "do_not_disturb_end_time";
    public static final int SYSTEM_DND_IS_OFF = 0;

    /** Display unread missed call count on the dialer tab */
    public static final String PREF_KEY_UNREAD_MISSED_CALL_COUNT = "unread_missedcall_count";

    public static final String PREF_KEY_MESSAGE_REMINDER = "pref_message_reminder";

    public static final String PREF_KEY_REQUEST_VIDEO_CALL = "request_video_call";
    public static final String PREF_KEY_IS_TRANSFER = "PREF_KEY_IS_TRANSFER";
    public static final String PREF_KEY_USE_APP_RINGS = "PREF_KEY_USE_APP_RINGS";

    public static final String PREF_KEY_TRIAL_VERSION = "pref_trial_version";

    /** Ringtone setting for default ringtone and pattern ringtone */
    public static final String PREF_KEY_SETTING_DEFAULT_RINGTONE = "pref_setting_default_ringtone";

    public static final String PREF_KEY_CALL_RECORDING_NOTIFICATION = "call_recording_notification";

    public static final String PREF_KEY_FEATURE_CODES = "PREF_KEY_FEATURE_CODES";

    /**
     * Holds the server's feature list as one string. isSupportFeature and the isSupport* helpers
     * test it with String.contains against the PBX_SERVER_SUPPORT_* codes. Matching is by
     * substring, not by whole token, and a missing entry reads as "", which makes every check
     * false.
     */
    public static final String PREF_KEY_SERVER_SUPPORT_FEATURE = "pbx_server_support_feature";

    /**
     * Last page index user choose.
     */
    public static final String PREF_KEY_LAST_PAGE_INDEX = "select_last_page_index";

    public static final String PREF_KEY_BRANCH_IO_PACKAGE_NAME = "PREF_KEY_BRANCH_IO_PACKAGE_NAME";

    public static final String PREF_KEY_LEGAL_TERMS_AGREE = "legal_terms_agree";

    public static final String DOWNLOAD_ABS_PATH = "/storage/emulated/0/Download";

    /** Request codes for runtime permissions */
    public static final int PERMISSIONS_REQUEST_LAUNCH_APP = 5001;
    public static final int PERMISSION_REQUEST_BLUETOOTH_CONNECT = 6001;

    // Sound Settings
    public static final String PREF_KEY_SETTING_MIC_GAIN_VALUE =
            "PREF_KEY_SETTING_MIC_GAIN_VALUE";

    public static final String PREF_KEY_SETTING_DEFAULT_H264 =
            "PREF_KEY_SETTING_DEFAULT_H264";

    public static final String PREF_KEY_CERTIFICATION_VERSION = "PREF_KEY_CERTIFICATION_VERSION";
    public static final String FEATURE_CONFIG_CERT_VERSION = "cert_version";

    public static final String BROADCAST_ACTION_ACCOUNT_UPDATE = "BROADCAST_ACTION_ACCOUNT_UPDATE";
    public static final String BROADCAST_ACTION_NEW_ACCOUNT_KEY = "newAccount";

    public static final String PREF_KEY_SETTING_FOREGROUND_MODE = "PREF_KEY_SETTING_FOREGROUND_MODE";

    public static final String CUSTOM_CALL_HEADER_VIDEO = "video";
    public static final String CUSTOM_CALL_HEADER_AUDIO = "audio";

    public static final int CALL_TYPE_AUDIO = 0;
    public static final int CALL_TYPE_VIDEO = 1;

    /**
     * Name of the custom SIP header that isRemoteVideoCall reads from the remote call params. Its
     * value is compared, ignoring case, with CUSTOM_CALL_HEADER_VIDEO.
     */
    public static final String KEY_CUSTOM_CALL_HEADER = "X-Call-Type";

    // FOR INTERCOM OPEN DOOR
    public static final String PBX_CALL_NUMBER_ANONYMOUS = "anonymous";
    /**
     * Stores a slash-separated list of extensions such as "201/305/". isSupportIntercomExtensions
     * tests it entry by entry and writes its result under the _ENABLE key.
     */
    public static final String PREF_KEY_INTERCOM_EXTENSIONS = "PREF_KEY_INTERCOM_EXTENSIONS";
    public static final String PREF_KEY_INTERCOM_EXTENSIONS_ENABLE = "PREF_KEY_INTERCOM_EXTENSIONS_ENABLE";
    public static final String FEATURE_CODES_OPEN_DOOR = "opendoor";

    /** Feature codes for attended transfer */
    public static final String FEATURE_CODES_ATTENDED_TRANSFER = "atxfer";
    public static final String FEATURE_CODES_ATTENDED_TRANSFER_ABORT = "atxferabort";

    /**
     * Prefix for per-call boolean entries in the calllog preferences file. The call id, or the
     * timestamp when there is no id, is appended, so "abc" gives the key pref_video_call_id_abc.
     */
    public static final String PREF_KEY_VIDEO_CALL_ID = "pref_video_call_id_";

    /** Set expire time of register to server */
    public static final String REGISTER_EXPIRES_TIME = "3600";
    public static final String REGISTER_EXPIRES_TIME_CHINA = "500";

    /** Select a contact to send IM */
    public static final int SELECT_CONTACT_TO_IM = 2001;
    public static final String VERSION_API_URL =
            "https://apis.pbx-service.example/prod/abuc/version";

    /**
     * Default base used by getApiUrl when no host is given. PROD_API_URL is the same value under a
     * second name.
     */
    public static final String API_URL =
                "https://apis.pbx-service.example/prod";

    public static final String LAB_API_URL =
                "https://apis.lab.pbx-service.example/lab";

    /** Port of the PBX server API */
    public static final int PBX_SERVER_API_PORT = 3310;

    /** HTTP request format function parameters */
    public static final int PROVISION                   = 0;
    public static final int PWD                         = 1;

    public static final String PBX_SERVER_SUPPORT_VOICE_MAIL = "VOICEMAIL";
    public static final String PBX_SERVER_SUPPORT_CUSTOMIZED_MSG = "CUSTOMIZEDMSG";
    public static final String PBX_SERVER_SUPPORT_VIDEO_CALL = "VIDEOCALL";
    public static final String PBX_SERVER_SUPPORT_RECORDING = "CALL_RECORDING";
    public static final String PBX_SERVER_SUPPORT_FOREGROUND_MODE = "FOREGROUNDMODE";
    public static final String PBX_SERVER_SUPPORT_INTERCOM_OPEN_DOOR = "INTERCOM_OPEN_DOOR";
    public static final String PBX_SERVER_SUPPORT_ATTENDED_TRANSFER = "ATTENDED_TRANSFER";
    public static final String PBX_SERVER_SUPPORT_WITHOUT_VIDEO_CALL_WORKAROUND = "WITHOUT_VIDEO_CALL_WORKAROUND";
    public static final String PBX_SERVER_SUPPORT_MOBILE_DND  = "MOBILE_DND";
    public static final String PBX_SERVER_SUPPORT_ABUC_DND  = "ABUC_DND";

    /** Show ignore battery optimizations for Doze Mode */
    public static final String PREF_KEY_SHOW_IGNORE_BATTERY_OPTIMIZATIONS = "ignore_battery_optimizations";

    public static final String PREF_KEY_SUPPORT_VIDEO_DIAL_PAD = "PREF_KEY_SUPPORT_VIDEO_DIAL_PAD";

    /** Ignore closing camera for abnormal device list (SM-A505GN) */
    public static final String ABNORMAL_CAMERA_LIST_MODELS =
            "SM-A505GN";

    public static final String SHARED_PREFERENCE_CALLLOG_NAME = "calllog";

    public static final int INCOMING_TIME_OUT_SECONDS = 600;
    public static final int REQUEST_CAMERA_PERMISSION = 1001;
    /**
     * Computed as 1000 × 60 × 30 = 1,800,000, which is thirty minutes when read as milliseconds.
     */
    public static final int KEEP_ALIVE_PERIOD = (1000 * 60 * 30);
    public static final String INCOMING_NOTIFICATION_BUTTON_ACTION_ACCEPT = "accept";
    public static final String INCOMING_NOTIFICATION_BUTTON_ACTION_REJECT = "reject";

    public static final String GOOGLE_DNS_SERVER = "8.8.8.8";

    /** Info for Branch.io */
    public static final String SHARED_PREFERENCE_BRANCH_IO_NAME = "branch_referral_shared_pref";
    static {
        // Runs once, when the class is first used. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialization fails. Every
        // later use of Utility, not only getKey and getIV, then fails too.
        System.loadLibrary("native-lib");
    }

    /**
     * getApiUrl appends one of these entries to a base URL. An index other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String API_FUNCTION[] = {
            /** HTTP request format function parameters */
            "/provision",                   // PROVISION
            "/pwd",                         // PWD
    };
    public static final String PROD_API_URL = API_URL;
    /**
     * The value equals HTTP 403 Forbidden.
     */
    public static final int PBX_SERVER_RESPONSE_RESTRICTED_DEVICE = 403;

    public static final String HELP_PAGE_URL = "https://help.uc-service.example/app?space=ABUC&product=abUC&locale=";

    /**
     * Encrypt & Decrypt with the Android Keystore.
     */
    public static String encryptAES(String plainText){
        return UCKeystoreSysManager.encrypt(plainText);
    }

    /**
     * The pair is a thin pass-through to the keystore manager. This wrapper adds no error
     * handling, so any failure behaviour and the text format are whatever the manager gives. Data
     * written by old_encryptAES is not readable here, because the key differs.
     */
    public static String decryptAES(String cipherText){
        return UCKeystoreSysManager.decrypt(cipherText);
    }

    /**
     * Legacy AES/CBC encryption with key and IV taken from native code.
     */
    public static String old_encryptAES(String text) {
        // Key and IV strings from native code become UTF-8 bytes. AES needs a key of 16, 24 or 32
        // bytes, and CBC needs a 16-byte IV. Any other length makes init throw, and that ends in
        // the catch below.
        try {
            String key = getKey();
            String iv = getIV();

            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

            // PKCS5 padding always adds 1 to 16 bytes, up to a whole 16-byte block. A 5-byte text
            // becomes 16 cipher bytes, and a 16-byte text becomes 32. Base64.DEFAULT wraps the
            // output at 76 characters and ends it with a newline.
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));

            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e){
            // Any failure, including a null text that throws inside getBytes, returns null here.
            // old_decryptAES returns "" on failure instead, so callers must handle both results.
            return null;
        }
    }

    public static String old_decryptAES(String text){
        try {
            String key = getKey();
            String iv = getIV();

            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
            // The input is Base64-decoded first, then decrypted with the same native key and IV,
            // so only text produced by old_encryptAES with those same native values decodes
            // correctly.
            byte[] decrypted = cipher.doFinal(Base64.decode(text.getBytes("UTF-8"), Base64.DEFAULT));
            return new String(decrypted, "UTF-8");
        } catch (Exception e){
            // A wrong key, corrupted text, bad padding or invalid Base64 all end up here as an
            // empty string, so it cannot be told apart from an empty plaintext.
            return "";
        }
    }

    /**
     * Use native to get AES key & IV to avoid expose key & iv.
     */
    private static native String getKey();
    /**
     * Both values come from the library loaded in the static initializer. old_encryptAES and
     * old_decryptAES round-trip only while these return the same strings.
     */
    private static native String getIV();
    /**
     * Hide the soft keyboard shown for the given view.
     */
    public static void hideInputMethod(View v) {
        // Uses the view's window token, so the view must be attached to a window for the hide to
        // act. The flag value 0 adds no conditions on when the keyboard is hidden.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    /**
     * Unlike the View overload, this only sets the window's soft-input mode to always hidden. It
     * does not call InputMethodManager to dismiss a keyboard already on screen.
     */
    public static void hideInputMethod(Activity context) {
        context.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    /**
     * For checking user granted permission.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null) return false;
        // Stays true below API 23 (M). There, permissions are granted at install time and no
        // runtime check exists, so a declared permission counts as granted.
        boolean isGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return isGranted;
    }

    /**
     * For notify user granted permission.
     */
    public static void showPermissionDialog(Context context, String permission) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        String msg = context.getString(R.string.permission_denied_msg);
        // Only CAMERA and RECORD_AUDIO get their own message, and any other permission keeps the
        // generic text. A switch on a null String throws NullPointerException, so permission must
        // not be null.
        switch (permission) {
            case Manifest.permission.CAMERA:
                msg = context.getString(R.string.permission_denied_msg_camera);
                break;
            case Manifest.permission.RECORD_AUDIO:
                msg = context.getString(R.string.permission_denied_msg_record);
                break;
        }
        // The OK button has no listener and only dismisses the dialog. The context must be able to
        // show a window, normally an Activity.
        dialogBuilder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * MD5 hex digest of the given text.
     */
    public static String getMd5(final String text) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // Each char is encoded as one US-ASCII byte, so text.length() is passed as the byte
            // count to update. A null text throws NullPointerException before hashing.
            digest.update(text.getBytes(Charset.forName("US-ASCII")), 0, text.length());
            byte[] mdbytes = digest.digest();
            // Signum 1 makes BigInteger read the 16 digest bytes as a positive number. The format
            // string pads to mdbytes.length << 1 = 32 hex digits, so leading zero bytes survive; a
            // digest starting with 0x0f prints "0f…" and not "f…".
            BigInteger bigInt = new BigInteger(1, mdbytes);
            // Create Hex String
            return String.format("%0" + (mdbytes.length << 1) + "x", bigInt);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * @param con, contains the result from server
     * @return the data to be parsed
     */
    public static StringBuffer readResponse(HttpURLConnection con) {
        StringBuffer sb = new StringBuffer();
        try {
            /** Create InputStreamReader to get response by InputStream */
            InputStream input = con.getInputStream();
            // InputStreamReader without a charset uses the platform default, which is UTF-8 on
            // Android. getInputStream throws for HTTP error statuses, so a non-2xx body lands in
            // the catch and gives an empty buffer.
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = in.readLine()) != null) {
                // readLine drops "\r\n" or "\n", and each line then gets "\n" back. The result
                // therefore always ends in a newline, even if the body did not. An IOException
                // partway through returns what was read so far.
                sb.append(line + "\n");
            }
            // Close to release Socket Resources.
            in.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * This is only for Company Contact.
     */
    public static LinphoneContact parseCompanyContact(String vCard) {
        LinphoneContact contact = new LinphoneContact();
        contact.setCompanyContacts(true);
        // The card is split on "\n" only, so a card with CRLF line endings keeps a trailing "\r"
        // on every value stored below.
        String temp[] = vCard.split("\n");
        int i = 0;
        for (i = 0; i < temp.length; i++) {
            // Each field is matched by line prefix, and its value is everything after the first
            // colon. "FN;CHARSET=UTF-8:Ann Lee" gives "Ann Lee". A line with no colon gives
            // indexOf -1 and substring(0), which keeps the whole line as the value.
            if (temp[i].startsWith("FN")) {
                String s = temp[i].substring(temp[i].indexOf(":") + 1);
                if (!s.isEmpty()) {
                    contact.setFullName(s);
                }
            } else if (temp[i].startsWith("TEL;TYPE=ISDN")) {

                String s = temp[i].substring(temp[i].indexOf(":") + 1);
                if (!s.isEmpty()) {
                    contact.setCompanyExtension(s);
                }
            } else if (temp[i].startsWith("TEL;TYPE=CELL")) {

                String s = temp[i].substring(temp[i].indexOf(":") + 1);
                if (!s.isEmpty()) {
                    contact.setCompanyPhoneNumber(s);
                }
            } else if (temp[i].startsWith("TEL;TYPE=WORK")) {

                String s = temp[i].substring(temp[i].indexOf(":") + 1);
                if (!s.isEmpty()) {
                    contact.setCompanyWorkNumber(s);
                }
            } else if (temp[i].startsWith("ORG;CHARSET")) {
                String s = temp[i].substring(temp[i].indexOf(":") + 1);
                if (!s.isEmpty()) {
                    contact.setCompanyOrganization(s);
                }
            } else if (temp[i].startsWith("TEL;TYPE=NEWCELL")) {
                // Each extra mobile number is joined to the phone number set so far with ';'. A
                // CELL line with 0911 followed by a NEWCELL line with 0922 gives "0911;0922", so
                // the result depends on the order of lines in the card.
                String s = temp[i].substring(temp[i].indexOf(":") + 1);
                if (!s.isEmpty()) {
                    String mobile = contact.getCompanyPhoneNumber();
                    mobile = mobile + ";" + s;
                    contact.setCompanyPhoneNumber(mobile);
                }
            }
        }

        // A card without a non-empty FN yields null, even if it had numbers, so callers must skip
        // null results.
        if (contact.getFullName() == null || contact.getFullName().isEmpty())
            return null;
        return contact;
    }
    /**
     * @param url
     * @param exten
     * @param otp
     * @param action
     * @param content: request content.
     * @return http connection
     */
    public static HttpURLConnection connectToHttp(final String url, String exten, String otp,
                                           String action, String content) {
        String checkCode;
        Date date = new Date();
        String time;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // The full 14-digit local time goes into the checkcode, while the body's "time" field
        // carries only shortTime, the last six digits HHmmss. A time ending 093005 sends "093005".
        time = formatter.format(date);
        String shortTime = time.substring(8);

        // The checkcode is the MD5 hex of "exten:otp:time". For example, exten 201 and otp 1234
        // hash "201:1234:" followed by the 14-digit time string.
        checkCode = exten + ":" + otp + ":" + time;
        String md5code = getMd5(checkCode);
        HttpURLConnection con = null;
        /** Operation may fail, Use try ... catch */
        try {
            /** Create URL object and pass in the addr of server */
            URL sendUrl = new URL(url);
            StringBuffer param = new StringBuffer();
            // The JSON is built by concatenation. content must be empty or a run of "key":"value",
            // pairs that each end in a comma, because the checkcode follows directly. exten and
            // action are inserted unescaped, so they must not contain quotes or backslashes.
            String requestContent = "{"
                    + "\"exten\":\"" + exten + "\","
                    + "\"action\":\"" + action + "\","
                    + "\"time\":\"" + shortTime + "\","
                    + content
                    + "\"checkcode\":\"" + md5code + "\"" + "}";

            /** Use jsonString=+info format */
            param.append("jsonString=").append(URLEncoder.encode(requestContent, "UTF-8"));

            /**
             * Use HttpURLConnection for HTTP connection. Invoking URL object's
             * openConnection() can be used to complete the similar
             * HttpURLConnection creation, while configuration needs to be
             * separately set up for POST and GET,
             * Details:
             * 1 URLConnection is a general operation based on URL architecture
             * of URLConnection. It can be used for HTTP ~ a transmission mode
             * or protocol of HTTP.
             * 2 Will return according to the type of URL. If it protocol is
             * HTTP, a HttpURLConnection Object will be returned, which handles
             * connecting to reply with HTTP GET method;
             * URLConnection thru defaulting BufferReader, will connect and
             * reply to Web. */
            con = (HttpURLConnection) sendUrl.openConnection();
            con.setRequestMethod("POST");
            /** Set whether reads from con and writes into con */
            con.setDoInput(true);
            con.setDoOutput(true);
            /** Set content type to "URL-encoded form", to be
             * "application/x-www-form-urlencoded" by default and write form
             * data is postde here. */
            con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            /** Set content length to be param about the letter length of
             * String in Byte[]. */
            con.setRequestProperty("Content-length", String.valueOf(param.length()));

            /** Set read time-out and connection time-out values to 15 secs */
            con.setReadTimeout(15000);
            con.setConnectTimeout(15000);

            /** Write the param to communication flow */
            OutputStream out = con.getOutputStream();
            // getBytes uses the platform default charset. The text is already URL-encoded here, so
            // it contains only ASCII and the byte count equals param.length().
            out.write(param.toString().getBytes());
            out.flush();
        } catch (IOException e) {
            // Errors are swallowed and the connection is still returned. It is null if the URL was
            // malformed or opening failed, and it may be partly written otherwise. Callers must
            // check for null and then read the reply, for example with readResponse.
            e.printStackTrace();
        }
        /** Can not be closed here, must be carried out following operations */
        return con;
    }

    /**
     * Extracts the user part of a SIP address. "sip:201@pbx" splits at '@' into "sip:201", then at
     * ':' into "201"; "sip:201.5@pbx" also drops everything after the dot, giving "201". "201@pbx"
     * has no colon and stays "201". Without '@', "sip:201" gives "201" and "201" is returned
     * unchanged.
     */
    public static String getSipNumber(String addr) {
        String result;
        if (addr.contains("@")) {
            result = addr.split("@")[0];
            if (result.contains(":")) {
                result = result.split(":")[1];
                if (result.contains("."))
                    result = result.split("\\.")[0];
            }
        } else {
            if (addr.contains(":"))
                result = addr.split(":")[1];
            else
                result = addr;
        }
        return result;
    }

    public static boolean isExtNumberSame(LinphoneAddress addr1, LinphoneAddress addr2){
        // Compares only the user parts from getSipNumber, so sip:201@a and sip:201@b count as the
        // same extension.
        return getSipNumber(addr1.asStringUriOnly()).equals(getSipNumber(addr2.asStringUriOnly()));
    }

    /**
     * Check network connects end of network connection by using another method
     * to judge (Notice permission: <uses-permission android:name=
     * "android.permission.ACCESS_NETWORK_STATE"></uses-permission>).
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network gives null and is treated as disconnected. A network that exists but
        // is still connecting also gives false through isConnected.
        if (mNetworkInfo != null) {
            return mNetworkInfo.isConnected();
        }
        return false;
    }

    /**
     * Get the name of the default ringtone of the given type, as the settings show it.
     */
    public static CharSequence getRingtoneName(Context context, int type) {
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        /** here ringtoneValue maybe equals to the real RingtoneName */
        String ringtoneName = context.getString(R.string.ringtone_unknown);
        if (ringtoneUri == null) {
            /** Ringtone deactivated */
            ringtoneName = context.getString(R.string.ringtone_silent);
        } else {
            Cursor cursor = null;
            try {
                // Only media-store URIs are queried for a title. Any other authority leaves cursor
                // null, so the name stays ringtone_unknown.
                if ("media".equals(ringtoneUri.getAuthority())) {
                    /** Pick the "title" from the Media content provider */
                    cursor = context.getContentResolver().query(ringtoneUri,
                            new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
                }
                // Covers both a skipped query, where cursor is null, and an empty result, where
                // moveToFirst is false; either way the default name is kept.
                if (cursor != null && cursor.moveToFirst()) {
                    ringtoneName = cursor.getString(0);
                }
            } catch (SQLiteException e) {
                /** do nothing */
            } catch (IllegalArgumentException e) {
                /** do nothing */
                /** finally close cursor to recycle it */
            } finally {
                // Query failures from SQLite or a bad argument leave the unknown name in place.
                // The finally block closes the cursor whichever branch ran.
                if (cursor != null)
                    cursor.close();
            }
        }
        return ringtoneName;
    }

    /** Draw a vector drawable into a bitmap */
    public static Bitmap getBitmap(VectorDrawableCompat vectorDrawable) {
        // createBitmap throws IllegalArgumentException for a width or height of 0 or less. The
        // drawable must therefore have a positive intrinsic size; a drawable that reports -1
        // cannot be used here.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /** Calculate pop window position */
    public static int[] calculatePopWindowPos(Context context, final View anchorView, final View contentView) {
        final int[] xy = new int[2];
        int[] anchorLoc = new int[2];
        // get anchor view position
        anchorView.getLocationOnScreen(anchorLoc);
        // get anchor view width and height
        final int anchorViewWidth = anchorView.getWidth();
        final int anchorViewHeight = anchorView.getHeight();
        // get screen width and height
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        display.getSize(outPoint);
        int screenWidth = outPoint.x;
        // Calculate pop window size
        contentView.measure(0, 0);
        int windowWidth = contentView.getMeasuredWidth();
        int windowHeight = contentView.getMeasuredHeight();
        // Set x
        if (anchorLoc[0] < (screenWidth/2)){
            xy[0] = anchorLoc[0];
        }else {
            xy[0] = screenWidth - windowWidth - (screenWidth - anchorLoc[0] - anchorViewWidth );
        }
        // Set y
        if (anchorLoc[1] < windowHeight * 2.5){
            xy[1] = anchorLoc[1] + anchorViewHeight;
        }else {
            xy[1] = anchorLoc[1] - (anchorViewHeight);
        }
        return xy;
    }

    /**
     * Generate [AuthHeader].
     */
    public static String genAuthHeader(String mainNum, String userName, String password) {
        /** Make the JSON Object to send to the server */
        JSONObject jsonObj = new JSONObject();

        /** Make an Authorization header item */
        try {
            // Android's JSONObject.put with a null value removes the key rather than storing null,
            // so a null password yields JSON without a "password" field.
            jsonObj.put(PREF_KEY_MAINNUM, mainNum);
            jsonObj.put("user_name", userName);
            jsonObj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }


    /**
     * Get URL from Http REST API with host and path.
     */
    public static String getApiUrl(String url, int function) {
        if (TextUtils.isEmpty(url)) {
            return PROD_API_URL + API_FUNCTION[function];
        } else {
            return url + API_FUNCTION[function];
        }
    }
    public static void sendCloudNotificationID() {
        // getToken can return null before the push token has been generated. In that case, or for
        // an empty token, nothing is stored. Nothing is sent over the network here, and the token
        // only goes to setPushNotificationRegistrationID.
        String id = FirebaseInstanceId.getInstance().getToken();
        if (id != null && id.length() > 0) {
            LinphonePreferences.instance().setPushNotificationRegistrationID(id);
        }
    }

    public static void sendDeleteNotificationID(final Context context){
        if (isNetworkConnected(context)) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            final String token = preferences.getString(PREF_KEY_ACCESS_TOKEN, "");
            final String contact_url = preferences.getString(PREF_KEY_CONTACT_URL, "");
            final String id = FirebaseInstanceId.getInstance().getToken();
            // Returns silently when the access token, contact URL or push token is missing. Only
            // the no-network case is logged.
            if (!token.isEmpty() && !contact_url.isEmpty() && (id != null && id.length() > 0)) {
                // The request runs on a new thread because network I/O on the main thread throws
                // NetworkOnMainThreadException. The method returns before the request finishes and
                // reports no result to its caller.
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL("https://" + contact_url + ':' + PBX_SERVER_API_PORT + APIs.API_DEVICE_INFO);
                            Logger.i(TAG, "[APIs][device-info] Request URL = " + url);
                            HttpsURLConnection con = HttpSecureHandler.Companion.createConnection(url);

                            // A DELETE with a JSON body {"pn_type":"google","pn_tok":<push
                            // token>}. setDoOutput(true) is needed before getOutputStream can
                            // write that body.
                            con.setRequestMethod("DELETE");
                            con.setConnectTimeout(15000);
                            con.setReadTimeout(15000);
                            // The stored access token is sent as the whole Authorization value,
                            // with no scheme prefix added.
                            con.setRequestProperty("Authorization", token);
                            con.setRequestProperty("Content-Type", "application/json");
                            con.setDoOutput(true);
                            /** Make the JSON Object to send to the server */
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("pn_type", "google");
                            jsonObject.put("pn_tok", id);
                            /** Add JSON body to the request */
                            OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
                            os.write(jsonObject.toString());
                            os.flush();
                            os.close();
                            int responseCode = con.getResponseCode();
                            String message = con.getResponseMessage();
                            Logger.i(TAG, "[APIs][device-info]Sent Delete Notification ID to URL: " + url);
                            Logger.i(TAG, "[APIs][device-info]Response: " + responseCode + " - " + message);

                            // A non-200 reply is only logged. There is no retry, and the stored
                            // token and URL are left unchanged.
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                Logger.i(TAG, "[APIs][device-info]Sent Delete Notification ID failed: HTTP resp - " + responseCode + ": " + message);
                            }

                            con.disconnect();
                        } catch (IOException | JSONException ex) {
                            Logger.e(TAG, "[APIs][device-info] exception: " + ex.getMessage());
                        }
                    }
                });
                th.start();
            }
        } else {
            Logger.i(TAG, "No network connected to sent delete notification ID  ");
        }
    }

    public static void getCompanyInfo(final Context context){
        if (isNetworkConnected(context)) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            String companyName = preferences.getString(PREF_KEY_COMPANY_NAME, null);
            String companyNumber = preferences.getString(PREF_KEY_COMPANY_NUMBER, null);

            // The fetch runs only when the cached name or number is missing or empty. Once both
            // are stored, later calls skip the request until the entries are removed.
            if (companyName == null || companyName.isEmpty() || companyNumber == null || companyNumber.isEmpty()) {
                final String token = preferences.getString(PREF_KEY_ACCESS_TOKEN, "");
                final String contact_url = preferences.getString(PREF_KEY_CONTACT_URL, "");

                if (!token.isEmpty() && !contact_url.isEmpty()) {
                    Thread th = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL("https://" + contact_url + ':' + PBX_SERVER_API_PORT + APIs.API_COMPANY_INFORMATION);
                                Logger.i(TAG, "[APIs][company-information] Request URL = " + url);
                                HttpsURLConnection con = HttpSecureHandler.Companion.createConnection(url);

                                con.setRequestMethod("GET");
                                con.setConnectTimeout(15000);
                                con.setReadTimeout(15000);
                                con.setRequestProperty("Authorization", token);

                                int responseCode = con.getResponseCode();
                                String message = con.getResponseMessage();
                                Logger.i(TAG, "[APIs][company-information] Get Company Information to URL: " + url);
                                Logger.i(TAG, "[APIs][company-information] Response: " + responseCode + " - " + message);

                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    String result = readResponse(con).toString();
                                    // getString throws JSONException when "name" or "number" is
                                    // absent, and the catch below logs it. A JSON null value comes
                                    // back as the text "null" rather than a Java null.
                                    String name = new JSONObject(result).getString("name");
                                    String number = new JSONObject(result).getString("number");
                                    if (name != null && number != null) {
                                        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
                                        // commit writes to disk synchronously. That is done on
                                        // this worker thread, not the UI thread. The name and
                                        // number are committed by two separate edits.
                                        preferences.edit().putString(PREF_KEY_COMPANY_NAME, name).commit();
                                        preferences.edit().putString(PREF_KEY_COMPANY_NUMBER, number).commit();
                                    } else {
                                        Logger.i(TAG, "[APIs][company-information]Company information parameter is null");
                                    }

                                } else {
                                    Logger.i(TAG, "[APIs][company-information]Get Company Information failed: HTTP resp - " + responseCode + ": " + message);
                                }

                                con.disconnect();
                            } catch (IOException | JSONException ex) {
                                Logger.e(TAG, "[APIs][company-information] exception: " + ex.getMessage());
                            }
                        }
                    });
                    th.start();
                }
            }
        } else {
            Log.i(TAG, "No network connected to get company information");
        }
    }

    /** PN ID - push notification registration id */
    public static void saveFCMTokenID() {
        String id = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token exists, never its value. It saves through
        // savePushNotificationRegistrationID, whereas sendCloudNotificationID calls
        // setPushNotificationRegistrationID.
        Log.d(TAG, "FCM ID: " + (id != null ? "received" : "null"));
        if (id != null && id.length() > 0) {
            LinphonePreferences.instance().savePushNotificationRegistrationID(id);
        }
    }

    /** Get APP Version. */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;
        String version = "";
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            // Returns "" if the package lookup fails. versionName can also be null when the
            // manifest declares none.
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static boolean checkVersionIsNumeric(String[] version){
        // Every element must be a non-empty run of digits. {"1","2","10"} passes and {"1","2b"}
        // fails. An empty array returns true, because the loop never runs.
        for (String str : version) {
            if (!isNumericString(str))
                return false;
        }
        return true;
    }
    public static boolean isNumericString(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        char[] chars = str.toCharArray();

        for (char aChar : chars) {
            // Not a digit, so false
            if (!Character.isDigit(aChar)) {
                return false;
            }
        }
        return true;
    }

    public static boolean notificationListenerEnable(Context context) {
        boolean enable = false;
        String packageName = context.getPackageName();
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (flat != null) {
            // Substring match on the package name. Any entry that contains this package name
            // counts, including another package whose name has this one inside it.
            enable = flat.contains(packageName);
        }
        return enable;
    }

    public static boolean gotoNotificationAccessSetting(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context
            // or a service, start the settings screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {// If not found, try again with the explicit settings activity
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The fallback names the system settings activity directly for devices that do not
                // handle the standard action. Any failure there is logged, and false is returned.
                intent.setComponent(new ComponentName("com.android.settings",
                        "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                context.startActivity(intent);
                // true only means an activity was started. It does not mean the user granted
                // notification access; notificationListenerEnable checks that afterwards.
                return true;
            } catch (Exception fallbackException) {
                fallbackException.printStackTrace();
            }
        }
        return false;
    }

    public static void showAllowNotificationPermissionDialog(final Context context) {
        // setCancelable(false) blocks back-press and outside-tap dismissal, so the dialog closes
        // only through the Settings button. That button ignores whether
        // gotoNotificationAccessSetting succeeded.
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(R.string.permission_denied_dialog_title)
                .setMessage(R.string.allow_notification_permission)
                .setCancelable(false)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoNotificationAccessSetting(context);
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * Get storage path to save TLS Key to support Mutual TLS.
     *
     * @param context
     */
    public static String getTlsKeyDataFilePath(Context context) {
        File file = new File(context.getFilesDir(), UCCertsManager.FileHandler.ABUC_KEY.getLatestName());

        // When the certificate manager reports new-version certs, the path is returned as it
        // stands, and the file there is whatever the manager downloaded.
        if (isCertsNewVersion(context)) {
            return file.toString();
        }

        // On the bundled-key path, the key is written from the tls_key_data string array only when
        // the file does not exist yet, one array item per line. Later calls find the file and skip
        // writing.
        String TLS[] = context.getResources().getStringArray(R.array.tls_key_data);
        if (!file.exists()) {
            try {
                // If the file cannot be created, the path is still returned, though no file exists
                // there.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return file.toString();
            }
            FileWriter fWriter = null;
            BufferedWriter writer = null;
            try {
                fWriter = new FileWriter(file, false);
                writer = new BufferedWriter(fWriter);
                if (TLS != null && TLS.length > 0) {
                    for (int i = 0; i < TLS.length; i++) {
                        writer.write(TLS[i]);
                        writer.newLine();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (writer != null) writer.close();
                    if (fWriter != null) fWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return file.toString();
    }

    public static boolean isSupportDoNotDisturbSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        // MOBILE_DND and ABUC_DND are separate codes, so this check and
        // isSupportNewVersionDoNotDisturbSettings can both be true for one server string.
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_MOBILE_DND);
    }

    public static boolean isSupportNewVersionDoNotDisturbSettings(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_ABUC_DND);
    }

    public static String getTimeFormattedString(String time) {
        // The input is on the 24-hour clock ("HH"), so "12:30" shows as 12:30 PM.
        SimpleDateFormat input = new SimpleDateFormat("HH:mm");
        SimpleDateFormat output;
        Date date = null;

        try {
            // trim lets " 08:05 " parse. On a ParseException, date stays null and
            // output.format(null) throws. That exception is swallowed, so the original untrimmed
            // input is returned unchanged.
            date = input.parse(time.trim());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // "aa" is the AM/PM marker in the default locale. For Chinese it is placed before the
        // hour, and for other languages after it; "13:05" becomes "01:05 PM" in English.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            output = new SimpleDateFormat("aa hh:mm");
        } else {
            output = new SimpleDateFormat("hh:mm aa");
        }

        try {
            time = output.format(date);
        } catch (Exception ex) {

        }
        return time;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int result = googleApiAvailability.isGooglePlayServicesAvailable(context);
            // Only SUCCESS counts as available. States such as an update being required, Play
            // services being disabled, or missing return false.
            return result == ConnectionResult.SUCCESS;
        } catch (Exception ex) {
            Logger.e(TAG, "isGooglePlayServicesAvailable exception: " + ex.getMessage());
            return false;
        }
    }

    public static boolean isSupportVideoFeature(Context context) {
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        // A null context or an unset feature string returns false. The video check looks for
        // "VIDEOCALL" anywhere in the stored string.
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_VIDEO_CALL);
    }

    public static boolean isSupportVoiceMail(Context context){
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_VOICE_MAIL);
    }

    /*
     * Get all cert file and use if exists (version > 0), otherwise not use it.
     */
    public static boolean isCertsNewVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A missing entry reads as -1. The result is true only when the stored version is greater
        // than the SERVER_NOT_SUPPORT status. That status is written by
        // checkAndRetrieveLatestCertsFile when the server config has no cert_version.
        long currentVersion = preferences.getLong(PREF_KEY_CERTIFICATION_VERSION, -1);

        Logger.i(TAG, "Current Certification Version: " + currentVersion);
        return currentVersion > UCCertsManager.CertVerFlag.SERVER_NOT_SUPPORT.getStatus();
    }

    /**
     * Check the version of existing certs, invoke and get new certs file if found latest version.
     *
     * @param context
     * @param config
     * @throws Exception
     */
    public static void checkAndRetrieveLatestCertsFile(Context context, JSONObject config)
            throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A config without cert_version stores SERVER_NOT_SUPPORT. That makes isCertsNewVersion
        // false, so getTlsKeyDataFilePath falls back to the bundled key file.
        if (!config.has(FEATURE_CONFIG_CERT_VERSION)) {
            // Not support
            preferences.edit().putLong(PREF_KEY_CERTIFICATION_VERSION,
                    UCCertsManager.CertVerFlag.SERVER_NOT_SUPPORT.getStatus()).apply();
            Logger.i(Utility.TAG, "[APIs][get-certificate]Not support download certs from server, config: " + config);
            return;
        }

        // getLong throws JSONException if cert_version is not numeric. That propagates to the
        // caller, which the method allows through its throws Exception clause.
        long certVer = config.getLong(FEATURE_CONFIG_CERT_VERSION);
        long currCertVer = preferences.getLong(PREF_KEY_CERTIFICATION_VERSION,
                UCCertsManager.CertVerFlag.NOT_REGISTER_SUCCESS_YET.getStatus());

        Logger.i(Utility.TAG, "[APIs][get-certificate], certVer: " + certVer + " , currCertVer: " + currCertVer);
        // Hands the server version to the certificate manager before any decision to download.
        UCCertsManager.INSTANCE.setRetryCertVer(certVer);

        // When nothing was stored, the default NOT_REGISTER_SUCCESS_YET is written out explicitly,
        // so the preference then exists with that status.
        if (currCertVer == UCCertsManager.CertVerFlag.NOT_REGISTER_SUCCESS_YET.getStatus())
            preferences.edit().putLong(PREF_KEY_CERTIFICATION_VERSION,
                    UCCertsManager.CertVerFlag.NOT_REGISTER_SUCCESS_YET.getStatus()).apply();

        // == and < bind tighter than ||, and || binds tighter than ?:, so this reads
        // (notRegisteredYet || current < server) ? true : false. Stored 3 with server 5 is
        // expired. Stored 5 with server 5 is not expired, and a download then depends only on
        // whether the files exist.
        boolean isCertsExpired = currCertVer == UCCertsManager.CertVerFlag.NOT_REGISTER_SUCCESS_YET.getStatus() ||
                currCertVer < certVer ? true : false;
        boolean isAllCertsExists = UCCertsManager.FileHandler.Companion.isAllCertsExists(context);

        Logger.i(Utility.TAG, "[APIs][get-certificate], isCertsExpired: " + isCertsExpired + " , isAllCertsExists: " + isAllCertsExists);

        // A missing certificate file forces a download even when the version is current.
        if (isCertsExpired || !isAllCertsExists)
            retrieveLatestCertsFile(context, certVer);
    }

    public static void retrieveLatestCertsFile(Context context, long certVer) {
        // Server versions at or below the SERVER_NOT_SUPPORT status never start a download.
        if (certVer <= UCCertsManager.CertVerFlag.SERVER_NOT_SUPPORT.getStatus())
            return;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        UCCertsManager.INSTANCE.downloadLatestCerts(context);
        // Each call installs this listener on the manager, replacing any earlier one. The listener
        // captures this certVer and this preferences object.
        UCCertsManager.INSTANCE.setOnUpdateListener((isSuccess) -> {
            Logger.i(TAG, "[APIs][get-certificate], downloadLatestCerts, success: " + isSuccess);

            // On failure the stored version is left unchanged. Registers are refreshed with the
            // existing certs, and a failure dialog is shown if the main activity is present.
            if (!isSuccess) {
                LinphoneManager.ifCorePresent(LinphoneCore::refreshRegisters);
                LinphoneMainActivity.ifPresent(LinphoneMainActivity::showUpdateCertsFailedDialog);
                // The listener is a Kotlin function type returning Unit, so Unit.INSTANCE is
                // returned from the Java lambda on both paths.
                return Unit.INSTANCE;
            }

            // The new version is stored first. Then the previous certs and the downloaded zip are
            // deleted, and registers are refreshed 200 ms later on a worker thread through
            // fnDelayAction.
            preferences.edit().putLong(PREF_KEY_CERTIFICATION_VERSION, certVer).apply();
            UCCertsManager.FileHandler.Companion.deletePreviousCerts(context);
            UCCertsManager.FileHandler.ZIPPED_FILE.delete(context);
            LinphoneManager.ifCorePresent((core) -> {
                Logger.i(TAG, "[APIs][get-certificate], download and refresh certs file success, refresh LinphoneCore registers.");
                fnDelayAction(200, core::refreshRegisters);
            });
            return Unit.INSTANCE;
        });
    }

    private static String getCallIdFromCallLog (LinphoneCallLog callLog) {
        String callId = callLog.getCallId();
        // A log without a call id falls back to its timestamp, so the key stays the same for that
        // log on each call. An empty id with timestamp 12345 gives pref_video_call_id_12345.
        if (callId == null || callId.isEmpty()) {
            callId = String.valueOf(callLog.getTimestamp());
        }
        return callId;
    }

    /** Mark the call log entry as a video call */
    public static void storeVideoCallId(Context context, LinphoneCallLog callLog) {
        String callId = getCallIdFromCallLog(callLog);
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_CALLLOG_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the mark is on disk before this returns.
        // removeVideoCallId uses apply instead, which writes in the background.
        preferences.edit().putBoolean(PREF_KEY_VIDEO_CALL_ID + callId, true).commit();
    }

    public static boolean isVideoCallLog(Context context, LinphoneCallLog callLog) {
        String callId = getCallIdFromCallLog(callLog);
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_CALLLOG_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_KEY_VIDEO_CALL_ID + callId, false);
    }

    public static void removeVideoCallId(Context context, LinphoneCallLog callLog) {
        String callId = getCallIdFromCallLog(callLog);
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_CALLLOG_NAME, Context.MODE_PRIVATE);
        preferences.edit().remove(PREF_KEY_VIDEO_CALL_ID + callId).apply();
    }

    public static void clearAllVideoCallId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_CALLLOG_NAME, Context.MODE_PRIVATE);
        // Clears the whole calllog preferences file, not only keys that carry the video-call
        // prefix.
        preferences.edit().clear().apply();
    }

    public static boolean isNumber (String str) {
        // With "*", the empty string also matches, so "" returns true. Pattern.matcher(null)
        // throws NullPointerException.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static boolean isAlphabetic (String str) {
        // The whole string must be exactly one ASCII letter: "a" returns true, while "ab" and "é"
        // return false.
        Pattern pattern = Pattern.compile("[a-zA-Z]");
        return pattern.matcher(str).matches();
    }

    public static boolean isChinese (String str) {
        // The whole string must be exactly one character in the range U+4E00 to U+9FA5, so a
        // two-character string returns false.
        Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
        return pattern.matcher(str).matches();
    }

    public static boolean isSupportRecordingFeature(Context context) {
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_RECORDING);
    }

    public static boolean isSupportCustomizedMsgFeature(Context context) {
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_CUSTOMIZED_MSG);
    }

    public static boolean sendCustomizedMessage(Context context, final String callid, final String message) {
        // The request runs on the calling thread, so this must not be called from the main thread.
        // The result is true only when the server answers 200.
        if (!isNetworkConnected(context)) {
            Logger.i(TAG, "[APIs][customized-notification]No network connected to sent customized message");
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final String token = preferences.getString(PREF_KEY_ACCESS_TOKEN, "");
        final String contact_url = preferences.getString(PREF_KEY_CONTACT_URL, "");

        // Returns false without sending anything when the token, URL, call id or message is null
        // or empty.
        if (token.isEmpty() || contact_url.isEmpty() || (callid == null || callid.isEmpty()) || (message == null || message.isEmpty()))
            return false;

        try{
            URL url = new URL("https://" + contact_url + ':' + PBX_SERVER_API_PORT + APIs.API_CUSTOMIZED_NOTIFICATION);
            Logger.i(TAG, "[APIs][customized-notification] Request URL = " + url);
            HttpsURLConnection con = HttpSecureHandler.Companion.createConnection(url);

            /** Set method and params to HttpsURLConnection for POST */
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setRequestProperty("Authorization", token);
            con.setRequestProperty("Content-Type", "application/json");

            con.setDoOutput(true);
            JSONObject jsonDeviceInfo = new JSONObject();
            // The POST body is {"callid":<callid>,"content":<message>}. JSONObject escapes quotes
            // and control characters in both values.
            jsonDeviceInfo.put("callid", callid);
            jsonDeviceInfo.put("content", message);

            /** Add JSON body to POST message */
            OutputStreamWriter os = new OutputStreamWriter(con.getOutputStream());
            os.write(jsonDeviceInfo.toString());
            os.flush();
            os.close();

            /** Operate HTTP POST Request */
            int responseCode = con.getResponseCode();
            String responseMessage = con.getResponseMessage();
            Logger.i(TAG,"[APIs][customized-notification]Sent customized message to URL: " + url);
            Logger.i(TAG,"[APIs][customized-notification]Response: " + responseCode + " - " + responseMessage);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.i(TAG,"[APIs][customized-notification] Sent customized message failed: HTTP resp - "
                        + responseCode + ": " + responseMessage);

                // Only the non-200 path disconnects before returning. Exceptions from the
                // connection or the JSON go to the catch and also return false.
                con.disconnect();
                return false;
            }
        } catch (IOException | JSONException ex) {
            Logger.e(TAG,"[APIs][customized-notification] Exception: " + ex.getMessage());
            return false;
        }
        return true;
    }

    /** Search local contacts, then company contacts, by name or number */
    public static LinphoneContact searchContact(String searchString) {
        AtomicReference<LinphoneContact> foundContact = new AtomicReference<>();
        List<LinphoneContact> contacts = new ArrayList<>();
        contacts.addAll(ContactsManager.getInstance().getContacts());
        for (LinphoneContact contact : contacts) {
            // searchString is compared as given against lowercased names and numbers, so it must
            // already be lowercase to match letters. The first hit wins, and local contacts are
            // searched before company contacts.
            if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(searchString)) {
                foundContact.set(contact);
                return foundContact.get();
            }else {
                // A local contact that has not been refreshed and has no numbers is refreshed
                // first, so its numbers can be searched in the loop below.
                if (!contact.isRefreshed() && contact.getNumbersOrAddresses().size() == 0) {
                    contact.refresh();
                }
                boolean found = false;
                for (LinphoneNumberOrAddress numberOrAddress : contact.getNumbersOrAddresses()) {
                    if (numberOrAddress.getValue().toLowerCase(Locale.getDefault()).contains(searchString)) {
                        foundContact.set(contact);
                        found = true;
                        break;
                    }
                }
                if (found)
                    return foundContact.get();
            }
        }

        Object[] companyContacts = ContactsManager.getInstance().getCompanyContacts().toArray();
        for (Object companyContact : companyContacts) {
            LinphoneContact contact = (LinphoneContact) companyContact;
            if (contact.getFullName().toLowerCase(Locale.getDefault()).contains(searchString)) {
                foundContact.set(contact);
                return foundContact.get();
            }

            if (contact.getCompanyExtension() != null &&
                    contact.getCompanyExtension().toLowerCase(Locale.getDefault()).contains(searchString)) {
                foundContact.set(contact);
                return foundContact.get();
            }

            // containsToCompanyPhoneNumber returns a string, and any non-empty result counts as a
            // match on the phone-number field.
            if (contact.getCompanyPhoneNumber() != null &&
                    contact.containsToCompanyPhoneNumber(searchString).length() > 0) {
                foundContact.set(contact);
                return foundContact.get();
            }

            if (contact.getCompanyWorkNumber() != null &&
                    contact.getCompanyWorkNumber().toLowerCase(Locale.getDefault()).contains(searchString)) {
                foundContact.set(contact);
                return foundContact.get();
            }
        }
        return null;
    }

    public static boolean isSupportForegroundFeature(Context context) {
        if (context == null)
            return false;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        return serverSupportFeature.contains(PBX_SERVER_SUPPORT_FOREGROUND_MODE);
    }

    public static boolean isForegroundMode(Context context) {
        // Without Play services, foreground mode is always on, whatever the settings say. With
        // them, the server must list FOREGROUNDMODE and the user setting must be on, which
        // defaults to off. Play services present, the feature listed and the setting unset gives
        // false.
        if (!isGooglePlayServicesAvailable(context))
            return true;

        if (!isSupportForegroundFeature(context))
            return false;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_KEY_SETTING_FOREGROUND_MODE, false);
    }

    public static boolean isRemoteVideoCall(Context context, LinphoneCall call) {
        Logger.d("Utility", "isRemoteVideoCall");
        boolean isRemoteVideo;
        // Returns false for the feature being off, a null call or null remote params.
        if (!isSupportVideoFeature(context)) {
            return false;
        }
        if (call == null) {
            return false;
        }
        LinphoneCallParams params = call.getRemoteParams();
        if (params == null) {
            return false;
        }
        String callType = params.getCustomHeader(KEY_CUSTOM_CALL_HEADER);
        Logger.d("Utility", "isRemoteVideoCall callType = " + callType);
        // With no X-Call-Type header, the remote params' own video flag decides. Otherwise only
        // "video", in any letter case, gives true, so "audio" or any other value gives false.
        if (TextUtils.isEmpty(callType)) {
            Logger.d("Utility", "isRemoteVideoCall general call video enable = " + params.getVideoEnabled());
            return params.getVideoEnabled();
        }
        if (callType.equalsIgnoreCase(CUSTOM_CALL_HEADER_VIDEO)) {
            isRemoteVideo = true;
        } else {
            isRemoteVideo = false;
        }
        return isRemoteVideo;
    }

    public static boolean isSupportVideoDialPad(Context context) {
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the server-driven flag was never stored.
        return preferences.getBoolean(PREF_KEY_SUPPORT_VIDEO_DIAL_PAD, false);
    }
    public static boolean isSupportIntercomExtensions(Context context, String number) {
        if (context == null)
            return false;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // With the stored list "201/305/", number 305 tests "/305/" against "/201/305/" and gives
        // true. Number 30 tests "/30/" and gives false. An empty list never matches.
        String intercomExtensions = preferences.getString(PREF_KEY_INTERCOM_EXTENSIONS, "");
        // The list is "a/b/": a whole entry matches, not a part of one.
        boolean result = ("/" + intercomExtensions).contains("/" + number + "/");
        // Side effect: the result is also stored as the intercom-enabled flag, so the most recent
        // number checked decides that flag for other readers.
        preferences.edit().putBoolean(PREF_KEY_INTERCOM_EXTENSIONS_ENABLE, result).commit();
        return result;
    }
    /** Whether calls ring with the app's own ringtone instead of the system default */
    public static boolean isAppRingtoneEnabled(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the app's own ringtone is used until the user turns it off.
        return preferences.getBoolean(PREF_KEY_USE_APP_RINGS, true);
    }
    /** Check the features supported by the server */
    public static boolean isSupportFeature(Context context, String codeName) {
        if (context == null) {
            return false;
        }
        Logger.d(TAG, "isSupportFeature = " + codeName);
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        String serverSupportFeature = preferences.getString(PREF_KEY_SERVER_SUPPORT_FEATURE, "");
        // codeName is matched by substring, so passing "DND" would also match both MOBILE_DND and
        // ABUC_DND.
        return serverSupportFeature.contains(codeName);
    }
    /** Look up a feature code sent by the server */
    public static String getFeatureCode(Context context, String codeName) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String code = preferences.getString(PREF_KEY_FEATURE_CODES, "");
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        try {
            JSONObject obj = new JSONObject(code);
            // The stored value is a JSON object that maps feature names to codes. A missing name
            // makes getString throw, and the method then returns "". Unparseable JSON also returns
            // "".
            code = obj.getString(codeName);
        } catch (JSONException e) {
            code = "";
            e.printStackTrace();
        }
        return code;
    }

    /** Extract the user name from the address in a header */
    public static String getNumberFromHeader(String infoHeader) {
        if (TextUtils.isEmpty(infoHeader)) return "";
        // Takes the text between the first '<' and the first '>'. "Bob <sip:201@host>" gives
        // "sip:201@host" and then the user name "201". Without '<', the start index is 0. Without
        // '>', substring throws StringIndexOutOfBoundsException, which is not caught here.
        infoHeader = infoHeader.substring(infoHeader.indexOf("<") + 1, infoHeader.indexOf(">"));
        String targetNumber = "";
        try {
            targetNumber = LinphoneCoreFactory.instance().createLinphoneAddress(infoHeader).getUserName();
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        // Returns "" when the core cannot parse the address.
        return targetNumber;
    }
    public static LinphoneAddress createLinphoneAddressByHeader(String infoHeader) {
        // Same extraction as getNumberFromHeader, but with no empty check: a null header throws
        // NullPointerException, and a parse failure returns null rather than "".
        infoHeader = infoHeader.substring(infoHeader.indexOf("<") + 1, infoHeader.indexOf(">"));
        LinphoneAddress targetAddress = null;
        try {
            targetAddress = LinphoneCoreFactory.instance().createLinphoneAddress(infoHeader);
        } catch (LinphoneCoreException e) {
            e.printStackTrace();
        }
        return targetAddress;
    }

    /**
     * Format a timestamp in seconds as a date string.
     */
    public static String getDate(long timeStamp) {
        Calendar temp = Calendar.getInstance(Locale.ENGLISH);
        // timeStamp is in seconds and is multiplied by 1000 into milliseconds. The calendar uses
        // the default time zone, so the text is local time in 24-hour form.
        temp.setTimeInMillis(timeStamp * 1000);
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", temp).toString();
    }

    public static String encodeByBase64(String str) {
        String result;
        try {
            // Base64.DEFAULT adds line breaks and a trailing newline, so results must be trimmed
            // before comparison. The catch cannot be reached in practice, because Java always
            // supports UTF-8.
            result = Base64.encodeToString(str.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            result = str;
            e.printStackTrace();
        }
        return result;
    }

    public static String decodeBase64(String strBase64) {
        String result;
        try {
            // Base64.decode throws IllegalArgumentException on bad input. Only
            // UnsupportedEncodingException is caught, so that exception reaches the caller.
            byte[] temp = Base64.decode(strBase64, Base64.DEFAULT);
            result = new String(temp, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = strBase64;
            e.printStackTrace();
        }
        return result;
    }

    public static String intArr2String(int[]intArr) {
        // {1,2,3} builds "[1,2,3," and setLength drops the final comma, giving "[1,2,3]". An empty
        // array gives "" rather than "[]". string2IntArr reads both as empty.
        if (intArr.length <= 0) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int n: intArr) {
            sb.append(n + ",");
        }
        sb.setLength(sb.length() - 1);
        sb.append("]");
        return sb.toString();
    }
    public static int[] string2IntArr(final String intArray) {
        boolean isEmptyString = (intArray == null || intArray.isEmpty() || intArray.equals("null"));
        // Only the exact text "[]" counts as an empty array, and "", null and "null" do too.
        boolean isEmptyArray = (!isEmptyString && intArray.length() == 2 && intArray.startsWith("[") && intArray.endsWith("]"));

        if (isEmptyString || isEmptyArray) {
            return new int[0];
        }
        // Brackets and double quotes are stripped, so "[\"1\",\"2\"]" also parses. Spaces are not
        // stripped, so "[1, 2]" makes Integer.parseInt(" 2") throw NumberFormatException.
        String[] temp = intArray.replaceAll("\\[", "").replaceAll("]", "").replaceAll("\"", "").split(",");
        int[] actual = new int[temp.length];
        for(int i = 0; i < temp.length; i++) {
            actual[i] = Integer.parseInt(temp[i]);
        }
        return actual;
    }
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject jsonDeviceInfo = new JSONObject();

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        try {
            jsonDeviceInfo.put("os_type", "Android");
            String uuid = preferences.getString(PREF_KEY_DEVICE_UNIQUE_ID, "");
            // The uuid is cached in preferences the first time and reused afterwards, so it stays
            // the same across calls even if the device value changes.
            if (!uuid.isEmpty()) {
                jsonDeviceInfo.put("uuid", uuid);
            } else {
                // API 29 and later use ANDROID_ID, and API 26 to 28 use Build.getSerial. That call
                // needs READ_PHONE_STATE and otherwise throws SecurityException, which is not
                // caught here because only JSONException is. Older versions read Build.SERIAL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  //Android 10.0, Q
                    /*
                     * For Android 10.0 (Q), Build.SERIAL is unknown.
                     * Use android_id to get uuid.
                     */
                    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    jsonDeviceInfo.put("uuid", androidId);
                    preferences.edit().putString(PREF_KEY_DEVICE_UNIQUE_ID, androidId).commit();

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    jsonDeviceInfo.put("uuid", Build.getSerial());
                    preferences.edit().putString(PREF_KEY_DEVICE_UNIQUE_ID, Build.getSerial()).commit();
                } else {
                    jsonDeviceInfo.put("uuid", Build.SERIAL);
                    preferences.edit().putString(PREF_KEY_DEVICE_UNIQUE_ID, Build.SERIAL).commit();
                }
            }

            jsonDeviceInfo.put("maker", Build.BRAND);
            jsonDeviceInfo.put("model", Build.MODEL);
            jsonDeviceInfo.put("osver", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonDeviceInfo;
    }
    public static void moveFile(String sourceFilePath, String destFilePath) {
        File sourceFile = new File(sourceFilePath);
        File destFile = new File(destFilePath);

        try {
            // The file is copied in 1 KB chunks and the source is deleted afterwards, overwriting
            // any existing destination. The result of delete is not checked, so the source may
            // remain.
            InputStream input = new FileInputStream(sourceFile);
            OutputStream output = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file and 0 only for an empty buffer, so "> 0" stops at the
            // end of the data.
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            input.close();
            output.close();
            sourceFile.delete();
            Logger.i(TAG, "[MoveFile], File moved successfully.");
        } catch (IOException e) {
            Logger.e(TAG, "[MoveFile], Error moving file: " + e.getMessage());
        }
    }

    /**
     * Describe the ringer mode for logging.
     *
     * @param ringerMode
     * @return
     */
    public static String getAudioRingerModeDesc(int ringerMode) {
        String aMessage;
        // The audible and vibrate flags are fixed for each mode, not read from the device. NORMAL
        // is reported with both true, and any other value returns "Unknown".
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                aMessage = String.format("%s , Audible: %b , Vibrate: %b",
                        "RINGER_MODE_SILENT", false, false);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                aMessage = String.format("%s , Audible: %b , Vibrate: %b",
                        "RINGER_MODE_VIBRATE", false, true);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                aMessage = String.format("%s , Audible: %b , Vibrate: %b",
                        "RINGER_MODE_NORMAL", true, true);
                break;
            default:
                aMessage = "Unknown";
                break;
        }
        return aMessage;
    }

    public static String getAllStreamVolume(AudioManager audioManager) {
        if (audioManager == null) {
            return "Unknown";
        }

        HashMap<String, Integer> map = new HashMap<>();
        map.put("STREAM_VOICE_CALL", AudioManager.STREAM_VOICE_CALL);
        map.put("STREAM_SYSTEM", AudioManager.STREAM_SYSTEM);
        map.put("STREAM_RING", AudioManager.STREAM_RING);
        map.put("STREAM_MUSIC", AudioManager.STREAM_MUSIC);
        map.put("STREAM_ALARM", AudioManager.STREAM_ALARM);
        map.put("STREAM_NOTIFICATION", AudioManager.STREAM_NOTIFICATION);

        StringBuilder message = new StringBuilder();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            int maxVolume = audioManager.getStreamMaxVolume(entry.getValue());
            int currVolume = audioManager.getStreamVolume(entry.getValue());
            Logger.i(TAG, "[Ringing], " + entry.getKey() + ", max: " + maxVolume + " curr: " + currVolume);

            // The percentage is current divided by max, times 100, truncated: 7 of 15 gives 46%.
            // HashMap iteration order is unspecified, so the lines can appear in any order.
            message.append(entry.getKey()).append(":").append(" ")
                    .append(((int) ((double) currVolume / maxVolume * 100.0)) + "%")
                    .append("\n");
        }
        return message.toString();
    }

    public static void logAllBranchIOCached(final Context context, final String mark) {
        // Reads every entry of the referral preferences file and logs them at debug level, one
        // key:value per line, after the given mark.
        Map<String, ?> allEntries =
                context.getSharedPreferences(SHARED_PREFERENCE_BRANCH_IO_NAME, Context.MODE_PRIVATE).getAll();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            builder.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        Log.d(TAG,
                mark + " branch_referral_shared_pref , all values:\n" + builder);
    }

    public static void clearBranchIOCached(final Context context) {
        context.getSharedPreferences(SHARED_PREFERENCE_BRANCH_IO_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    /**
     * The delay is slept on a worker thread, so the caller is not blocked. Exceptions from the
     * action are logged and not rethrown, and an interrupt during the sleep skips the action.
     */
    public static void fnDelayAction(final long delay, final Runnable fnAction) {
        final Runnable runOnDelay = () -> {
            try {
                Thread.sleep(delay);
                fnAction.run();
            } catch (Exception ex) {
                Logger.e(TAG, "fnDelayAction(), error: " + ex.getMessage());
            }
        };

        try {
            UCThreadPool.INSTANCE.execute(runOnDelay);
        } catch (Exception e) {
            // If the pool refuses the task, a new thread runs the same delayed action instead.
            new Thread(runOnDelay).start();
            Logger.e(TAG, "fnDelayAction(), error: " + e.getMessage());
        }

    }

    public enum UCRingtoneUri {
        /**
         * Each constant holds a function, so the URI is built on each call from the given context.
         * UC_INTERCOM_DOOR_BELL gives <filesDir>/doorbell.wav, and SYSTEM_DEFAULT asks
         * RingtoneManager for the current default ringtone.
         */
        SYSTEM_DEFAULT(context -> RingtoneManager
                .getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)),
        UC_APP_NEW_RINGTONE(context -> parse(context.getFilesDir().getAbsolutePath() + "/newringtone.wav")),
        UC_INTERCOM_DOOR_BELL(context -> parse(context.getFilesDir().getAbsolutePath() + "/doorbell.wav"));

        UCRingtoneUri(Function<Context, Uri> fnURI) {
            this.fnURI = fnURI;
        }
        Function<Context, Uri> fnURI;

        public Uri getPath(final Context context) {
            return fnURI.apply(context);
        }
        public static Uri getConfiguredUri(final Context context) {
            // isAppRingtoneEnabled defaults to true, so unset preferences choose the app's
            // newringtone.wav over the system default.
            if (Utility.isAppRingtoneEnabled(context)) {
                return UC_APP_NEW_RINGTONE.getPath(context);
            }
            return SYSTEM_DEFAULT.getPath(context);
        }

        private static Uri parse(final String uri) {
            try {
                // If parsing throws NullPointerException, the error is logged and Uri.EMPTY is
                // returned instead of propagating.
                return Uri.parse(uri);
            } catch (NullPointerException e) {
                Logger.e(TAG, "[UCRingtoneUri], Parsed Uri failed, error: " + e.getMessage());
                return Uri.EMPTY;
            }
        }
    }

    public static long plusPeriodOfDay(long time, int deltaDay){
        // 24L makes the product long arithmetic. With int arithmetic, deltaDay 25 gives
        // 2,160,000,000, which is past the int range. A deltaDay of 1 adds 86,400,000 ms, and a
        // negative value goes back that many days.
        return time + deltaDay * 24L * 3600 * 1000;
    }
}
