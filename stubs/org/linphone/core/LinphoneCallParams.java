// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a call's parameters, as
// offered by one side or as in use once media runs.
package org.linphone.core;

import java.util.Map;
import java.util.TreeMap;

public class LinphoneCallParams {
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean videoEnabled;
    PayloadType usedAudioCodec, usedVideoCodec;
    VideoSize sentVideoSize = new VideoSize(0, 0), receivedVideoSize = sentVideoSize;
    float receivedFramerate;

    LinphoneCallParams() {}

    LinphoneCallParams(LinphoneCallParams other) {
        headers.putAll(other.headers);
        videoEnabled = other.videoEnabled;
        usedAudioCodec = other.usedAudioCodec;
        usedVideoCodec = other.usedVideoCodec;
        sentVideoSize = other.sentVideoSize;
        receivedVideoSize = other.receivedVideoSize;
        receivedFramerate = other.receivedFramerate;
    }

    /** Null when the header was not given. */
    public String getCustomHeader(String name) { return headers.get(name); }

    public void addCustomHeader(String name, String value) { headers.put(name, value); }

    public boolean getVideoEnabled() { return videoEnabled; }

    public void setVideoEnabled(boolean enabled) { videoEnabled = enabled; }

    /** Null until media runs. */
    public PayloadType getUsedAudioCodec() { return usedAudioCodec; }

    /** Null unless video runs. */
    public PayloadType getUsedVideoCodec() { return usedVideoCodec; }

    public float getReceivedFramerate() { return receivedFramerate; }

    public VideoSize getSentVideoSize() { return sentVideoSize; }

    public VideoSize getReceivedVideoSize() { return receivedVideoSize; }
}
