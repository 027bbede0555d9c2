/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The real client sends
 * events to Google's servers, which no run here may reach. This one writes each event to the log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Param {
        public static final String SIGN_UP_METHOD = "sign_up_method";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + ": " + params);
    }
}
