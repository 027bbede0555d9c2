// Stands in for the SIP SDK (org.linphone.core), which no registry serves: the history entry of one
// call; the core fills in its end when the call ends.
package org.linphone.core;

import java.util.Date;

public class LinphoneCallLog {
    public enum CallStatus { Success, Aborted, Missed, Declined, EarlyAborted }

    private final LinphoneAddress from, to;
    private final CallDirection direction;
    private final long timestamp;
    private final String callId;
    volatile CallStatus status;
    volatile int duration;

    LinphoneCallLog(LinphoneAddress from, LinphoneAddress to, CallDirection direction, long timestamp,
                    String callId, CallStatus status) {
        this.from = from;
        this.to = to;
        this.direction = direction;
        this.timestamp = timestamp;
        this.callId = callId;
        this.status = status;
    }

    public LinphoneAddress getFrom() { return from; }

    public LinphoneAddress getTo() { return to; }

    public CallDirection getDirection() { return direction; }

    public CallStatus getStatus() { return status; }

    /** The call's start, in milliseconds. */
    public long getTimestamp() { return timestamp; }

    /** Empty for a log made by LinphoneCore.createCallLog. */
    public String getCallId() { return callId; }

    public String getStartDate() { return new Date(timestamp).toString(); }

    /** Seconds with media running. */
    public int getCallDuration() { return duration; }
}
