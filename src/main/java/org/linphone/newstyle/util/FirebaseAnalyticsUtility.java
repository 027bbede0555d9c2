/*
 * Sends login and screen-change events to Firebase Analytics. Both public methods build a Bundle
 * of parameters and pass it to logEvent. logEvent refuses a null context and replaces an empty
 * event name before calling FirebaseAnalytics.
 */
package org.linphone.newstyle.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsUtility {
    private static final String TAG = "abUcFA";
    private static final boolean DEBUG = true;

    private static boolean checkContext(Context context) {
        if (context == null) {
            // The exception is never thrown; it only gives Log.e a stack trace showing where the
            // null context came from.
            final Exception e = new Exception();
            Log.e(TAG, "No context for creating FA instance", e);
            return false;
        }
        return true;
    }

    private static boolean logEvent(Context context, String event, Bundle param) {
        if (!checkContext(context)) return false;

        if (event == null || event.length() <= 0) {
            if (DEBUG) Log.d(TAG, "Record UNKNOWN event");
            event = "Unknown Event";
        }

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(event, param);

        return true;
    }

    public static void recordLogin(Context context, boolean isSuccess) {
        if (!checkContext(context)) return;

        SharedPreferences pref = context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The user type is sent both as the standard sign-up method parameter and as "user_type".
        // "Unknown user" is used when no type was stored.
        String userType = pref.getString(Utility.PREF_KEY_TYPE, "Unknown user");

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, userType);
        bundle.putString("user_type", userType);
        bundle.putBoolean("success", isSuccess);
        logEvent(context, "login", bundle);
    }

    /**
     * There is no context check here; logEvent does it and drops the event when the context is
     * null.
     */
    public static void recordFragmentChange(Context context, String targetFragment) {
        if (targetFragment == null || targetFragment.length() <= 0) {
            targetFragment = "Unknown fragment";
        }
        Bundle bundle = new Bundle();
        bundle.putString("target_fragment", targetFragment);
        logEvent(context, "use_fragment", bundle);
    }
}
