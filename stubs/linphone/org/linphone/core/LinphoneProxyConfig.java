package org.linphone.core;

/**
 * Stand-in for the liblinphone SDK's SIP account settings (org.linphone.core.LinphoneProxyConfig):
 * the identity sip:user@domain registered through the proxy sip:host:port.
 */
public class LinphoneProxyConfig {
    private final LinphoneAddress identity;
    /**
     * The proxy's host:port, where SipServer looks the server up.
     */
    final String proxyAddress;
    final boolean registerEnabled;

    LinphoneProxyConfig(LinphoneAddress identity, String proxyAddress, boolean registerEnabled) {
        this.identity = identity;
        this.proxyAddress = proxyAddress;
        this.registerEnabled = registerEnabled;
    }

    public String getIdentity() {
        return "sip:" + identity.getUserName() + "@" + identity.getDomain();
    }

    public String getRealm() {
        return null;
    }

    public String getDomain() {
        return identity.getDomain();
    }

    String getUserName() {
        return identity.getUserName();
    }
}
