/*
 * Keeps the do-not-disturb state as a JSON string under one key in the app's private
 * SharedPreferences. storeData parses incoming JSON, compares it with the parsed stored value and
 * writes the raw input only when they differ. getLocalData parses whatever is stored, and clear
 * stores the JSON of an empty state instead of removing the key. Writes use commit, so they finish
 * before the method returns.
 */
package org.linphone.newstyle.datamodel;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.newstyle.util.Logger;
import org.linphone.newstyle.util.Utility;

public class CtrlDNDState {
    private static final String KEY_DND_STORAGE = "KEY_DND_STORAGE";
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(Utility.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    //overwrite local storage when the new state differs from it
    public static void storeData(Context context, String strJsObj) {
        ModelDNDState inputState = ModelDNDState.parseJson(strJsObj);
        ModelDNDState localState = getLocalData(context);
        // When compare returns true, the method returns before logging or writing.
        if(inputState.compare(localState)) return;

        // An empty state is only logged here and is still stored like any other.
        if(inputState.isEmpty()) {
            Logger.i("[HttpService]","Server clear DND data.");
        }

        Logger.i("[HttpService]","Store new DND state to local: " + strJsObj);
        prefs(context)
                .edit()
                .putString(KEY_DND_STORAGE, strJsObj)
                .commit();
    }

  //get local DND setting
  public static ModelDNDState getLocalData(Context context) {
        // With nothing stored, the default empty string is passed to parseJson.
        String data = prefs(context).getString(KEY_DND_STORAGE, "");
        return ModelDNDState.parseJson(data);
    }

    public static void clear(Context context) {
        String empty = ModelDNDState.empty().toJson().toString();
        prefs(context)
                .edit()
                .putString(KEY_DND_STORAGE, empty)
                .commit();
    }

}
