/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics). The real client
 * sends crash reports to Google's servers, which no run here may reach. This one keeps the user id
 * and custom keys a report would carry and writes them to the log.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> keys = new TreeMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        setCustomKey("user id", userId);
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
        Log.i(TAG, "keys: " + keys);
    }
}
