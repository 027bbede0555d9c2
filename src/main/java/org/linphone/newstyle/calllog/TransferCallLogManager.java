/*
 * Gathers transfer events during a call session and writes them as call-log entries.
 * addTransferCallLog holds one pending entry, and writes the previous one only after a second
 * distinct number has already passed. Middle-man entries are kept in a list, and
 * updateMiddleManTransferCallLog marks them answered. check is meant to run when the session ends:
 * it writes the pending or middle-man entries, retries writes that failed, and resets all state
 * for the next session.
 */
package org.linphone.newstyle.calllog;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.linphone.core.LinphoneCall;
import org.linphone.newstyle.util.Utility;

public class TransferCallLogManager {

    /**
     * SIP header that println reads to get the transferring party's number.
     */
    private static final String CUSTOM_HEADER_TRANSFER = "P-Asserted-Identity";

    public static final String TAG =
            "[" + "TransferCallLogManager" + "]";
    /**
     * Kept false, so every write the manager triggers runs without createCallLog's debug output.
     */
    private static final boolean ENABLE_LOG = false;

    /**
     * Filled only by the listener in createTransferCallLog and drained by check.
     */
    private final Queue<TransferCallLog> mCreateFailTransferCallLogQueue = new LinkedBlockingQueue<>();
    private final ArrayList<MiddleManTransferCallLog> mMiddleManTransferCallLogList = new ArrayList<>();
    /**
     * While false, a new distinct number replaces the pending entry without writing it.
     */
    private boolean isFirstAnswerPassed = false;
    private TransferCallLog mLastTransferCallLog = null;

    private final Context mContext;

    public TransferCallLogManager(Context ctx){
        mContext = ctx;
    }
    public void addMiddleManTransferCallLog( MiddleManTransferCallLog newCallLog){
        if (newCallLog == null) return;
        mMiddleManTransferCallLogList.add(newCallLog);
    }

    public boolean isMiddleManClickTransferButton(){
        return !mMiddleManTransferCallLogList.isEmpty();
    }

    /**
     * Marks the first unanswered entry with a matching number as answered and attaches the updated
     * call. Removing and re-adding at the same index keeps the list order.
     */
    public void updateMiddleManTransferCallLog( final LinphoneCall updateCall, final String transferNumber){
        if (mMiddleManTransferCallLogList.isEmpty()) return;

        for (int i = 0; i < mMiddleManTransferCallLogList.size(); i++){
            MiddleManTransferCallLog oldLog = mMiddleManTransferCallLogList.get(i);
            if (oldLog.isEquals(transferNumber) && !oldLog.isAnswer()) {
                oldLog.targetManAnswer(updateCall);
                mMiddleManTransferCallLogList.remove(i);
                mMiddleManTransferCallLogList.add(i, oldLog);
                break;
            }
        }
    }

    public void addTransferCallLog(final LinphoneCall call, final String transferNumber){
        addTransferCallLog(TransferCallLog.of(mContext, call, transferNumber));
    }
    /**
     * Trace for events A, A, B, C: A becomes pending, the second A is ignored, B replaces A and
     * sets the flag, then C writes B and becomes pending. A is never written.
     */
    public void addTransferCallLog( final TransferCallLog newTransferCallLog){

        if (newTransferCallLog == null) return;

        if (mLastTransferCallLog == null) {
            mLastTransferCallLog = newTransferCallLog;
            return;
        }

        if (mLastTransferCallLog.isEquals(newTransferCallLog))
            return;

        if (!isFirstAnswerPassed) {
            mLastTransferCallLog = newTransferCallLog;
            isFirstAnswerPassed = true;
            return;

        }
        createTransferCallLog(ENABLE_LOG);
        mLastTransferCallLog = newTransferCallLog;
    }

    private void createTransferCallLog(boolean showLog){

        if (mLastTransferCallLog == null) return;

        mLastTransferCallLog.createCallLog(showLog, new TransferCallLog.OnTransferCallLogCreateListener() {
            @Override
            public void onSuccess(String s) {}
            @Override
            public void onCancel(String s) {}
            @Override
            public void onFail(String s) {
                mCreateFailTransferCallLogQueue.add(mLastTransferCallLog);
            }
        });
    }

    /**
     * This write has no listener, so a failure here is not queued for retry.
     */
    public void createLast() {
        if (mLastTransferCallLog == null) return;

        mLastTransferCallLog.createCallLog(ENABLE_LOG);
            mLastTransferCallLog = null;
    }

    /**
     * When middle-man entries exist, the pending entry is not written, and reset then discards it.
     */
    public void check(){
        if (mMiddleManTransferCallLogList.isEmpty()){
            createLast();
        }

        for (MiddleManTransferCallLog middleManLog : mMiddleManTransferCallLogList) {
            if (middleManLog == null) continue;
            middleManLog.createCallLog(ENABLE_LOG);
        }

        // Retries go through the listener-less overload, so a second failure is not re-queued and
        // the loop ends.
        while (!mCreateFailTransferCallLogQueue.isEmpty()) {
            TransferCallLog failedLog = mCreateFailTransferCallLogQueue.poll();
            if(failedLog != null) {
                failedLog.createCallLog(ENABLE_LOG);
            }
        }
        reset();
    }

    /**
     * Clears every field check touches, returning the manager to its state right after
     * construction.
     */
    private void reset() {
        isFirstAnswerPassed = false;
        mLastTransferCallLog = null;
        mCreateFailTransferCallLogQueue.clear();
        mMiddleManTransferCallLogList.clear();
    }

    /**
     * The call counts as a transfer when the remote user name differs from the number parsed out
     * of the P-Asserted-Identity header.
     */
    public static void println(LinphoneCall call) {
        String from = call.getRemoteAddress().getUserName();
        String transfer = Utility.getNumberFromHeader(
                call.getRemoteParams().getCustomHeader(CUSTOM_HEADER_TRANSFER));
        boolean isTransfer = !from.equals(transfer);

        Log.d(TAG, "[println] ------------------------------------------------------------------ ");
        Log.d(TAG, "[println] transferEvent update, call state = " + call.getState().toString());
        Log.d(TAG, "[println] transferEvent update, to = " + call.getCallLog().getTo().asStringUriOnly());
        Log.d(TAG, "[println] transferEvent update, From = " + call.getCallLog().getFrom().asStringUriOnly());
        Log.d(TAG, "[println] transferEvent update, Direction = " + call.getCallLog().getDirection().toString());
        Log.d(TAG, "[println] transferEvent update, remoteAddressUserName = " + from);
        Log.d(TAG, "[println] transferEvent update, isTransFer = " + isTransfer);
    }


}
