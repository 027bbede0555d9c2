/*
 * Reads the system ActivityManager memory snapshot and converts its byte counts to whole
 * megabytes. The figures are either written to the debug log or returned as name/value pairs.
 * logMemoryInfo logs them and then pushes the same figures to Crashlytics as custom keys through
 * updateMemoryInfoOnCrashlytics, which builds them with getCurrentMemoryInfo. Each logging call
 * therefore queries the system memory info twice.
 */
package org.linphone.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Pair;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.linphone.newstyle.common.Lst;
import org.linphone.newstyle.util.Logger;

public class MemoryManager {
    /* ********************************* Declarations ********************************* */

    public static final String TAG = "[MemoryManager]";

    /**
     * Bytes per megabyte. Integer division truncates, so 1,572,864 bytes of available memory is
     * reported as 1 MB.
     */
    public static final long UNIT_MB = 1024 * 1024;

    /* ********************************* APIs ********************************* */

    public static void logMemoryInfo(Context c) {
        // With an empty tag, the log lines carry no prefix.
        logMemoryInfo(c, "");
    }

    public static void logMemoryInfo(Context c, String methodTag) {

        if (c == null) {
            Logger.e(TAG, "context is null, stop log memory info");
            return;
        }

        ActivityManager.MemoryInfo memInfo = getMemoryInfo(c);


        long availMem = memInfo.availMem / UNIT_MB ;
        boolean isLowMem = memInfo.lowMemory;
        long threshold= memInfo.threshold / UNIT_MB;
        long totalMem = memInfo.totalMem / UNIT_MB;
        boolean isLowRamDevice = isLowRamDevice(c);

        Logger.d(TAG, methodTag + "---------------------- Current Memory Info ------------------------");
        Logger.d(TAG, methodTag + "AvailMem: " + availMem + " MB");
        Logger.d(TAG, methodTag + "IsLowMemory: " + isLowMem);
        Logger.d(TAG, methodTag + "Memory Threshold: " + threshold + " MB");
        Logger.d(TAG, methodTag + "TotalMem: " + totalMem + " MB");
        Logger.d(TAG, methodTag + "IsLowRamDevice: " + isLowRamDevice);

        updateMemoryInfoOnCrashlytics(c);
    }

    /**
     * Returns the five figures in a fixed order, with sizes as megabyte strings and flags as
     * "true" or "false". Unlike logMemoryInfo, it does not check the Context for null.
     */
    public static Lst<Pair<String, String>> getCurrentMemoryInfo(Context c){

        Lst<Pair<String, String>> currentMemoryInfo = Lst.of();

        ActivityManager.MemoryInfo memInfo = getMemoryInfo(c);
        long availMem = memInfo.availMem / UNIT_MB ;
        boolean isLowMem = memInfo.lowMemory;
        long threshold= memInfo.threshold / UNIT_MB;
        long totalMem = memInfo.totalMem / UNIT_MB;
        boolean isLowRamDevice = isLowRamDevice(c);

        currentMemoryInfo.add(Pair.create("availMem", "" + availMem));
        currentMemoryInfo.add(Pair.create("lowMemory", isLowMem + ""));
        currentMemoryInfo.add(Pair.create("threshold", threshold + ""));
        currentMemoryInfo.add(Pair.create("totalMem", totalMem + ""));
        currentMemoryInfo.add(Pair.create("isLowRamDevice", isLowRamDevice + ""));

        return currentMemoryInfo;
    }

    public static void updateMemoryInfoOnCrashlytics(Context c){
        try {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // Each pair becomes a Crashlytics custom key named after its field, so repeated calls
            // overwrite the earlier values instead of adding keys.
            getCurrentMemoryInfo(c).forEach((i, pair) -> {
                crashlytics.setCustomKey(pair.first, pair.second);
            });
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static boolean isLowRamDevice(Context c){
        ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice();
    }

    public static ActivityManager.MemoryInfo getMemoryInfo(Context c){
        // The platform fills a MemoryInfo passed in rather than returning one, which is why an
        // empty object is created first.
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);
        return memInfo;
    }
}
