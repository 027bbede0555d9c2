// Stands in for the SIP SDK (org.linphone.core), which no registry serves: the entry point that
// makes the core, addresses, accounts and credentials, and holds the SDK's log settings.
package org.linphone.core;

import android.util.Log;

import java.io.File;

public class LinphoneCoreFactory {
    private static final LinphoneCoreFactory INSTANCE = new LinphoneCoreFactory();
    private volatile boolean debug, logCollection;
    private volatile String tag = "LinphoneCore";

    public static LinphoneCoreFactory instance() { return INSTANCE; }

    /**
     * A new core that delivers its callbacks to listener (may be null) from iterate(). It loads its
     * settings and accounts from configPath and its call history from callLogsPath, and writes them
     * back there as they change; a null path keeps nothing.
     */
    public LinphoneCore createLinphoneCore(LinphoneCoreListener listener, String configPath, String callLogsPath) {
        return new LinphoneCore(listener, configPath == null ? null : new File(configPath),
                callLogsPath == null ? null : new File(callLogsPath));
    }

    /** Parses "sip:user@host[:port][;params]" or "\"Name\" <sip:...>". */
    public LinphoneAddress createLinphoneAddress(String address) throws LinphoneCoreException {
        return LinphoneAddress.parse(address);
    }

    /** sip:username@domain; the parts may be empty. */
    public LinphoneAddress createLinphoneAddress(String username, String domain, String displayName) {
        return new LinphoneAddress("sip", username, domain, 0, displayName, null, "");
    }

    /** An account for LinphoneCore.addProxyConfig; proxy (the registrar) may be null. */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, boolean enableRegister)
            throws LinphoneCoreException {
        LinphoneProxyConfig cfg = new LinphoneProxyConfig(LinphoneAddress.parse(identity), enableRegister);
        cfg.setProxy(proxy);
        return cfg;
    }

    /** Credentials for LinphoneCore.addAuthInfo; they match the accounts whose identity has this username. */
    public LinphoneAuthInfo createAuthInfo(String username, String userId, String password, String ha1,
                                           String realm, String domain) {
        return new LinphoneAuthInfo(username, userId, password, ha1, realm, domain);
    }

    /** The core logs its events under tag while enabled. */
    public void setDebugMode(boolean enable, String tag) {
        debug = enable;
        if (tag != null) this.tag = tag;
    }

    public void enableLogCollection(boolean enable) { logCollection = enable; }

    public boolean isLogCollectionEnabled() { return logCollection; }

    void log(String message) {
        if (debug) Log.d(tag, message);
    }
}
