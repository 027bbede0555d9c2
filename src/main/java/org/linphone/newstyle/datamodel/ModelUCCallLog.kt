/*
 * Parses call-history records from a JSON array and writes each one into the Linphone core's call
 * log. decode turns each array element into a record through the companion's key constants and
 * uses its start time as its id. store then builds caller and callee addresses, maps the integer
 * codes to core enums and creates the log entry. Last, it sets or clears the app's video-call
 * marker on stored logs that start in the same second.
 */
package org.linphone.newstyle.datamodel

import android.content.Context

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils
import org.linphone.core.CallDirection
import org.linphone.core.LinphoneCallLog
import org.linphone.manager.CallLogManager
import org.linphone.newstyle.common.Lst
import org.linphone.newstyle.util.Logger
import org.linphone.newstyle.util.Utility

data class ModelUCCallLog(
        var id: Long = -1L,
        var endpoint: String = "",
        var callerIp: String = "",
        var callerUserName: String = "",
        var callerNumber: String = "",
        var calleeIp: String = "",
        var calleeUserName: String = "",
        var calleeNumber: String = "",
        var direction: Int = -1,
        var startTime: Long = -1L,
        var connectedTime: Long = -1L,
        var duration: Int = -1,
        var callStatus: Int = -1,
        var isVideo: Int = -1
){


    /**
     * startTime must be in seconds for the timestamp match below to find anything. A value in
     * milliseconds would match no stored log.
     */
    fun store(context: Context){

        val callerAddress = LinphoneUtils.createLinphoneAddress(
                callerUserName,
                callerNumber,
                callerIp)
        val calleeAddress = LinphoneUtils.createLinphoneAddress(
                calleeUserName,
                calleeNumber,
                calleeIp)
        // Only 1 gives Outgoing and only 0 gives Success, so -1 defaults or any other code become
        // Incoming and Missed. isVideo is true only for exactly 1.
        val direction : CallDirection = if(direction == 1) CallDirection.Outgoing else CallDirection.Incoming
        val callStatus : LinphoneCallLog.CallStatus = if(callStatus == 0)  LinphoneCallLog.CallStatus.Success else LinphoneCallLog.CallStatus.Missed
        val isVideo : Boolean = isVideo == 1

        LinphoneManager.getLc()
                .createCallLog(
                callerAddress,
                calleeAddress,
                        direction,
                duration,
                        startTime,
                        connectedTime,
                        callStatus,
                        isVideo,
                        0.0f)

        // Stored log timestamps are in milliseconds, startTime is in seconds
        CallLogManager.storedLinphoneCallLogs
                .filter { callLog -> callLog.timestamp / 1000L == startTime }
                .forEach { callLog ->
                    if(isVideo){
                        // The match uses integer division, so a stored timestamp of 1234999 ms
                        // matches startTime 1234. Every log in that same second gets the same
                        // marker.
                        Utility.storeVideoCallId(context, callLog)
                    }else{
                        Utility.removeVideoCallId(context, callLog)
                    }
                }



    }

    companion object {

        private val TAG = "[ModelUCCallLog]"
        private val END_POINT = "endpoint"
        private val DIRECTION = "direction"
        private val START_TIME = "start_time"
        private val CONNECTED_TIME = "connected_time"
        private val DURATION = "duration"
        private val CALL_STATUS = "call_status"
        private val IS_VIDEO = "is_video"
        private val CALLER_IP = "caller_ip"
        private val CALLER_USERNAME = "caller_username"
        private val CALLER_NUMBER = "caller_number"
        private val CALLEE_IP = "callee_ip"
        private val CALLEE_USERNAME = "callee_username"
        private val CALLEE_NUMBER = "callee_number"

        /**
         * Stops at the first JSONException, logs it and returns the records parsed so far.
         * Malformed text or a non-object element therefore yields a partial list instead of
         * throwing.
         */
        fun decode(json: String): Lst<ModelUCCallLog> {
            var models = Lst.empty<ModelUCCallLog>()

            try {
                val jsonArray = JSONArray(json)
                for (i in 0 until jsonArray.length()) {
                    val jo: JSONObject = jsonArray.getJSONObject(i)
                    var modelUCCallLog = ModelUCCallLog().apply {
                        endpoint = jo.optString(END_POINT)
                        // A missing or unparseable key gives 0 from optInt and optLong and an
                        // empty string from optString. So a missing direction is stored as
                        // Incoming, and a missing call_status as Success.
                        direction = jo.optInt(DIRECTION)
                        startTime = jo.optLong(START_TIME)
                        connectedTime = jo.optLong(CONNECTED_TIME)
                        duration = jo.optInt(DURATION)
                        callStatus = jo.optInt(CALL_STATUS)
                        isVideo = jo.optInt(IS_VIDEO)
                        callerIp = jo.optString(CALLER_IP)
                        callerUserName = jo.optString(CALLER_USERNAME)
                        callerNumber = jo.optString(CALLER_NUMBER)
                        calleeIp = jo.optString(CALLEE_IP)
                        calleeUserName = jo.optString(CALLEE_USERNAME)
                        calleeNumber = jo.optString(CALLEE_NUMBER)

                        // Records that start in the same second share an id.
                        id = startTime
                    }
                    models.add(modelUCCallLog)
                }
            }catch (e: JSONException){
                Logger.e(TAG, "decode error: ${e.message}")
            }

            return models
        }
    }
}
