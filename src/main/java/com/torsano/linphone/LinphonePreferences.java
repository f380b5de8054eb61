package com.torsano.linphone;

import org.linphone.core.LinphoneCore;

/**
 * The call settings, read from and written to the core of LinphoneManager.
 */
public class LinphonePreferences {

    private static LinphonePreferences instance;

    public static synchronized LinphonePreferences instance() {
        if (instance == null) {
            instance = new LinphonePreferences();
        }
        return instance;
    }

    private LinphoneCore getLc() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    public boolean isVideoEnabled() {
        return getLc() != null && getLc().isVideoEnabled();
    }

    public boolean shouldAutomaticallyAcceptVideoRequests() {
        return getLc() != null && getLc().getVideoAutoAcceptPolicy();
    }

    /**
     * Accounts are set up by the app itself (registerLinphoneAccount), never in a login screen.
     */
    public boolean isProvisioningLoginViewEnabled() {
        return false;
    }

    public int getAccountCount() {
        return getLc() == null ? 0 : getLc().getProxyConfigList().length;
    }

    public void setDefaultAccount(int index) {
        if (index < getAccountCount()) {
            getLc().setDefaultProxyConfig(getLc().getProxyConfigList()[index]);
        }
    }
}
