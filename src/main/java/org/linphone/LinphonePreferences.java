/*
 * Keeps the SIP accounts in the core's proxy configs and auth infos, addressed by their index in
 * the core's list, and keeps the remaining settings in the app's default shared preferences. The
 * single lazily created instance needs setContext before any preference or string-resource read,
 * since those go through mContext. Account methods reach the core through getLc, which yields null
 * once the manager is exiting, so they then return null or do nothing. Every proxy config change
 * sits between edit() and done(). Push token and push switch changes are copied into each
 * account's contact parameters, and AccountBuilder adds a new account with its credentials.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Random;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAddress.TransportType;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.newstyle.DefaultSettingService;
import org.linphone.newstyle.util.Utility;

/**
 * The SIP accounts (the core's proxy configs and auth infos, by index) and the SIP settings the
 * core does not keep, which live in the app's default preferences. LinphoneManager hands in the
 * application context with setContext before anything reads a setting.
 */
public class LinphonePreferences {
    /**
     * The standard SIP and SIP-over-TLS ports, which useRandomPort puts back when random ports are
     * switched off.
     */
    private static final int SIP_PORT = 5060, SIP_TLS_PORT = 5061;
    private static LinphonePreferences instance;
    private Context mContext;
    // The accounts as last counted: callers delete in a loop over a count read once, so deleting
    // by reference keeps the later indices pointing at the accounts they counted.
    private LinphoneProxyConfig[] mCounted = new LinphoneProxyConfig[0];

    /**
     * Synchronized so that concurrent first calls share one object; the instance has no context
     * until setContext runs.
     */
    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Only the application context is held, so keeping it in a static singleton does not keep
        // an activity alive.
        mContext = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private boolean getBool(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private void setBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static LinphoneCore getLc() {
        // Null before the manager exists and while it is being destroyed, so every caller here
        // checks for null.
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    /* ---------- accounts ---------- */

    private LinphoneProxyConfig getProxyConfig(int n) {
        LinphoneCore lc = getLc();
        // The list is read afresh on each call; a negative index, an index past the end, or a
        // missing core gives null rather than an exception.
        LinphoneProxyConfig[] cfgs = lc == null ? new LinphoneProxyConfig[0] : lc.getProxyConfigList();
        return n >= 0 && n < cfgs.length ? cfgs[n] : null;
    }

    public synchronized int getAccountCount() {
        LinphoneCore lc = getLc();
        // This snapshot is what deleteAccount indexes; each later count replaces it.
        mCounted = lc == null ? new LinphoneProxyConfig[0] : lc.getProxyConfigList();
        return mCounted.length;
    }

    /** n indexes the accounts as getAccountCount last counted them. */
    public synchronized void deleteAccount(int n) {
        LinphoneCore lc = getLc();
        // Uses the counted snapshot when the index falls inside it, else the live list. For
        // example, with three accounts counted, deleting index 0 and then index 1 removes the
        // first and second counted accounts, although the live list has shifted by then.
        LinphoneProxyConfig cfg = n >= 0 && n < mCounted.length ? mCounted[n] : getProxyConfig(n);
        if (lc == null || cfg == null) return;
        lc.removeProxyConfig(cfg);
        // Credentials are matched on the username alone, so auth infos for that user name are
        // removed whatever their domain.
        for (LinphoneAuthInfo info : lc.getAuthInfosList()) {
            if (info.getUsername().equals(cfg.getAddress().getUserName())) lc.removeAuthInfo(info);
        }
    }

    public String getAccountUsername(int n) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        return cfg == null ? null : cfg.getAddress().getUserName();
    }

    public String getAccountDomain(int n) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        return cfg == null ? null : cfg.getDomain();
    }

