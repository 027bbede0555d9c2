// Stands in for the SIP SDK (org.linphone.core), which no registry serves: one account's SIP
// settings and its registration state. Setters take effect at done().
package org.linphone.core;

public class LinphoneProxyConfig {
    volatile LinphoneCore core;
    volatile LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;
    private volatile LinphoneAddress identity;
    private volatile String proxy, contactParameters;
    private volatile int expires = 3600;
    private volatile boolean registerEnabled;

    LinphoneProxyConfig(LinphoneAddress identity, boolean enableRegister) {
        this.identity = identity;
        this.registerEnabled = enableRegister;
    }

    /** The identity. */
    public LinphoneAddress getAddress() { return identity; }

    public void setIdentity(String identity) throws LinphoneCoreException {
        this.identity = LinphoneAddress.parse(identity);
    }

    public String getDomain() { return identity.getDomain(); }

    /** The registrar's URI; null when none was set. */
    public String getProxy() { return proxy; }

    public void setProxy(String proxy) throws LinphoneCoreException {
        this.proxy = proxy == null ? null : LinphoneAddress.parse(proxy).asStringUriOnly();
    }

    /** Seconds. */
    public int getExpires() { return expires; }

    public void setExpires(int seconds) { expires = seconds; }

    public boolean registerEnabled() { return registerEnabled; }

    public void enableRegister(boolean enabled) { registerEnabled = enabled; }

    public String getContactParameters() { return contactParameters; }

    public void setContactParameters(String params) { contactParameters = params; }

    /** Already the latest state when its registrationState callback is queued. */
    public LinphoneCore.RegistrationState getState() { return state; }

    /** Registers again, or clears the registration when register is disabled. */
    public void refreshRegister() {
        LinphoneCore c = core;
        if (c != null) c.register(this);
    }

    public LinphoneProxyConfig edit() { return this; }

    /** Registers with the new settings, and the core writes them to its configuration. */
    public void done() {
        refreshRegister();
        LinphoneCore c = core;
        if (c != null) c.saveConfig();
    }
}
