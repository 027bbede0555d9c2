/*
 * Stores one on/off flag for a video workaround in its own private preferences file, defaulting to
 * off. update writes synchronously with commit, and reset writes the default back instead of
 * removing the key. get returns false when nothing has been written.
 */
package org.linphone.manager.api;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.newstyle.util.Logger;

public class VideoWorkaroundSharedPreference {

    /* ********************************* Declarations ********************************* */

    public static final String TAG = "[VideoWorkaroundSharedPreference]";

    private static final String _DB = "VideoWorkaroundSharedPreference";

    private static final String _KEY = "KEY_VIDEO_WORKAROUND";

    private static final boolean DEFAULT_VALUE = false;

    /* ********************************* Private APIs ********************************* */

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(_DB, Context.MODE_PRIVATE);
    }

    /* ********************************* APIs ********************************* */

    public static void update(Context ctx, boolean enable) {
        // commit blocks until the value is written, so a get right after update sees the new
        // value.
        sp(ctx).edit().putBoolean(_KEY, enable).commit();
    }

    public static boolean get(Context ctx) {
        return sp(ctx).getBoolean(_KEY, DEFAULT_VALUE);
    }

    public static void reset(Context ctx) {
        update(ctx, DEFAULT_VALUE);
    }

    public static void log(Context ctx) {
        Logger.d(TAG, "Video workaround enable: " + get(ctx));
    }
}
