package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;

/**
 * The SIP accounts and core settings. TODO(skeleton)
 */
public class LinphonePreferences {
    private static LinphonePreferences instance;

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    public int getAccountCount() { return 0; } // TODO(skeleton)
    public void deleteAccount(int n) { } // TODO(skeleton)
    public String getAccountUsername(int n) { return null; } // TODO(skeleton)
    public String getAccountDomain(int n) { return null; } // TODO(skeleton)
    public void setAccountDomain(int n, String domain) { } // TODO(skeleton)
    public void setAccountTransport(int n, String transport) { } // TODO(skeleton)
    public String getAccountTransportString(int n) { return null; } // TODO(skeleton)
    public String getAccountTransportKey(int n) { return null; } // TODO(skeleton)
    public void setAccountEnabled(int n, boolean enabled) { } // TODO(skeleton)
    public String getExpires(int n) { return null; } // TODO(skeleton)
    public void setExpires(int n, String expire) { } // TODO(skeleton)
    public boolean isDebugEnabled() { return false; } // TODO(skeleton)
    public boolean getDebug() { return false; } // TODO(skeleton)
    public void setDebug(boolean debug) { } // TODO(skeleton)
    public boolean isDeviceRingtoneEnabled() { return false; } // TODO(skeleton)
    public void enableDeviceRingtone(boolean enable) { } // TODO(skeleton)
    public boolean isSetDefaultSettings() { return false; } // TODO(skeleton)
    public void setDefaultSettings() { } // TODO(skeleton)
    public void useRandomPort(boolean enabled) { } // TODO(skeleton)
    public void setEchoCancellation(boolean enable) { } // TODO(skeleton)
    public boolean useRfc2833Dtmfs() { return false; } // TODO(skeleton)
    public void sendDtmfsAsRfc2833(boolean use) { } // TODO(skeleton)
    public void firstLaunchSuccessful() { } // TODO(skeleton)
    public void savePushNotificationRegistrationID(String regId) { } // TODO(skeleton)
    public void setPushNotificationRegistrationID(String regId) { } // TODO(skeleton)
    public String getNotifcationContactParameters() { return null; } // TODO(skeleton)
    public boolean isPushNotificationEnabled() { return false; } // TODO(skeleton)
    public void setPushNotificationEnabled(boolean enable) { } // TODO(skeleton)
    public void setInitiateVideoCall(boolean initiate) { } // TODO(skeleton)
    public void setAutomaticallyAcceptVideoRequests(boolean accept) { } // TODO(skeleton)
    public boolean isBisFeatureEnabled() { return false; } // TODO(skeleton)
    public String getVoiceMailUri() { return null; } // TODO(skeleton)
    public void setWifiOnlyEnabled(boolean enable) { } // TODO(skeleton)

    public static class AccountBuilder {
        public AccountBuilder(LinphoneCore lc) { } // TODO(skeleton)
        public AccountBuilder setUsername(String username) { return this; } // TODO(skeleton)
        public AccountBuilder setDomain(String domain) { return this; } // TODO(skeleton)
        public AccountBuilder setPassword(String password) { return this; } // TODO(skeleton)
        public AccountBuilder setTransport(LinphoneAddress.TransportType transport) { return this; } // TODO(skeleton)
        public AccountBuilder setContactParameters(String contactParams) { return this; } // TODO(skeleton)
        public void saveNewAccount() throws LinphoneCoreException { } // TODO(skeleton)
    }
}
