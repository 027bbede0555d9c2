/*
 * Holds whether the call log needs syncing, read from a JSON string by decode, with EMPTY as the
 * fallback value.
 */
package org.linphone.newstyle.datamodel

import org.json.JSONException
import org.json.JSONObject
import org.linphone.newstyle.util.Logger

data class ModelCallLogSyncStatus(var needToSync: Boolean = false) {
    companion object {
        private const val TAG = "[ModelCallLogSyncStatus]"
        private const val KEY_CALL_LOG_SYNC_MOBILE: String = "calllog_sync_mobile"
        val EMPTY = ModelCallLogSyncStatus(needToSync = false)

        fun decode(json: String): ModelCallLogSyncStatus {
            return try {
                val jsonObject = JSONObject(json)
                ModelCallLogSyncStatus().apply {
                // getBoolean throws JSONException when the key is missing or not a boolean, so
                // such input, like malformed JSON, is logged and yields EMPTY (false).
                needToSync = jsonObject.getBoolean(KEY_CALL_LOG_SYNC_MOBILE)
                }
            }catch (e: JSONException) {
                Logger.e(TAG, "decode error: ${e.message}")
                EMPTY
        }
    }
}
}
