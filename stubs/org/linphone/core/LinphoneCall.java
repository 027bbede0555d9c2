// Stands in for the SIP SDK (org.linphone.core), which no registry serves: one call. The core moves
// it through its states; the same object stands for the call from start to end.
package org.linphone.core;

import java.util.UUID;

public class LinphoneCall {
    public enum State {
        IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, Updating, CallUpdatedByRemote, Error,
        CallEnd, CallReleased
    }

    private final CallDirection direction;
    private final LinphoneAddress remoteAddress;
    private final LinphoneCallLog log;
    private final LinphoneCallStats audioStats = new LinphoneCallStats(this, LinphoneCallStats.MediaType.Audio);
    private final LinphoneCallStats videoStats = new LinphoneCallStats(this, LinphoneCallStats.MediaType.Video);
    private final StringBuffer dtmfsSent = new StringBuffer();
    volatile State state;
    volatile LinphoneCallParams currentParams, remoteParams;
    volatile long mediaStart, mediaEnd, lastStats;
    volatile String referTo;
    private volatile boolean cameraEnabled = true;

    LinphoneCall(CallDirection direction, LinphoneAddress remote, LinphoneAddress local, LinphoneCallParams params) {
        this.direction = direction;
        this.remoteAddress = remote;
        this.currentParams = params;
        boolean out = direction == CallDirection.Outgoing;
        log = new LinphoneCallLog(out ? local : remote, out ? remote : local, direction, System.currentTimeMillis(),
                UUID.randomUUID().toString(), out ? LinphoneCallLog.CallStatus.Aborted : LinphoneCallLog.CallStatus.Missed);
    }

    public State getState() { return state; }

    public CallDirection getDirection() { return direction; }

    public LinphoneCallLog getCallLog() { return log; }

    public LinphoneAddress getRemoteAddress() { return remoteAddress; }

    /** Null until the remote side has offered or answered. */
    public LinphoneCallParams getRemoteParams() { return remoteParams; }

    /** Never null, also after the call ended. */
    public LinphoneCallParams getCurrentParams() { return currentParams; }

    /** Whole seconds since media started; 0 before. */
    public int getDuration() {
        long start = mediaStart, end = mediaEnd;
        return start == 0 ? 0 : (int) (((end != 0 ? end : System.currentTimeMillis()) - start) / 1000);
    }

    /** 0..5, from the audio loss; 0 when no media runs. */
    public float getCurrentQuality() { return state == State.StreamsRunning ? getAverageQuality() : 0; }

    public float getAverageQuality() {
        return mediaStart == 0 ? 0 : 5f * (1 - audioStats.getReceiverLossRate() / 100f);
    }

    public LinphoneCallStats getAudioStats() { return audioStats; }

    public LinphoneCallStats getVideoStats() { return videoStats; }

    public void enableCamera(boolean enabled) { cameraEnabled = enabled; }

    public boolean cameraEnabled() { return cameraEnabled; }

    /** The DTMF digits sent on this call, in order. */
    public String getDtmfsSent() { return dtmfsSent.toString(); }

    void addDtmfs(String digits) { dtmfsSent.append(digits); }

    /** Where LinphoneCore.transferCall sent it; null otherwise. */
    public String getReferTo() { return referTo; }
}
