/*
 * Persists the server's supported-feature list as one JSON string in private SharedPreferences and
 * reads it back either as raw text or as a string array. Callers can use isDiff before store so
 * that the value is written only when the text changes.
 */
package org.linphone.manager

import android.content.Context

import org.json.JSONArray
import org.json.JSONException

open class SupportFeatureManager
{
    companion object {
        const val TAG = "[SupportFeatureManager]"

        private const val PREF_NAME = "acerMobileExtension"

        private const val FEATURE_NAME = "pbx_server_support_feature"

        private fun sp(c: Context) = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        /**
         * Get feature as string
         *
         * @param c
         * @return Return stringify feature
         */
        fun get(c: Context): String {
            return sp(c).getString(FEATURE_NAME, "")!!
        }

        /**
         * Get feature as array
         *
         * @param c
         * @return Return array of string
         */
        fun getAsArray(c: Context): Array<String> {
            // If nothing is stored, or the text is not a JSON array, the parser throws
            // JSONException and an empty array is returned. For example, a stored ["a","b"] yields
            // arrayOf("a","b").
            return try {
                val arr = JSONArray(get(c))
                Array(arr.length()) {
                    arr.getString(it)
                }
            } catch (e: JSONException) {
                arrayOf()
            }
        }

        fun store(c: Context, data: String) {
            // apply() writes to disk asynchronously, but get sees the new value immediately
            // through the in-memory preferences.
            sp(c).edit().putString(FEATURE_NAME, data).apply()
        }

        /**
         * Compares raw text, so the same features in a different order or spacing count as
         * different.
         */
        fun isDiff(c: Context, newData: String) = newData != get(c)
    }
}
