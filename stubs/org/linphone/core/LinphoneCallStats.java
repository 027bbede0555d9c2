// Stands in for the SIP SDK (org.linphone.core), which no registry serves: one media stream's
// statistics, read live from its call. With no network nothing is lost, late or jittered, and the
// bandwidth is the codec's nominal bitrate while the stream runs.
package org.linphone.core;

public class LinphoneCallStats {
    public enum MediaType { Audio, Video }

    public enum IceState { NotActivated }

    public enum LinphoneAddressFamily {
        INET(1), INET_6(2);

        private final int value;

        LinphoneAddressFamily(int value) { this.value = value; }

        public int getInt() { return value; }
    }

    private final LinphoneCall call;
    private final MediaType mediaType;

    LinphoneCallStats(LinphoneCall call, MediaType mediaType) {
        this.call = call;
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() { return mediaType; }

    /** kbit/s */
    public float getDownloadBandwidth() {
        LinphoneCallParams p = call.getCurrentParams();
        PayloadType codec = mediaType == MediaType.Audio ? p.getUsedAudioCodec() : p.getUsedVideoCodec();
        return codec != null && call.getState() == LinphoneCall.State.StreamsRunning ? codec.bitrate : 0;
    }

    /** kbit/s */
    public float getUploadBandwidth() { return getDownloadBandwidth(); }

    /** Percent. */
    public float getSenderLossRate() { return 0; }

    public float getReceiverLossRate() { return 0; }

    public float getLocalLossRate() { return 0; }

    public float getLocalLateRate() { return 0; }

    /** Milliseconds. */
    public float getSenderInterarrivalJitter() { return 0; }

    public float getReceiverInterarrivalJitter() { return 0; }

    public float getRoundTripDelay() { return 0; }

    public long getLatePacketsCumulativeNumber() { return 0; }

    public float getJitterBufferSize() { return 0; }

    public IceState getIceState() { return IceState.NotActivated; }

    public int getIpFamilyOfRemote() {
        boolean v6 = call.getRemoteAddress().getDomain().contains(":");
        return (v6 ? LinphoneAddressFamily.INET_6 : LinphoneAddressFamily.INET).getInt();
    }
}
