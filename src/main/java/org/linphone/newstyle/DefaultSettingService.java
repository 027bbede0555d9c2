/*
 * Applies first-run default settings to the SIP preferences and core each time it is started, with
 * flags so that each group is applied only until it has completed once. Separate flags in the
 * shared preferences file guard the ringtone and H264 steps. The remaining group covers
 * registration expiry, random ports, echo cancellation, the audio and video codec lists and the
 * DTMF mode. LinphonePreferences' isSetDefaultSettings guards that group, and setDefaultSettings
 * marks it done at the end.
 */
package org.linphone.newstyle;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.linphone.newstyle.util.Utility;

public class DefaultSettingService extends IntentService {
    public DefaultSettingService() {
        super("DefaultSettingService");
    }

    public static final String KEY_SET_DEFAULT_SETTINGS = "set_default_settings_v2";

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("abUCLog", "DefaultSettingService");
        LinphonePreferences lPrefs = LinphonePreferences.instance();
        SharedPreferences preferences = getSharedPreferences("acerMobileExtension",
                Context.MODE_PRIVATE);

        //Set default ringtone
        if(!preferences.getBoolean(Utility.PREF_KEY_SETTING_DEFAULT_RINGTONE, false)){
            // The device ringtone is turned off once; the flag is set even when it was already
            // off, so a user who turns it back on later keeps that choice.
            if(lPrefs.isDeviceRingtoneEnabled()){
                Log.i("abUCLog", "DefaultSettingService enableDeviceRingtone false");
                lPrefs.enableDeviceRingtone(false);
            }
            preferences.edit().putBoolean(Utility.PREF_KEY_SETTING_DEFAULT_RINGTONE, true).apply();
        }
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        // Without a core the steps below wait for a later start, as their flags stay unset.
        if (lc == null) return;
        //Set H264
        if(!preferences.getBoolean(Utility.PREF_KEY_SETTING_DEFAULT_H264, false)){
            Log.i("abUCLog", "DefaultSettingService isSettingDefaultH264 false");
            // Only the first disabled H264 entry is turned on before the loop stops. The flag is
            // set even when no H264 codec exists, so the search is not repeated.
            for (final PayloadType pt : lc.getVideoCodecs()) {
                if(pt.getMime().equals("H264") && !lc.isPayloadTypeEnabled(pt)) {
                    try {
                        lc.enablePayloadType(pt, true);
                    } catch (LinphoneCoreException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
            preferences.edit().putBoolean(Utility.PREF_KEY_SETTING_DEFAULT_H264, true).apply();
        }

        if(lPrefs.isSetDefaultSettings()) {
            return;
        }

        //set timeout
        if (lPrefs.getAccountCount() > 0) {
            // The registration expiry is forced to 300, and only on account 0.
            final String expires= "300";
            if(!lPrefs.getExpires(0).equals(expires)) {
                lPrefs.setExpires(0, expires);
            }
        }

        //set random port
        LinphoneCore.Transports transports = lc.getSignalingTransportPorts();
        // Random ports are turned on unless all three transports report -1.
        if ( transports.udp != -1 || transports.tls != -1 || transports.tcp != -1 ) {
            lPrefs.useRandomPort(true);
        }

        //Set Default AEC
        if (Build.DISPLAY.contains("ASP-9100")) {
            // Echo cancellation is off only on builds whose display id contains this model marker;
            // every other device gets it on.
            lPrefs.setEchoCancellation(false);
        } else {
            lPrefs.setEchoCancellation(true);
        }

        //Set Audio Codecs
        for (final PayloadType pt : lc.getAudioCodecs()) {
            // Every audio codec is switched to match the listed names, so a codec enabled earlier
            // but not listed is turned off. Names compare case-sensitively, and a failure on one
            // codec is logged while the loop goes on.
            String mime = pt.getMime();
            if(!mime.equals("opus") && !mime.equals("PCMU") && !mime.equals("PCMA") && !mime.equals("GSM")
                    && !mime.equals("G722") && !mime.equals("iLBC")) {
                try {
                    lc.enablePayloadType(pt, false);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    lc.enablePayloadType(pt, true);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
        }

        //Set Video Codecs
        for (final PayloadType pt : lc.getVideoCodecs()) {
            // Video follows the same rule with VP8 and H264, so H264 is enabled here again even
            // after the one-time step above.
            String mime = pt.getMime();
            if(!mime.equals("VP8") && !mime.equals("H264")) {
                try {
                    lc.enablePayloadType(pt, false);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    lc.enablePayloadType(pt, true);
                } catch (LinphoneCoreException e) {
                    e.printStackTrace();
                }
            }
        }

        //set dtmf type = true
        if (!lPrefs.useRfc2833Dtmfs()) {
            lPrefs.sendDtmfsAsRfc2833(true);
        }

        // This marks the group done, so later starts return at the check above.
        lPrefs.setDefaultSettings();
    }
}
