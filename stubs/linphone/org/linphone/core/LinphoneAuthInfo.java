package org.linphone.core;

/**
 * Stand-in for the liblinphone SDK's credentials of one SIP account (org.linphone.core.LinphoneAuthInfo).
 */
public class LinphoneAuthInfo {
    final String username;
    final String password;
    final String realm;
    final String domain;

    public LinphoneAuthInfo(String username, String password, String realm, String domain) {
        this.username = username;
        this.password = password;
        this.realm = realm;
        this.domain = domain;
    }
}
