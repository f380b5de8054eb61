package org.linphone.core;

/**
 * Stand-in for the liblinphone SDK's SIP address (org.linphone.core.LinphoneAddress):
 * sip:user@host[:port] with an optional display name.
 */
public class LinphoneAddress {
    private final String userName;
    private final String domain;
    private final String displayName;

    LinphoneAddress(String userName, String domain, String displayName) {
        this.userName = userName;
        this.domain = domain;
        this.displayName = displayName;
    }

    /**
     * Reads "sip:user@domain" (parameters after ';' are dropped); null when there is no user or domain.
     */
    static LinphoneAddress parse(String uri) {
        String s = uri.startsWith("sip:") ? uri.substring(4) : uri;
        if (s.indexOf(';') >= 0) {
            s = s.substring(0, s.indexOf(';'));
        }
        int at = s.indexOf('@');
        if (at <= 0 || at == s.length() - 1) {
            return null;
        }
        return new LinphoneAddress(s.substring(0, at), s.substring(at + 1), null);
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomain() {
        return domain;
    }
}
