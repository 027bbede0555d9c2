/*
 * Keeps the device's enrolment data (phone, extension, password, transport and SRTP setting) as
 * strings in the app's private shared preferences. It also offers helpers built on that data:
 * checking whether an address or extension is the local one, building the local address, and
 * clearing the Linphone core's accounts. storeEnrollInfo has to run before the getters return
 * stored data; until then each getter returns its "" default. The password is the only value that
 * passes through AESUtil when it is read. The remaining methods only log the stored data or the
 * core's current auth and proxy settings.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.keystore_sys.aes.AESUtil;

public class AccountUtil {
    private static final String TAG = AccountUtil.class.getSimpleName();
    private static final String DEVICE_ENROLL_INFO_PHONE = "info_phone";
    private static final String DEVICE_ENROLL_INFO_TRANSPORT = "info_transport";
    private static final String DEVICE_ENROLL_INFO_PASSWORD = "info_password";
    private static final String DEVICE_ENROLL_INFO_EXTENSION = "info_extension";
    private static final String DEVICE_ENROLL_INFO_SRTP = "info_srtp";

    public static boolean isLocalExt(Context context, LinphoneAddress address) {
        return isLocalExt(context, address.getUserName());
    }

    /**
     * equals is called on the stored string, which is never null because getEnrollExt supplies a
     * default. A null ext therefore gives false instead of throwing.
     */
    public static boolean isLocalExt(Context context, String ext) {
        return getEnrollExt(context).equals(ext);
    }

    public static LinphoneAddress getLocalLinphoneAddress(Context context) {
        return LinphoneUtils.createLinphoneAddress(context, getEnrollExt(context));
    }

    private static SharedPreferences getEnrollPreferences(Context context) {
        return context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * In-memory auth and proxy state is cleared only while the core still exists. The saved
     * accounts in LinphonePreferences are deleted in every case, and their count is read once
     * before the loop.
     */
    public static void clearLinphoneCacheData() {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.clearAuthInfos();
            lc.clearProxyConfigs();
            lc.setDefaultProxyConfig(null);
        }

        final int count = LinphonePreferences.instance().getAccountCount();
        for (int i = 0; i < count; i++) LinphonePreferences.instance().deleteAccount(i);
    }

    /**
     * Values are taken by position in the order phone, extension, password, transport, SRTP, which
     * differs from the order the key constants are declared in. Each key is committed on its own,
     * so fewer than five arguments throws ArrayIndexOutOfBoundsException after the earlier keys
     * were already written. Arguments beyond the fifth are ignored.
     */
    public static void storeEnrollInfo(Context context, String... enrollInfos) {
        String[] keys = {DEVICE_ENROLL_INFO_PHONE, DEVICE_ENROLL_INFO_EXTENSION, DEVICE_ENROLL_INFO_PASSWORD,
                DEVICE_ENROLL_INFO_TRANSPORT, DEVICE_ENROLL_INFO_SRTP};

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String value = enrollInfos[i];
            AccountUtil.getEnrollPreferences(context).edit().putString(key, value).commit();
        }
    }

    public static String getEnrollPhone(Context context) {
        return AccountUtil.getEnrollPreferences(context).getString(DEVICE_ENROLL_INFO_PHONE, "");
    }

    public static String getEnrollExt(Context context) {
        return AccountUtil.getEnrollPreferences(context).getString(DEVICE_ENROLL_INFO_EXTENSION, "");
    }

    /**
     * Unlike the other getters this one decrypts what it reads, so storeEnrollInfo has to be given
     * the password in the form AESUtil.INSTANCE.decrypt expects.
     */
    public static String getEnrollPassword(Context context) {
        final String encryptedData = AccountUtil.getEnrollPreferences(context).getString(DEVICE_ENROLL_INFO_PASSWORD, "");
        return AESUtil.INSTANCE.decrypt(encryptedData);
    }

    public static String getEnrollTransport(Context context) {
        return AccountUtil.getEnrollPreferences(context).getString(DEVICE_ENROLL_INFO_TRANSPORT, "");
    }

    public static String getEnrollSrtp(Context context) {
        return AccountUtil.getEnrollPreferences(context).getString(DEVICE_ENROLL_INFO_SRTP, "");
    }

    /**
     * The password placed in this map is the decrypted value returned by getEnrollPassword.
     */
    public static HashMap<String, String> getDeviceEnrollInfos(Context context) {
        HashMap<String, String> enrollInfos = new HashMap<>();
        enrollInfos.put(DEVICE_ENROLL_INFO_PHONE, getEnrollPhone(context));
        enrollInfos.put(DEVICE_ENROLL_INFO_EXTENSION, getEnrollExt(context));
        enrollInfos.put(DEVICE_ENROLL_INFO_PASSWORD, getEnrollPassword(context));
        enrollInfos.put(DEVICE_ENROLL_INFO_TRANSPORT, getEnrollTransport(context));
        enrollInfos.put(DEVICE_ENROLL_INFO_SRTP, getEnrollSrtp(context));
        return enrollInfos;
    }

    public static void printlnEnrollInfos(Context context) {
        for (Map.Entry<String, String> entry : AccountUtil.getDeviceEnrollInfos(context).entrySet()) {
            // never write the password itself to the log
            String value = DEVICE_ENROLL_INFO_PASSWORD.equals(entry.getKey()) ? "***" : entry.getValue();
            Log.d(TAG, "Key = " + entry.getKey() + " , Val = " + value);
        }
    }

    /**
     * Calls LinphoneManager.getLc() directly, without the null guard used in
     * clearLinphoneCacheData, so it needs the core to be available.
     */
    public static void printlnCurrentLinphoneAuthInfo() {
        LinphoneAuthInfo[] ais = LinphoneManager.getLc().getAuthInfosList();
        if (!(ais != null && ais.length > 0)) {
            Log.d(TAG, "printlnCurrLinphoneAuthInfo, ais is null or length 0");
            return;
        }

        for (LinphoneAuthInfo ai : ais) {
            LinphoneUtils.printLinphoneAuthInfo(ai, "printlnCurrLinphoneAuthInfo");
        }
    }

    public static void printlnCurrentLinphoneProxyConfig() {
        LinphoneProxyConfig[] lpcs = LinphoneManager.getLc().getProxyConfigList();
        if (!(lpcs != null && lpcs.length > 0)) {
            Log.d(TAG, "printlnCurrentLinphoneProxyConfig, lpcs is null or length 0");
            return;
        }

        for (LinphoneProxyConfig lpc : lpcs) {
            LinphoneUtils.printLinphoneProxyConfig(lpc, "printlnCurrentLinphoneProxyConfig");
        }
        // The default proxy config is printed after the list. Because of the early return above,
        // it is printed only when the list is non-empty.
        LinphoneUtils.printLinphoneProxyConfig(LinphoneManager.getLc().getDefaultProxyConfig(), "printlnCurrentLinphoneProxyConfig, Default LinphoneProxyConfig");
    }
}
