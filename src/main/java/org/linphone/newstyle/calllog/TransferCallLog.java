/*
 * Keeps one party's view of a transferred call and writes it as a call-log entry. Direction and
 * default from/to addresses are copied from the Linphone call at construction, or later through
 * updateLinphoneCall. The role is set through the setters. createCallLog turns the stored
 * timestamp, role and transfer number into a direction, two addresses and a duration, then writes
 * them through LinphoneManager. The optional listener hears of a cancel when the transfer number
 * is empty or a matching entry already exists, of success, or of a failure with the exception
 * message.
 */
package org.linphone.newstyle.calllog;

import android.content.Context;
import android.util.Log;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.newstyle.util.AccountUtil;

public class TransferCallLog {

    //Transfer call log base information

    public enum Role {CALL_MAN, MIDDLE_MAN, TARGET_MAN}

    public static final String TAG =
        "[" + "TransferCallLog" + "]";

    /**
     * Trimmed in the constructor, so a null number throws there. An empty number marks a call that
     * is not a transfer, and createCallLog cancels for it.
     */
    private final String mTransferNumber;

    private final Context mCtx;

    /**
     * Milliseconds since the epoch. createCallLog derives both the end date in seconds and the
     * elapsed duration from it.
     */
    protected long mCreateTimestamp;
    /**
     * Read only for the middle-man role, where false forces the logged duration to zero.
     */
    protected boolean mIsTargetManAnswer;
    protected CallDirection mDirection;
    protected LinphoneAddress mDefaultCallFrom;
    protected LinphoneAddress mDefaultCallTo;

    protected Role mRole;

    protected LinphoneCall mCall;

    /**
     * The role defaults to CALL_MAN. A null call is allowed and leaves direction and the default
     * addresses null until updateLinphoneCall supplies a call.
     */
    public TransferCallLog(Context ctx, LinphoneCall call, String transferNumber) {

        mRole = Role.CALL_MAN;
        mIsTargetManAnswer = false;

        mCtx = ctx;
        mCall = call;
        mTransferNumber = transferNumber.trim();

        mCreateTimestamp = System.currentTimeMillis();

        //create for default
        if (call != null) {
            mDirection = call.getDirection();
            mDefaultCallFrom = call.getCallLog().getFrom();
            mDefaultCallTo = call.getCallLog().getTo();
        }
    }

    public static TransferCallLog of(Context ctx, LinphoneCall call, String transferNumber) {
        return new TransferCallLog(ctx, call, transferNumber);
    }

    /**
     * The call must be non-null, since its direction and call log are read straight away.
     */
    public void updateLinphoneCall(LinphoneCall call){
        mCall = call;
        mDirection = call.getDirection();
        mDefaultCallFrom = call.getCallLog().getFrom();
        mDefaultCallTo = call.getCallLog().getTo();
    }

    public LinphoneCall getCall() {
        return mCall;
    }

    public void setCallDirection(CallDirection direction) {
        mDirection = direction;
    }

    public void setDirectionOutgoing() {
        mDirection = CallDirection.Outgoing;
    }

    public void setDirectionIncoming() {
        mDirection = CallDirection.Incoming;
    }

    public CallDirection getCallDirection() {
        return mDirection;
    }

    public String getTransferNumber() {
        return mTransferNumber;
    }

    /**
     * Only the transfer numbers are compared. The manager relies on this to ignore repeated events
     * for the same number.
     */
    public boolean isEquals(final TransferCallLog other) {
        return getTransferNumber().equals(other.getTransferNumber());
    }

    public boolean isEquals(String other) {
        return getTransferNumber().equals(other);
    }

    public void createCallLog() {
        createCallLog(false, null);
    }

    public void createCallLog(boolean showLog) {
        createCallLog(showLog, null);
    }

    public void createCallLog(OnTransferCallLogCreateListener listener) {
        createCallLog(false, listener);
    }

