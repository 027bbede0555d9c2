package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

import java.util.Calendar;
import java.util.List;

/**
 * Helpers shared by the screens. TODO(skeleton)
 */
public final class LinphoneUtils {
    private LinphoneUtils() {
    }

    public static void setImagePictureFromUri(Context c, ImageView view, Uri uri, Uri thumbnailUri, int defaultImage) {
        view.setImageResource(defaultImage); // TODO(skeleton)
    }

    public static String encrypt(LinphoneCallLog log) {
        return null; // TODO(skeleton)
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        return false; // TODO(skeleton)
    }

    public static boolean isToday(Calendar cal) {
        return false; // TODO(skeleton)
    }

    public static boolean isSameWeekDates(Calendar cal) {
        return false; // TODO(skeleton)
    }

    public static String getDayOfWeek(Calendar cal) {
        return null; // TODO(skeleton)
    }

    public static String timestampToHumanDate(Context context, long timestamp, String format) {
        return null; // TODO(skeleton)
    }

    public static LinphoneAddress createLinphoneAddress(Context context, String number) {
        return null; // TODO(skeleton)
    }

    public static LinphoneAddress createLinphoneAddress(String userName, String number, String ip) {
        return null; // TODO(skeleton)
    }

    public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
        return null; // TODO(skeleton)
    }

    public static boolean onKeyVolumeAdjust(int keyCode) {
        return false; // TODO(skeleton)
    }

    public static boolean onKeyBackGoHome(Activity activity, int keyCode, KeyEvent event) {
        return false; // TODO(skeleton)
    }

    public static void printLinphoneCallInfo(LinphoneCall call, String tag) {
        // TODO(skeleton)
    }

    public static void printLinphoneAuthInfo(LinphoneAuthInfo authInfo, String tag) {
        // TODO(skeleton)
    }

    public static void printLinphoneProxyConfig(LinphoneProxyConfig proxyConfig, String tag) {
        // TODO(skeleton)
    }
}
