/*
 * Bridges the locally stored call logs of the Linphone core and the server-side call log requests
 * sent through HttpFacade. Each fetch method sends a request that carries one shared
 * ResultReceiver and then stores the caller's callback in a single slot. The receiver routes each
 * reply by its action name and hands status, message and response text to whichever callback was
 * stored last. The local helpers read and remove logs through the current core, and the core is
 * looked up again on every access.
 */
package org.linphone.manager

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import java.util.Comparator
import org.linphone.LinphoneManager
import org.linphone.core.CallDirection
import org.linphone.core.LinphoneCallLog
import org.linphone.manager.http.HttpFacade
import org.linphone.newstyle.common.Lst
import org.linphone.newstyle.common.Opt
import org.linphone.newstyle.datamodel.ModelUCCallLog
import org.linphone.newstyle.util.Logger
import org.linphone.newstyle.util.Utility

object CallLogManager {
    private const val TAG = "[CallLogManager]"
    private const val FEATURE_LIST_CALL_LOG_SYNC = "CALL_LOG_SYNC"

    /**
     * Assigned once in init and passed to every HttpFacade request, so all replies come back
     * through the same handler.
     */
    private lateinit var resultReceiver: ResultReceiver

    init {
        initReceiver()
    }

    /**
     * Handler() with no argument binds to the looper of the thread that first initialises this
     * object, so onReceiveResult runs on that thread.
     */
    private fun initReceiver() {
        val handler = Handler()
        resultReceiver = object : ResultReceiver(handler) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                val actionName = resultData.getString(HttpFacade.KEY_ACTION_NAME)
                Logger.i(TAG, "onReceiveResult: action: $actionName , data: $resultData , code: $resultCode")

                // 2002 marks a failed request
                if (resultCode == HttpFacade.ACTION_CODE_FAILED) {
                    // Falls back to an empty message when the failure bundle has no error text.
                    val errMsg = resultData.getString(HttpFacade.KEY_ERROR_MESSAGE, "")
                    onFetchFailed(errMsg)
                    Logger.e(TAG, "Fetch $actionName failed, error message: $errMsg")
                } else {
                    val callLogResultData = CallLogResultData.parse(resultData)
                    callLogResultData.println()
                    // The action name string must match a HttpFacade.Action constant for valueOf
                    // to pick a branch. Every listed action forwards the same fields to the
                    // callback.
                    when (HttpFacade.Action.valueOf(actionName!!)) {
                        HttpFacade.Action.CALL_LOG_CHECK_SYNC_STATUS -> onCheckCallLogSyncStatus(callLogResultData)
                        HttpFacade.Action.CALL_LOG_SYNC -> onSyncCallLog(callLogResultData)
                        HttpFacade.Action.CALL_LOG_DELETE -> onDeleteCallLog(callLogResultData)
                        HttpFacade.Action.CALL_LOG_DELETE_ALL -> onDeleteAllCallLog(callLogResultData)

                        else -> Logger.i(TAG, "Receive unpredicted action: $actionName")
                    }
                }
            }
        }
    }

    /**
     * Arguments in order: a flag, HTTP status code, status message and response body. Each fetch
     * call overwrites it, so an earlier caller gets no reply once a later request has been made.
     */
    private var onFetchCallBack: ((Boolean, Int, String, String) -> Unit)? = null

    private fun onCheckCallLogSyncStatus(callLogResultData: CallLogResultData) {
        onFetchCallBack?.invoke(true, callLogResultData.statusCode, callLogResultData.message, callLogResultData.response)
    }

    private fun onSyncCallLog(callLogResultData: CallLogResultData) {
        onFetchCallBack?.invoke(true, callLogResultData.statusCode, callLogResultData.message, callLogResultData.response)
    }

    private fun onDeleteCallLog(callLogResultData: CallLogResultData) {
        onFetchCallBack?.invoke(true, callLogResultData.statusCode, callLogResultData.message, callLogResultData.response)
    }

    private fun onDeleteAllCallLog(callLogResultData: CallLogResultData) {
        onFetchCallBack?.invoke(true, callLogResultData.statusCode, callLogResultData.message, callLogResultData.response)
    }

    /**
     * Reports status 500 with the error text and an empty response, so callers read failures
     * through the same status-code argument as successes.
     */
    private fun onFetchFailed(errMsg: String) {
        onFetchCallBack?.invoke(true, 500, errMsg, "")
    }

    private val lc
        get() = LinphoneManager.getLcIfManagerNotDestroyedOrNull()

    /**
     * Builds a fresh list on each read from the core's current logs, and it is empty when no core
     * is available.
     */
    val storedLinphoneCallLogs: Lst<LinphoneCallLog>
        get() = Lst.of<LinphoneCallLog>().addAll(lc?.callLogs ?: arrayOf())

    /**
     * Any status other than Success counts as missed, including declined or aborted calls; calls
     * out are not missed calls, as the missed list shows.
     */
    val storedMissedCallLogs: ArrayList<LinphoneCallLog>
        get() = storedLinphoneCallLogs.filter { callLog -> callLog.status != LinphoneCallLog.CallStatus.Success
                && callLog.direction != CallDirection.Outgoing }

    /**
     * Builds the whole list just to test its size.
     */
    val isStoredEmpty: Boolean
        get() = storedLinphoneCallLogs.isEmpty()

    /**
     * Removes the logs one at a time and then clears the stored video call ids. It returns true
     * only when the core reports zero logs afterwards. If there is no core, the comparison is null
     * == 0 and the result is false.
     */
    fun removeAllLinphoneCallLogs(context: Context): Boolean {
        for (linphoneCallLog in storedLinphoneCallLogs) {
            lc.removeCallLog(linphoneCallLog)
        }
        Utility.clearAllVideoCallId(context)
        return lc?.callLogs?.size == 0
    }

    /**
     * Returns false only when no core is available. Otherwise it reports success without checking
     * the core's list.
     */
    fun removeLinphoneCallLog(callLog: LinphoneCallLog): Boolean {
        if (lc == null) return false
        lc.removeCallLog(callLog)
        return true
    }

    /**
     * Each model writes itself into local storage in list order.
     */
    fun storeToLinphoneCallLogs(context: Context, modelUCCallLogList: ArrayList<ModelUCCallLog>) {
        for (modelUCCallLog in modelUCCallLogList) {
            modelUCCallLog.store(context)
        }
    }

    fun logAllStoredLinphoneCallLog() {
        storedLinphoneCallLogs.forEach { index, callLog ->
            Logger.i(TAG, "index: $index , callLog id : ${callLog.callId}")
            Logger.i(TAG, "index: $index , startDate: ${callLog.startDate}")
            Logger.i(TAG, "index: $index , callDuration : ${callLog.callDuration}")
            Logger.i(TAG, "index: $index , timestamp: ${callLog.timestamp}")
        }
    }

    /**
     * Sends the request first and then registers the callback. This pattern is the same for all
     * four fetch methods.
     */
    fun fetchSyncCallLogStatus(c: Context, callBack: (Boolean, Int, String, String) -> Unit) {
        HttpFacade.checkSyncStatus(c, resultReceiver)
        onFetchCallBack = callBack
    }

    fun fetchSyncCallLog(c: Context, callBack: (Boolean, Int, String, String) -> Unit) {
        HttpFacade.syncCallLogs(c, resultReceiver)
        onFetchCallBack = callBack
    }

    fun fetchDeleteCallLog(c: Context, linphoneCallLogs: ArrayList<LinphoneCallLog>, callBack: (Boolean, Int, String, String) -> Unit) {
        HttpFacade.deleteCallLog(c, resultReceiver, linphoneCallLogs)
        onFetchCallBack = callBack
    }

    fun fetchDeleteAllCallLog(c: Context, callBack: (Boolean, Int, String, String) -> Unit) {
        HttpFacade.deleteAllCallLog(c, resultReceiver)
        onFetchCallBack = callBack
    }

    /**
     * Sync is supported only when the "CALL_LOG_SYNC" name appears in the features
     * SupportFeatureManager returns for this context.
     */
    fun isSupportSyncCallLog(c: Context): Boolean {
        return FEATURE_LIST_CALL_LOG_SYNC in SupportFeatureManager.getAsArray(c)
    }

    /**
     * A parsed reply bundle. The defaults UNKNOWN, -1 and empty strings stand for fields the
     * bundle lacked.
     */
    private data class CallLogResultData(
        var action: HttpFacade.Action = HttpFacade.Action.UNKNOWN,
        var statusCode: Int = -1,
        var response: String = "",
        var message: String = ""

    ) {
        companion object {
            fun parse(resultData: Bundle): CallLogResultData {
                val data = CallLogResultData()
                data.action = Opt.of(resultData.getString(HttpFacade.KEY_ACTION_NAME)?.let { HttpFacade.Action.valueOf(it) }!!)
                    .getOr(HttpFacade.Action.UNKNOWN)
                // A status code of -1 means the bundle carried no HTTP status.
                data.statusCode = resultData.getInt(HttpFacade.KEY_HTTP_STATUS_CODE, -1)
                data.response = resultData.getString(HttpFacade.KEY_RESPONSE) ?: ""
                data.message = resultData.getString(HttpFacade.KEY_HTTP_STATUS_MESSAGE) ?: ""
                return data
            }
        }

        /**
         * Joins all four fields into one multi-line log entry.
         */
        fun println() {
            val actionStr = "HttpAction: $action\n"
            val statusCodeStr = "StatusCode: $statusCode\n"
            val responseForDebug = "Response: $response\n"
            val msgStr = "message: $message"
            Logger.i(TAG, actionStr + statusCodeStr + responseForDebug + msgStr)
        }
    }

    /**
     * Orders logs by ascending timestamp. For timestamps 100 and 200, compare returns a negative
     * value, so the earlier call sorts first.
     */
    class CallLogComparator : Comparator<LinphoneCallLog> {
        override fun compare(left: LinphoneCallLog, right: LinphoneCallLog): Int {
            return left.timestamp.compareTo(right.timestamp)
        }
    }
}