    /** domain may carry ":port"; the registrar moves with it and keeps its transport. */
    public void setAccountDomain(int n, String domain) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        if (cfg == null) return;
        try {
            // The transport is read before edit() because the new proxy URI is rebuilt with it; a
            // TLS account moved to "host:5070" gets a TLS proxy at that host and port.
            TransportType transport = getAccountTransport(cfg);
            cfg.edit();
            // The identity takes the domain exactly as given, port included.
            cfg.setIdentity("sip:" + cfg.getAddress().getUserName() + "@" + domain);
            cfg.setProxy(proxyUri(domain, transport));
            cfg.done();
        } catch (LinphoneCoreException e) {
            Log.e("LinphonePreferences", "setAccountDomain: " + e.getMessage());
        }
    }

    private static String proxyUri(String domain, TransportType transport) throws LinphoneCoreException {
        // The transport is set as a parameter of the proxy address, and only the bare URI is
        // returned.
        LinphoneAddress proxy = LinphoneCoreFactory.instance().createLinphoneAddress("sip:" + domain);
        proxy.setTransport(transport);
        return proxy.asStringUriOnly();
    }

    private static TransportType getAccountTransport(LinphoneProxyConfig cfg) throws LinphoneCoreException {
        // An account with no explicit proxy falls back to its domain, so the result is whatever
        // transport that parsed address reports.
        String proxy = cfg.getProxy() != null ? cfg.getProxy() : "sip:" + cfg.getDomain();
        return LinphoneCoreFactory.instance().createLinphoneAddress(proxy).getTransport();
    }

    private TransportType getAccountTransport(int n) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        try {
            // A missing account and an unparsable proxy both give null, which the string getters
            // below pass on.
            return cfg == null ? null : getAccountTransport(cfg);
        } catch (LinphoneCoreException e) {
            return null;
        }
    }

    /** transportKey is one of R.string.pref_transport_*_key, in either case (provisioning sends "UDP", "TLS"). */
    public void setAccountTransport(int n, String transportKey) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        if (cfg == null) return;
        // Any key that is neither the TCP nor the TLS key ends up as UDP.
        TransportType transport = TransportType.LinphoneTransportUdp;
        if (transportKey.equalsIgnoreCase(mContext.getString(R.string.pref_transport_tcp_key))) {
            transport = TransportType.LinphoneTransportTcp;
        } else if (transportKey.equalsIgnoreCase(mContext.getString(R.string.pref_transport_tls_key))) {
            transport = TransportType.LinphoneTransportTls;
        }
        try {
            String domain = cfg.getDomain();
            // The port comes from the identity address; zero or less means none, and then the
            // proxy gets the bare domain.
            int port = cfg.getAddress().getPort();
            cfg.edit();
            cfg.setProxy(proxyUri(port > 0 ? domain + ":" + port : domain, transport));
            cfg.done();
        } catch (LinphoneCoreException e) {
            Log.e("LinphonePreferences", "setAccountTransport: " + e.getMessage());
        }
    }

    public String getAccountTransportString(int n) {
        TransportType transport = getAccountTransport(n);
        if (transport == null) return null;
        // The user-facing label, whereas getAccountTransportKey returns the stored key that
        // setAccountTransport accepts.
        return mContext.getString(transport == TransportType.LinphoneTransportTcp ? R.string.pref_transport_tcp
                : transport == TransportType.LinphoneTransportTls ? R.string.pref_transport_tls : R.string.pref_transport_udp);
    }

    public String getAccountTransportKey(int n) {
        TransportType transport = getAccountTransport(n);
        if (transport == null) return null;
        return mContext.getString(transport == TransportType.LinphoneTransportTcp ? R.string.pref_transport_tcp_key
                : transport == TransportType.LinphoneTransportTls ? R.string.pref_transport_tls_key : R.string.pref_transport_udp_key);
    }

    /** A disabled account unregisters; enabling it registers again. */
    public void setAccountEnabled(int n, boolean enabled) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        if (cfg == null) return;
        // The change takes effect on done(), as with every proxy config edit here.
        cfg.edit();
        cfg.enableRegister(enabled);
        cfg.done();
    }

    /** Seconds. */
    public String getExpires(int n) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        return cfg == null ? null : String.valueOf(cfg.getExpires());
    }

    public void setExpires(int n, String expire) {
        LinphoneProxyConfig cfg = getProxyConfig(n);
        if (cfg == null) return;
        cfg.edit();
        // Integer.parseInt throws NumberFormatException for text that is not a number, and nothing
        // here catches it.
        cfg.setExpires(Integer.parseInt(expire));
        cfg.done();
    }

    /* ---------- push notifications ---------- */

    public void savePushNotificationRegistrationID(String regId) {
        prefs().edit().putString("push_notification_regid", regId).apply();
    }

    /** Stores the token and registers every account again with it in its contact. */
    public void setPushNotificationRegistrationID(String regId) {
        // The token is saved first because applyPushParameters reads it back from the preferences.
        savePushNotificationRegistrationID(regId);
        applyPushParameters();
    }

    /** The contact URI parameters carrying the push token (RFC 8599), null without one or when push is off. */
    public String getNotificationContactParameters() {
        String regId = prefs().getString("push_notification_regid", null);
        if (!isPushNotificationEnabled() || regId == null || regId.isEmpty()) return null;
        // When push is off or there is no token, the null result clears the parameters on every
        // account.
        return "pn-provider=fcm;pn-prid=" + regId;
    }

    public boolean isPushNotificationEnabled() {
        // Push is on by default until a value is stored.
        return getBool("push_notification", true);
    }

    public void setPushNotificationEnabled(boolean enable) {
        setBool("push_notification", enable);
        applyPushParameters();
    }

    private void applyPushParameters() {
        LinphoneCore lc = getLc();
        if (lc == null) return;
        String params = getNotificationContactParameters();
        // Every account is rewritten, including disabled ones, so all of them agree with the
        // current token and push switch.
        for (LinphoneProxyConfig cfg : lc.getProxyConfigList()) {
            cfg.edit();
            cfg.setContactParameters(params);
            cfg.done();
        }
    }

    /* ---------- core and app settings ---------- */

    public boolean isDebugEnabled() {
        return getBool(mContext.getString(R.string.pref_debug_key), false);
    }

    public boolean getDebug() {
        return isDebugEnabled();
    }

    public void setDebug(boolean debug) {
        setBool(mContext.getString(R.string.pref_debug_key), debug);
        // Besides storing the flag, it switches the core factory's logging at once.
        LinphoneCoreFactory.instance().setDebugMode(debug, mContext.getString(R.string.app_name));
    }

    public boolean isDeviceRingtoneEnabled() {
        return getBool("device_ringtone", true);
    }

    public void enableDeviceRingtone(boolean enable) {
        setBool("device_ringtone", enable);
    }

    public boolean isSetDefaultSettings() {
        return getBool(DefaultSettingService.KEY_SET_DEFAULT_SETTINGS, false);
    }

    public void setDefaultSettings() {
        setBool(DefaultSettingService.KEY_SET_DEFAULT_SETTINGS, true);
    }

    /** Moves the enabled signalling transports to one random port, or back to the standard ones. */
    public void useRandomPort(boolean enabled) {
        setBool("random_port", enabled);
        LinphoneCore lc = getLc();
        if (lc == null) return;
        LinphoneCore.Transports t = lc.getSignalingTransportPorts();
        // nextInt(64511) gives 0 to 64510, so the random port lies between 1024 and 65534. Every
        // enabled transport shares that one port; when random ports are off, UDP and TCP return to
        // 5060 and TLS to 5061. A transport set to -1 is disabled and stays that way.
        int port = enabled ? 1024 + new Random().nextInt(65535 - 1024) : SIP_PORT;
        if (t.udp != -1) t.udp = port;
        if (t.tcp != -1) t.tcp = port;
        if (t.tls != -1) t.tls = enabled ? port : SIP_TLS_PORT;
        lc.setSignalingTransportPorts(t);
    }

    public void setEchoCancellation(boolean enable) {
        setBool("echo_cancellation", enable);
    }

    public boolean useRfc2833Dtmfs() {
        return getBool("rfc2833_dtmf", false);
    }

    public void sendDtmfsAsRfc2833(boolean use) {
        setBool("rfc2833_dtmf", use);
    }

    public void firstLaunchSuccessful() {
        setBool("first_launch", false);
    }

    /** Read by LinphoneManager.newOutgoingCall. */
    public boolean shouldInitiateVideoCall() {
        return getBool("initiate_video_call", false);
    }

    public void setInitiateVideoCall(boolean initiate) {
        setBool("initiate_video_call", initiate);
    }

    public void setAutomaticallyAcceptVideoRequests(boolean accept) {
        setBool("accept_video_requests", accept);
    }

    /** Redial: an empty dial field recalls the last number. */
    public boolean isBisFeatureEnabled() {
        return getBool("bis_feature", true);
    }

    /** Null when none is configured. */
    public String getVoiceMailUri() {
        return prefs().getString("voice_mail_uri", null);
    }

    public void setWifiOnlyEnabled(boolean enable) {
        setBool("wifi_only", enable);
    }

    public static class AccountBuilder {
        private final LinphoneCore lc;
        private String username, domain, password, contactParams;
        private TransportType transport = TransportType.LinphoneTransportUdp;

        public AccountBuilder(LinphoneCore lc) {
            this.lc = lc;
        }

        public AccountBuilder setUsername(String username) {
            this.username = username;
            return this;
        }

        /** May carry ":port". */
        public AccountBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountBuilder setTransport(TransportType transport) {
            this.transport = transport;
            return this;
        }

        public AccountBuilder setContactParameters(String contactParams) {
            this.contactParams = contactParams;
            return this;
        }

        /** Adds the credentials and the account, and makes it the default, which registers it. */
        public void saveNewAccount() throws LinphoneCoreException {
            // Both checks throw before the core is touched, so a rejected account leaves nothing
            // behind.
            if (lc == null) throw new LinphoneCoreException("No core");
            if (username == null || username.isEmpty() || domain == null || domain.isEmpty()) {
                throw new LinphoneCoreException("Username and domain are required");
            }
            LinphoneCoreFactory factory = LinphoneCoreFactory.instance();
            LinphoneProxyConfig cfg = factory.createProxyConfig("sip:" + username + "@" + domain, proxyUri(domain, transport), true);
            // The registration expiry comes from a string constant parsed here.
            cfg.setExpires(Integer.parseInt(Utility.REGISTER_EXPIRES_TIME));
            cfg.setContactParameters(contactParams);
            // The credentials are added before the account becomes the default, so they already
            // exist when its registration starts.
            lc.addAuthInfo(factory.createAuthInfo(username, null, password, null, null, null));
            lc.addProxyConfig(cfg);
            lc.setDefaultProxyConfig(cfg);
        }
    }
}
