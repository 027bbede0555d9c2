// Stands in for the SIP SDK (org.linphone.core), which no registry serves: the credentials of one
// account, made by LinphoneCoreFactory.createAuthInfo.
package org.linphone.core;

public class LinphoneAuthInfo {
    private final String username, userId, password, ha1, realm, domain;

    LinphoneAuthInfo(String username, String userId, String password, String ha1, String realm, String domain) {
        this.username = username;
        this.userId = userId;
        this.password = password;
        this.ha1 = ha1;
        this.realm = realm;
        this.domain = domain;
    }

    public String getUsername() { return username; }

    public String getUserId() { return userId; }

    public String getPassword() { return password; }

    public String getHa1() { return ha1; }

    public String getRealm() { return realm; }

    public String getDomain() { return domain; }
}
