package org.linphone.core;

/**
 * Stand-in for the liblinphone SDK's listener base class (org.linphone.core.LinphoneCoreListenerBase;
 * the SDK is not served): the callbacks the app overrides, each doing nothing here.
 */
public class LinphoneCoreListenerBase {

    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }

    public void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf) {
    }

    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
    }
}
