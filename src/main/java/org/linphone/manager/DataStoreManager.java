/*
 * Holds one static MigrationDBA, created from a Context by init, and runs its stored-password
 * migration on request. init must be called before migrate, because migrate only logs an error and
 * returns while the reference is still null.
 */
package org.linphone.manager;

import android.content.Context;
import android.util.Log;

import org.linphone.manager.api.MigrationDBA;

public class DataStoreManager {

    public static final String TAG = "[DataStoreManager]";

    /* ********************************* Declarations ********************************* */

    static MigrationDBA smMigrationDBA;

    /* ********************************* APIs ********************************* */

    public static void init(Context ctx){
        smMigrationDBA = MigrationDBA.get(ctx);
    }

    public static void migrate(){

        if(smMigrationDBA == null){
            Log.e(TAG, "Stop migrate, MigrationDBA is null reference.");
            return;
        }

        smMigrationDBA.migrate();
    }
}
