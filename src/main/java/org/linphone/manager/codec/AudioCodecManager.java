/*
 * Keeps the chosen audio codec in preferences and applies it to the Linphone core by turning
 * payload types on and off. The preference holds a choice name, G711 or G729. setCodec stores that
 * choice and enables or disables the matching payload types, and checkAudioCodecStatus reapplies
 * the stored choice. init must supply the Context first, because every preference access goes
 * through it.
 */
package org.linphone.manager.codec;

import android.content.Context;
import android.util.Log;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.PayloadType;
import org.linphone.newstyle.util.Logger;

public class AudioCodecManager {

    /* ********************************* Declarations ********************************* */

    private static final String TAG = "[AudioCodecManager]";

    private static Context smCtx = null;

    /**
     * setCodec and getCurrentCodecResString act only on G711 and G729. The other constants serve
     * as payload names, and lookups use each constant's name unchanged.
     */
    public enum AudioCodec {
        G711,
        G729,
        PCMU,
        PCMA,
        opus,
        speex,
        GSM,
        iLBC,
        iSAC,
        L16
    }

    /* ********************************* APIs ********************************* */

    public static void init(Context context) {
        smCtx = context;
    }

    /**
     * Logs the payload states before applying, so the log shows the status as it was before the
     * stored choice is reapplied.
     */
    public static void checkAudioCodecStatus() {
        listSupportPayloadTypes();
        String currentCodec = getCurrentCodec();
        try {
            // valueOf throws IllegalArgumentException for a stored name that is not a constant,
            // and that exception is caught below. A stored value such as "opus" parses but falls
            // into the default case and changes nothing.
            setCodec(AudioCodec.valueOf(currentCodec));
        } catch (IllegalArgumentException e) {
            // there should be only enum of AudioCodec in shared preference
            // if there is unexpected enum in preference, will catch IllegalArgumentException
            Log.e(TAG, "checkAudioCodecStatus, error = " + e.getMessage());
        }
    }

    /* ---------------------- PayloadType Controls ---------------------- */

    public static void listSupportPayloadTypes() {
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc == null) {
            Logger.e(TAG, "listSupportPayloadTypes(), lc is null");
            return;
        }
        Log.i(TAG, "---------------------- PayloadType Status --------------------------");
        for (PayloadType pt : lc.getAudioCodecs()) {
            Log.i(TAG, "PayloadType: " + pt.getMime() + " enabled: " + lc.isPayloadTypeEnabled(pt));
        }
        Log.i(TAG, "---------------------------------------------------------------------");
    }

    /**
     * G711 enables PCMA and PCMU and disables G729, while G729 does the reverse. The preference is
     * written before the core is touched, so the choice is saved even when the core is null and no
     * payload type changes.
     */
    public static void setCodec(AudioCodec aCodec) {
        switch (aCodec) {
            case G711:
                AudioCodecSharedPreference.g711(smCtx);
                enableAudioCodec(AudioCodec.PCMA);
                enableAudioCodec(AudioCodec.PCMU);
                disableAudioCodec(AudioCodec.G729);
                break;

            case G729:
                AudioCodecSharedPreference.g729(smCtx);
                enableAudioCodec(AudioCodec.G729);
                disableAudioCodec(AudioCodec.PCMA);
                disableAudioCodec(AudioCodec.PCMU);
                break;

            default:
                break;
        }
    }

    public static String getCurrentCodec() {
        return AudioCodecSharedPreference.get(smCtx);
    }

    public static void logCurrentCodec() {
        AudioCodecSharedPreference.log(smCtx);
        listSupportPayloadTypes();
    }

    public static String getCurrentCodecResString() {

        if (smCtx == null) {
            return "";
        }

        String currentCodec = getCurrentCodec();
        // Unlike checkAudioCodecStatus, this does not catch an unknown stored name, so the
        // IllegalArgumentException reaches the caller.
        AudioCodec codec = AudioCodec.valueOf(currentCodec);

        switch (codec) {
            case G711:
                return smCtx.getString(R.string.pref_codec_config_g711);

            case G729:
                return smCtx.getString(R.string.pref_codec_config_g729);

            default:
                return "";
        }
    }



    /* ********************************* Support Methods ********************************* */

    private static void enableAudioCodec(AudioCodec aCodec) {
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc == null) {
            Log.e(TAG, "LinphoneCore is null");
            return;
        }

        try {
            // Looks the payload type up by the constant's name; for example, AudioCodec.PCMA
            // searches for "PCMA".
            PayloadType payloadType = lc.findPayloadType(aCodec.name());
            lc.enablePayloadType(payloadType, true);
        } catch (LinphoneCoreException e) {
            Log.e(TAG, "enablePayloadType failed, payloadType = " + aCodec.name());
        }
    }

    private static void disableAudioCodec(AudioCodec aCodec) {
        LinphoneCore lc = LinphoneManager.getLc();
        if (lc == null) {
            Log.e(TAG, "LinphoneCore is null");
            return;
        }

        try {
            PayloadType payloadType = lc.findPayloadType(aCodec.name());
            lc.enablePayloadType(payloadType, false);
        } catch (LinphoneCoreException e) {
            Log.e(TAG, "disablePayloadType failed, payloadType = " + aCodec.name());
        }
    }
}
