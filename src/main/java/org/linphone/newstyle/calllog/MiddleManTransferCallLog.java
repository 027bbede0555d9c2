/*
 * Records a transfer as seen by the party who forwards the call. The entry starts with no call
 * attached and takes the middle-man role. Once the target answers, it is marked answered and its
 * timestamp restarts, so the logged duration counts from that answer.
 */
package org.linphone.newstyle.calllog;

import android.content.Context;

import org.linphone.core.LinphoneCall;

public class MiddleManTransferCallLog extends TransferCallLog {

    public MiddleManTransferCallLog(Context context, String transferNumber) {
        super(context, null, transferNumber);
        setRoleMiddleMan();
    }

    public static MiddleManTransferCallLog of(Context context, String transferNumber){
        return new MiddleManTransferCallLog(context, transferNumber);
    }

    public void targetManAnswer(LinphoneCall updateCall) {
        updateLinphoneCall(updateCall);
        targetManAnswer();
    }

    public void targetManAnswer() {
        mIsTargetManAnswer = true;
        // Resetting the timestamp here moves both the end date and the start of the duration that
        // createCallLog computes.
        mCreateTimestamp = System.currentTimeMillis();

    }

    public boolean isAnswer() {
        return mIsTargetManAnswer;
    }

    @Override
    public void updateLinphoneCall(LinphoneCall call) {
        super.updateLinphoneCall(call);
    }
}
