/*
 * Persists the chosen codec as the name of an AudioCodecManager.AudioCodec constant in a private
 * preferences file. G711 is both the reset value and the default when nothing is stored. Writes
 * use commit, so they finish before the call returns.
 */
package org.linphone.manager.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AudioCodecSharedPreference {

    /* ********************************* Declarations ********************************* */

    private static final String _DB = "VCodecSharePreference";

    private static final String _KEY = "KEY_CODEC";

    /* ********************************* Private APIs ********************************* */
    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences(_DB, Context.MODE_PRIVATE);
    }

    /* ********************************* APIs ********************************* */
    public static void reset(Context ctx) {
        g711(ctx);
    }

    public static void g711(Context ctx) {
        sp(ctx).edit().putString(_KEY, AudioCodecManager.AudioCodec.G711.name()).commit();
    }

    public static void g729(Context ctx) {
        sp(ctx).edit().putString(_KEY, AudioCodecManager.AudioCodec.G729.name()).commit();
    }

    public static String get(Context ctx) {
        return sp(ctx).getString(_KEY, AudioCodecManager.AudioCodec.G711.name());
    }

    public static void log(Context ctx) {
        // The log tag is the preference file name rather than a class tag.
        Log.d(_DB, "Current setting codec: " + get(ctx));
    }
}
