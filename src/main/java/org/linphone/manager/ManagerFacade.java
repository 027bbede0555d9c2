/*
 * Starts the keystore, audio codec and data store managers from one Context, and later uses that
 * Context to reset the video workaround flag and the DND state. clear depends on init having
 * stored the Context; until then it does nothing.
 */
package org.linphone.manager;

import android.content.Context;

import org.linphone.keystore_sys.UCKeystoreSysManager;
import org.linphone.manager.api.VideoWorkaroundSharedPreference;
import org.linphone.manager.codec.AudioCodecManager;
import org.linphone.newstyle.datamodel.CtrlDNDState;

public class ManagerFacade {

    /* ********************************* Declarations ********************************* */

    public enum Type {
        KEY_STORE,
        AUDIO_CODEC,
        DATA_STORE
    }

    private static Context smCtx;

    /* ********************************* Public APIs ********************************* */

    public static void init(Context ctx) {
        // Kept so that clear, which takes no argument, can reach the same preferences later.
        smCtx = ctx;

        // KeyStore
        UCKeystoreSysManager.init(ctx);

        // Audio Codec
        AudioCodecManager.init(ctx);

        // Data store
        DataStoreManager.init(ctx);
    }

    public static void clear() {

        if (smCtx == null) {
            return;
        }

        // Reset video workaround status
        VideoWorkaroundSharedPreference.reset(smCtx);

        // Reset DND state
        CtrlDNDState.clear(smCtx);
    }
}
