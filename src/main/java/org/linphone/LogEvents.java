/*
 * Sends Firebase Analytics events tagged with the domain and extension stored in the
 * "acerMobileExtension" preferences. Each method returns without logging when Google Play services
 * are unavailable, then builds a Bundle holding "domain" and "user" plus its own parameters. The
 * two logEvent overloads add at most one named int or float value, while logEventCallQuality packs
 * several call metrics into one "call_quality" event. The public static fields name the events and
 * parameter keys, and give the int codes that go with them.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.linphone.newstyle.util.Utility;

public class LogEvents {

    public static int VALUE_CLICK_CALL_BUTTON = 0;

    /**
     * Codes only have meaning together with their event, so numbers repeat: 0 is pause-current,
     * speaker-disabled, unmuted and DND-enabled alike, and DND uses 0 for enable but 1 for
     * disable.
     */
    public static int VALUE_PAUSE_CURRENT_CALL = 0;
    public static int VALUE_PAUSE_CALL = 1;
    public static int VALUE_SPEAKER_DISABLE = 0;
    public static int VALUE_SPEAKER_ENABLE = 1;
    public static int VALUE_BLUETOOTH_AVAILABLE = 3;
    public static int VALUE_MUTED = 1;
    public static int VALUE_UNMUTED = 0;
    public static int VALUE_DISTURB_ENABLE = 0;
    public static int VALUE_DISTURB_DISABLE = 1;

    public static String EVENT_LOGIN = "login";
    public static String EVENT_CLICK_TRANSFER_CALL = "click_transfer_call";
    public static String EVENT_REDIAL = "redial";
    public static String EVENT_CALL_OUT = "call_out";
    public static String EVENT_CALL_IN = "call_in";
    public static String EVENT_CALL_FAVORITE = "call_favorites";
    public static String EVENT_CLICK_ADD_CALL = "click_add_call";
    public static String EVENT_CLICK_SPEAKER = "click_speaker";
    public static String EVENT_CLICK_PAUSE = "click_pause";
    public static String EVENT_CLICK_MUTED = "click_muted";
    public static String EVENT_CLICK_VIDEO_CALL = "click_videocall";
    public static String EVENT_CLICK_DISTURB = "click_disturb";
    public static String EVENT_DND_ENABLE = "dnd_enable";
    public static String EVENT_DND_SCHEDULE = "dnd_schedule";
    public static String EVENT_CLICK_HELP = "click_help";
    public static String EVENT_VOICE_MAIL = "voice_mail";
    public static String EVENT_CLICK_GROUPING_STYLE = "click_groupingstyle";
    public static String EVENT_SEND_POST_CONTACT = "send_post_contact";
    public static String EVENT_SEND_POST_CALL_END = "send_post_call_end";
    public static String EVENT_SEND_POST_CALL_LOG = "send_post_call_log";
    public static String EVENT_CALL_QUALITY = "call_quality";

    public static String KEY_TYPE = "type";
    public static String KEY_STATE = "state";
    public static String KEY_VALUE = "value";
    /**
     * Passing this as the key sends the event with only domain and user, and the value argument is
     * dropped.
     */
    public static String KEY_NULL = "null";

    public static String EVENT_VALUE_CALL_MOS = "mos";
    public static String EVENT_VALUE_CALL_DURATION = "duration";
    public static String EVENT_VALUE_CALL_CODEC = "codec";
    public static String EVENT_VALUE_UPLOAD_BAND_WIDTH = "upload_bandwidth";
    public static String EVENT_VALUE_DOWNLOAD_BAND_WIDTH = "download_bandwidth";
    public static String EVENT_CALL_RECORDING = "call_recording";
    public static String EVENT_CALL_RECORDING_PLAY = "call_recording_play";

    /**
     * Logs one event with an optional int parameter under key; key must not be null, because
     * key.equals is called on it.
     */
    public static void logEvent(Context context, String event, String key,int value) {
        if (!Utility.isGooglePlayServicesAvailable(context)) {
            return;
        }
        // Missing entries become empty strings, so the event is still
        // sent, with a blank domain or user.
        SharedPreferences setting = context.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        String domain = setting.getString("contacts_url", "");
        String user = setting.getString("extension", "");
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString("user", user);
        // The check uses equals, so any key string equal to "null" suppresses the value, not just
        // the KEY_NULL field itself.
        if (!key.equals(KEY_NULL)) {
            bundle.putInt(key, value);
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * Same flow as the int overload, but the value is stored with putFloat, so the parameter is
     * sent as a floating-point number.
     */
    public static void logEvent(Context context, String event, String key,float value) {
        if (!Utility.isGooglePlayServicesAvailable(context)) {
            return;
        }
        SharedPreferences setting = context.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        String domain = setting.getString("contacts_url", "");
        String user = setting.getString("extension", "");
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString("user", user);
        if (!key.equals(KEY_NULL)) {
            bundle.putFloat(key, value);
        }
        FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
    }

    /**
     * Logs a single EVENT_CALL_QUALITY event with mos, both bandwidths, codec and duration under
     * their EVENT_VALUE_ keys; there is no KEY_NULL path, so every metric is put in each event.
     */
    public static void logEventCallQuality(Context context,float mos,float uploadBandWidth,float downloadBandWidth,String codec,int duration){
        if (!Utility.isGooglePlayServicesAvailable(context)) {
            return;
        }
        SharedPreferences setting = context.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
        String domain = setting.getString("contacts_url", "");
        String user = setting.getString("extension", "");
        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString("user", user);
        bundle.putFloat(EVENT_VALUE_CALL_MOS,mos);
        bundle.putFloat(EVENT_VALUE_UPLOAD_BAND_WIDTH,uploadBandWidth);
        bundle.putFloat(EVENT_VALUE_DOWNLOAD_BAND_WIDTH,downloadBandWidth);
        bundle.putString(EVENT_VALUE_CALL_CODEC,codec);
        bundle.putInt(EVENT_VALUE_CALL_DURATION,duration);
        FirebaseAnalytics.getInstance(context).logEvent(EVENT_CALL_QUALITY, bundle);
    }
}
