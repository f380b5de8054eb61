package com.torsano.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Owns the app's LinphoneCore. LinphoneService creates it and destroys it; while it lives the core is
 * iterated on the main thread every 20 ms. It registers the visitor's SIP account with the SIP server
 * stored in SettingsUtils, places the calls of the call states (app calls through the SIP server, phone
 * calls through the phone server) and reports failures to its listener with the
 * Constants.STATUS_CODE_* values.
 */
public class LinphoneManager {

    public interface ILinhoneListener {
        void onCallStatusChg(int status, String message);
    }

    private static LinphoneManager instance;

    final Context context;
    private final LinphoneCore lc;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ILinhoneListener linphoneListener;
    private boolean streamsRunning;

    /**
     * Domain shown by a provisioning login screen; this app has none (LinphonePreferences).
     */
    public String wizardLoginViewDomain;

    private final Runnable iterateTask = new Runnable() {
        @Override
        public void run() {
            lc.iterate();
            handler.postDelayed(this, 20);
        }
    };

    private LinphoneManager(Context context) {
        this.context = context.getApplicationContext();
        lc = new LinphoneCore();
        lc.addListener(new LinphoneCoreListenerBase() {
            @Override
            public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
                if (state == LinphoneCall.State.StreamsRunning) {
                    streamsRunning = true;
                } else if (lc.getCallsNb() == 0) {
                    streamsRunning = false;
                }
            }
        });
        handler.post(iterateTask);
    }

    public static synchronized LinphoneManager createAndStart(Context context) {
        if (instance == null) {
            instance = new LinphoneManager(context);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.handler.removeCallbacks(instance.iterateTask);
            instance.lc.destroy();
            instance = null;
        }
    }

    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    public static synchronized LinphoneManager getInstance() {
        return instance;
    }

    public static synchronized LinphoneCore getLc() {
        return instance == null ? null : instance.lc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return getLc();
    }

    public void setLinphoneListener(ILinhoneListener listener) {
        linphoneListener = listener;
    }

    public void removeLinphoneListener(ILinhoneListener listener) {
        if (linphoneListener == listener) {
            linphoneListener = null;
        }
    }

    /**
     * True while a call's media is flowing (from StreamsRunning until no call is left).
     */
    public boolean getStreamsRunningFlag() {
        return streamsRunning;
    }

    /**
     * Registers user (the client account of account/add) with the SIP server, over TCP or UDP as
     * SettingsUtils' sip type says; it replaces the account registered before.
     */
    public void registerLinphoneAccount(String user, String password) {
        String domain = SettingsUtils.getSipServer(context) + ":" + SettingsUtils.getSipServerPort(context);
        String transport = Constants.SIP_TYPE_UDP.equals(SettingsUtils.getSipType(context)) ? "udp" : "tcp";
        lc.clearProxyConfigs();
        LinphoneAuthInfo old = lc.findAuthInfo(user, null, domain);
        if (old != null) {
            lc.removeAuthInfo(old);
        }
        lc.addAuthInfo(new LinphoneAuthInfo(user, password, null, domain));
        LinphoneProxyConfig cfg = lc.createProxyConfig("sip:" + user + "@" + domain, "sip:" + domain + ";transport=" + transport, null, true);
        lc.addProxyConfig(cfg);
        lc.setDefaultProxyConfig(cfg);
    }

    /**
     * Calls the owner's app: padNo for an indoor unit, else the phone number it is registered under.
     */
    public void newOutingCall(boolean isVideo, boolean isIndoor, int type, String padNo, String phone, String displayName, boolean forceCall) {
        String server = SettingsUtils.getSipServer(context) + ":" + SettingsUtils.getSipServerPort(context);
        invite(isIndoor ? padNo : phone, server, displayName, isVideo, Constants.STATUS_CODE_NEW_CALL_FAIL);
    }

    public void call(int type, String phone, String displayName, boolean forceCall) {
        newOutingCall(true, false, type, null, phone, displayName, forceCall);
    }

    public void callIndoor(int type, String padNo, String displayName, boolean forceCall) {
        newOutingCall(true, true, type, padNo, null, displayName, forceCall);
    }

    /**
     * Calls the owner's phone with the phone server's dial prefix: "0" before a number that starts with
     * 0, "00" before any other.
     */
    public void callPhone(String phone) {
        String number = phone != null && phone.startsWith("0") ? "0" + phone : "00" + phone;
        newOutgoingCallPhone(number, number);
    }

    /**
     * number is dialled as given, through the phone server; audio only.
     */
    public void newOutgoingCallPhone(String number, String displayName) {
        String server = SettingsUtils.getPhoneServer(context) + ":" + SettingsUtils.getPhoneServerPort(context);
        invite(number, server, displayName, false, Constants.STATUS_CODE_NEW_CALL_PHONE_FAIL);
    }

    private void invite(String to, String server, String displayName, boolean video, int failStatus) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        LinphoneProxyConfig[] accounts = lc.getProxyConfigList();
        if (network == null || !network.isConnected()) {
            notifyStatus(Constants.STATUS_CODE_NETWORK_NOT_AVAILABLE, "network not available");
        } else if (TextUtils.isEmpty(to)) {
            notifyStatus(failStatus, "no number to call");
        } else if (accounts.length > 0 && accounts[0].getIdentity().startsWith("sip:" + to + "@")) {
            notifyStatus(Constants.STATUS_CODE_CAN_NOT_CALL_SELF, "can not call self");
        } else {
            lc.setPrimaryContact(displayName, null);
            LinphoneCallParams params = lc.createDefaultCallParameters();
            params.setVideoEnabled(video && lc.isVideoEnabled());
            lc.inviteAddressWithParams(lc.interpretUrl("sip:" + to + "@" + server), params);
        }
    }

    private void notifyStatus(int status, String message) {
        if (linphoneListener != null) {
            linphoneListener.onCallStatusChg(status, message);
        }
    }

    public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        if (call == null) {
            return false;
        }
        lc.acceptCallWithParams(call, params);
        return true;
    }

    /**
     * Adds video to the current call if it has none.
     */
    public void addVideo() {
        LinphoneCall call = lc.getCurrentCall();
        if (call != null && !call.getCurrentParamsCopy().getVideoEnabled()) {
            LinphoneCallParams params = call.getCurrentParamsCopy();
            params.setVideoEnabled(true);
            lc.updateCall(call, params);
        }
    }

    public void routeAudioToSpeaker() {
        lc.enableSpeaker(true);
    }

    public void routeAudioToReceiver() {
        lc.enableSpeaker(false);
    }
}
