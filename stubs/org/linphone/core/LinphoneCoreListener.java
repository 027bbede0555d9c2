// Stands in for the SIP SDK (org.linphone.core), which no registry serves: the callbacks that
// LinphoneCore.iterate() delivers.
package org.linphone.core;

public interface LinphoneCoreListener {
    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage);

    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);

    void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content);

    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);

    /** dtmf is the digit's character code. */
    void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);
}
