// Stands in for the SIP SDK (org.linphone.core), which no registry serves: a listener that ignores
// every callback, for subclasses that override only some.
package org.linphone.core;

public class LinphoneCoreListenerBase implements LinphoneCoreListener {
    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {}

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {}

    @Override
    public void notifyReceived(LinphoneCore lc, LinphoneEvent ev, String eventName, LinphoneContent content) {}

    @Override
    public void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats) {}

    @Override
    public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {}
}