    public void createCallLog(boolean showLog, OnTransferCallLogCreateListener listener) {

        // Video is reported as off when no call is attached.
        boolean videoEnabled = mCall != null && mCall.getCurrentParams().getVideoEnabled();

        // Integer division truncates, so a timestamp of 123456 ms gives an end date of 123 s, and
        // 10,900 ms elapsed gives a duration of 10 s.
        long endDate = mCreateTimestamp / 1000;
        int duration = (int) (System.currentTimeMillis() - mCreateTimestamp) / 1000;

        // A middle man whose target never answered is logged with zero duration.
        duration = isMiddleMan() && !mIsTargetManAnswer ? 0 : duration;
        // The middle man always logs an outgoing call, and so does any entry with no call.
        // Otherwise the entry is incoming when the original callee is a local extension according
        // to AccountUtil.
        CallDirection direction = isMiddleMan() ? CallDirection.Outgoing :
                mCall == null ? CallDirection.Outgoing :
                AccountUtil.isLocalExt(mCtx, mDefaultCallTo) ? CallDirection.Incoming : CallDirection.Outgoing;

        // Both sides start as the transfer number. The local account then replaces from for
        // outgoing entries or to for incoming ones, so the transfer number is always the remote
        // party.
        LinphoneAddress to = LinphoneUtils.createLinphoneAddress(mCtx, mTransferNumber);
        LinphoneAddress from = LinphoneUtils.createLinphoneAddress(mCtx, mTransferNumber);

        if (direction == CallDirection.Outgoing) {
            from = AccountUtil.getLocalLinphoneAddress(mCtx);
        } else {
            to = AccountUtil.getLocalLinphoneAddress(mCtx);
        }

        if (showLog) {
            Log.d(TAG, "[createCallLog] " +
                    "------------------------------------------------------------------ ");
            Log.d(TAG, "[createCallLog] transfer number = " + mTransferNumber);
            if (isMiddleMan()) {
                Log.d(TAG, "[createCallLog] is answer = " + (mIsTargetManAnswer));
            }
            Log.d(TAG, "[createCallLog] Create Timestamp = " + mCreateTimestamp);
            Log.d(TAG, "[createCallLog] Call Direction = " + direction.toString());
            Log.d(TAG, "[createCallLog] Duration Sec = " + duration);
            Log.d(TAG, "[createCallLog] Connected Timestamp = " + endDate);
            Log.d(TAG, "[createCallLog] from = " + from.asStringUriOnly());
            Log.d(TAG, "[createCallLog] to = " + to.asStringUriOnly());
            // The default addresses exist only when a call was attached, hence this guard.
            if (mCall != null) {
                Log.d(TAG, "[createCallLog] default from = " + mDefaultCallFrom.getUserName());
                Log.d(TAG, "[createCallLog] default to = " + mDefaultCallTo.getUserName());
            }
        }

        // This check comes after the debug output, so the computed values are still logged for a
        // call that turns out not to be a transfer.
        if (mTransferNumber.isEmpty()) {
            if (showLog) {
                Log.d(TAG, "[createCallLog] " +
                        "is not transfer call, stop to create transfer callLog.");
            }

            if (listener != null) {
                listener.onCancel("is not transfer call, stop to create transfer callLog.");
            }
            return;
        }

        // Duplicates are matched on from, to, end date in seconds and direction, so writing the
        // same entry twice within that second is skipped.
        if (LinphoneManager.isCallLogCreated(from, to, endDate, direction)) {
            if (showLog) {
                Log.d(TAG, "[createCallLog] " +
                        "CallLog is already created,  stop to create transfer callLog.");
            }
            if (listener != null) {
                listener.onCancel("CallLog is already created,  stop to create transfer callLog.");
            }
            return;
        }

        try {
            // The end date is passed as both start and end date, and the entry is always written
            // with Success status.
            LinphoneManager
                    .createCallLog(from, to, direction, duration, endDate, endDate,
                            LinphoneCallLog.CallStatus.Success, videoEnabled, 0);
            if (showLog) {
                Log.d(TAG, "[createCallLog] success ");
            }
            if (listener != null) {
                listener.onSuccess(mTransferNumber);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onFail(e.getMessage());
            }
            if (showLog) {
                Log.e(TAG, "[createCallLog] fail, error message = " + e.getMessage());
            }
        }
    }

    /**
     * Receives the outcome of createCallLog: onSuccess gets the transfer number, while onCancel
     * and onFail get a reason text.
     */
    public interface OnTransferCallLogCreateListener {
        void onSuccess(String message);

        void onCancel(String message);

        void onFail(String message);
    }

    public boolean isCallMan() {
        return mRole == Role.CALL_MAN;
    }

    public boolean isMiddleMan() {
        return mRole == Role.MIDDLE_MAN;
    }

    public boolean isTargetMan() {
        return mRole == Role.TARGET_MAN;
    }

    public void setRoleMiddleMan() {
        mRole = Role.MIDDLE_MAN;
    }

    public void setRoleTargetMan() {
        mRole = Role.TARGET_MAN;
    }

    public void setRoleCallMan() {
        mRole = Role.CALL_MAN;
    }

    /**
     * Dumps the values an outgoing entry would use, with the local account as from and the
     * transfer number as to.
     */
    private void println() {
        long startDate = mCreateTimestamp;
        int duration = (int) (System.currentTimeMillis() - startDate) / 1000;
        long endDate = startDate / 1000;
        LinphoneAddress from = AccountUtil.getLocalLinphoneAddress(mCtx);
        LinphoneAddress to = LinphoneUtils.createLinphoneAddress(mCtx, mTransferNumber);

        Log.d(TAG, "[println] ------------------------------------------------------------------ ");
        Log.d(TAG, "[println] Create Timestamp = " + startDate);
        Log.d(TAG, "[println] Duration Sec = " + duration);
        Log.d(TAG, "[println] Connected Timestamp = " + endDate);
        Log.d(TAG, "[println] from = " + from.asStringUriOnly());
        Log.d(TAG, "[println] to = " + to.asStringUriOnly());
        Log.d(TAG, "[println] transfer number = " + to.asStringUriOnly());
    }
}
