/*
 * Moves a stored password from an old preference key, encrypted the old way, to a new key
 * encrypted the current way, all in one private preferences file. migrate decrypts with the old
 * routine, re-encrypts, writes the new key and then blanks the old key. It does this only when the
 * old value is present and the new one is still empty; in every other case it leaves both keys
 * untouched. get hands out one lazily created instance.
 */
package org.linphone.manager.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

public class MigrationDBA {

    /* ********************************* Declarations ********************************* */

    public static final String TAG = "[MigrationDBA]";

    public static MigrationDBA smInstance;

    public static MigrationDBA get(Context ctx) {

        // The Context from the first call is kept, and later calls ignore the Context they pass.
        if (smInstance == null) {
            smInstance = new MigrationDBA(ctx);
        }

        return smInstance;
    }

    /* ********************************* Member Fields ********************************* */

    private Context mCtx;

    /* ********************************* Contructors ********************************* */

    public MigrationDBA(Context ctx) {
        mCtx = ctx;
    }

    /* ********************************* APIs ********************************* */

    public void migrate() {
        // migrate path: old.enc -> old.dec -> new.enc

        if (getOld().isEmpty()) {
            _log("is no need to Migration");
            return;
        }

        if (getNew().isEmpty()) {
            _log("Start Migration");
            // The new value is written before the old one is cleared. If the process stops between
            // the two writes, both keys stay set, and a later migrate skips because the new key is
            // no longer empty.
            updateNew(Utility.encryptAES(Utility.old_decryptAES(getOld())));
            clearOld();
            _log("Finish Migration");
            return;
        }

        _log("is no need to Migration");
    }

    /* ********************************* Utils ********************************* */

    SharedPreferences _sp() {
        return mCtx.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE);
    }

    String getOld() {
        return _sp().getString(Utility.OLD_PREF_KEY_PWD, "");
    }

    void clearOld() {
        // Blanks the key instead of removing it, which getOld treats the same as absent because
        // its default is also the empty string.
        _sp().edit().putString(Utility.OLD_PREF_KEY_PWD, "").commit();
        Logger.d(TAG, "[ClearOld], success: " + getOld().isEmpty());
    }

    String getNew() {
        return _sp().getString(Utility.PREF_KEY_PWD, "");
    }

    void updateNew(String next) {
        _sp().edit().putString(Utility.PREF_KEY_PWD, next).commit();
        Logger.d(TAG, "[UpdateNew], success : " + getNew().equals(next));
    }

    void _log(String message) {
        // Only log whether the stored passwords are present, never their values
        Logger.d(TAG, "[Stored],  ------------ " + message + " ------------ ");
        Logger.d(TAG, "[Stored], old empty: " + getOld().isEmpty());
        Logger.d(TAG, "[Stored], new empty: " + getNew().isEmpty());
    }

    public void logAll() {

        Log.d(TAG, "----------------------------------------");
        Map<String, ?> allEntries = mCtx.getSharedPreferences("acerMobileExtension", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Only the keys: the values include the access token and the stored passwords
            Log.d(TAG, entry.getKey());
        }
    }
}
