/*
 * Registers accounts and carries calls in-process through SipServer without media. Audio, video
 * and window settings are only stored here and read back, with no device or rendering effect,
 * unlike the SDK.
 */
package org.linphone.core;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the liblinphone SIP core (org.linphone.core.LinphoneCore; the SDK is not served). It
 * registers accounts with the SipServer at their proxy's host:port, places calls to the server of the
 * address's domain and receives the calls that server places, and drives LinphoneCall.State changes
 * and DTMF to its listeners. There is no media. As with the SDK, what happens is delivered to the
 * listeners from iterate(), which the app calls on its main thread.
 */
public class LinphoneCore {

    public enum RegistrationState {
        RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed
    }

    private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneCall> calls = new CopyOnWriteArrayList<>();
    private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> events = new ConcurrentLinkedQueue<>();
    private LinphoneProxyConfig defaultProxyConfig;
    private String primaryDisplayName;
    private boolean micMuted;
    private boolean speakerEnabled;
    private boolean videoCapture = true;
    private boolean videoDisplay = true;
    private boolean videoAutoInitiate;
    private boolean videoAutoAccept;
    private int videoDevice;
    private int deviceRotation;
    private volatile String para;
    volatile Object previewWindow;
    private volatile Object videoWindow;

    public void iterate() {
        Runnable event;
        while ((event = events.poll()) != null) {
            event.run();
        }
    }

    /**
     * Ends the calls and registrations; the listeners hear of it no more.
     */
    public void destroy() {
        listeners.clear();
        terminateAllCalls();
        clearProxyConfigs();
        events.clear();
    }

    public void addListener(LinphoneCoreListenerBase listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListenerBase listener) {
        listeners.remove(listener);
    }

    // ---- accounts

    public void addAuthInfo(LinphoneAuthInfo info) {
        authInfos.add(info);
    }

    public LinphoneAuthInfo findAuthInfo(String user, String realm, String domain) {
        String name = user != null && user.startsWith("sip:") ? LinphoneAddress.parse(user).getUserName() : user;
        for (LinphoneAuthInfo info : authInfos) {
            if (info.username.equals(name) && (realm == null || realm.equals(info.realm))
                    && (domain == null || info.domain == null || domain.equals(info.domain))) {
                return info;
            }
        }
        return null;
    }

    public void removeAuthInfo(LinphoneAuthInfo info) {
        authInfos.remove(info);
    }

    /**
     * identity "sip:user@domain", proxy "sip:host:port[;transport=...]"; the route is not used.
     */
    public LinphoneProxyConfig createProxyConfig(String identity, String proxy, String route, boolean enableRegister) {
        // The route argument is ignored here, whereas the SDK uses it as the outbound route.
        String address = LinphoneAddress.parse(identity).getDomain();
        if (proxy != null) {
            address = proxy.replaceFirst("^sip:", "").replaceFirst(";.*$", "");
        }
        return new LinphoneProxyConfig(LinphoneAddress.parse(identity), address, enableRegister);
    }

    public void addProxyConfig(final LinphoneProxyConfig cfg) {
        proxyConfigs.add(cfg);
        if (defaultProxyConfig == null) {
            defaultProxyConfig = cfg;
        }
        if (cfg.registerEnabled) {
            registration(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            events.add(new Runnable() {
                @Override
                public void run() {
                    register(cfg);
                }
            });
        }
    }

    private void register(LinphoneProxyConfig cfg) {
        if (!proxyConfigs.contains(cfg)) {
            return;
        }
        SipServer server = SipServer.at(cfg.proxyAddress);
        if (server == null) {
            registration(cfg, RegistrationState.RegistrationFailed, "io error");
            return;
        }
        LinphoneAuthInfo auth = findAuthInfo(cfg.getUserName(), null, cfg.getDomain());
        if (server.peer.onRegister(cfg.getUserName(), auth == null ? null : auth.password)) {
            server.accounts.put(cfg.getUserName(), this);
            registration(cfg, RegistrationState.RegistrationOk, "Registration successful");
        } else {
            registration(cfg, RegistrationState.RegistrationFailed, "Unauthorized");
        }
    }

    public void clearProxyConfigs() {
        for (LinphoneProxyConfig cfg : proxyConfigs) {
            SipServer server = SipServer.at(cfg.proxyAddress);
            if (server != null && server.accounts.remove(cfg.getUserName(), this)) {
                registration(cfg, RegistrationState.RegistrationCleared, "Registration cleared");
            }
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
    }

    public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
        defaultProxyConfig = cfg;
    }

    /**
     * The display name shown to the far end of the calls placed from here.
     */
    public void setPrimaryContact(String displayName, String username) {
        // The username is ignored and only the display name is kept for outgoing calls, whereas
        // the SDK sets both parts of the primary contact.
        primaryDisplayName = displayName;
    }

    private void registration(final LinphoneProxyConfig cfg, final RegistrationState state, final String message) {
        events.add(new Runnable() {
            @Override
            public void run() {
                for (LinphoneCoreListenerBase listener : listeners) {
                    listener.registrationState(LinphoneCore.this, cfg, state, message);
                }
            }
        });
    }

    // ---- calls

    public LinphoneAddress interpretUrl(String url) {
        return LinphoneAddress.parse(url);
    }

    public LinphoneCallParams createDefaultCallParameters() {
        return new LinphoneCallParams(isVideoEnabled() && videoAutoInitiate, false);
    }

    /**
     * Calls through the SipServer of the address's domain, from the default account; null for no address.
     */
    public LinphoneCall inviteAddressWithParams(LinphoneAddress to, LinphoneCallParams params) {
        if (to == null) {
            return null;
        }
        LinphoneCall call = new LinphoneCall(this, false, to, params.copy());
        calls.add(call);
        post(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
        SipServer server = SipServer.at(to.getDomain());
        if (server == null) {
            call.ending = true;
            post(call, LinphoneCall.State.Error, "Service Unavailable");
            post(call, LinphoneCall.State.CallReleased, "Call released");
            return call;
        }
        String from = defaultProxyConfig == null ? null : defaultProxyConfig.getUserName();
        call.leg = new SipServer.Leg(server, from, primaryDisplayName, to.getUserName());
        call.leg.call = call;
        post(call, LinphoneCall.State.OutgoingProgress, "Call in progress");
        post(call, LinphoneCall.State.OutgoingRinging, "Remote ringing");
        server.peer.onInvite(call.leg);
        return call;
    }

    void incoming(SipServer.Leg leg, LinphoneAddress from) {
        LinphoneCall call = new LinphoneCall(this, true, from, createDefaultCallParameters());
        call.remoteParams = new LinphoneCallParams(true, false);
        call.leg = leg;
        leg.call = call;
        calls.add(call);
        post(call, LinphoneCall.State.IncomingReceived, "Incoming call");
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        if (!call.incoming || call.connected || call.ending) {
            return;
        }
        call.connected = true;
        call.currentParams = params.copy();
        call.currentParams.setVideoEnabled(params.getVideoEnabled() && call.remoteParams.getVideoEnabled());
        post(call, LinphoneCall.State.Connected, "Connected");
        post(call, LinphoneCall.State.StreamsRunning, "Streams running");
        call.leg.server.peer.onAnswer(call.leg);
    }

    public void declineCall(LinphoneCall call, Reason reason) {
        // The reason is ignored and the call ends like a plain termination, unlike the SDK, which
        // sends the given decline reason to the far end.
        end(call, "Call declined.");
    }

    public void terminateCall(LinphoneCall call) {
        end(call, "Call terminated");
    }

    public void terminateAllCalls() {
        for (LinphoneCall call : calls) {
            terminateCall(call);
        }
    }

    private void end(LinphoneCall call, String message) {
        if (call == null || call.ending) {
            return;
        }
        call.ending = true;
        para = null;
        post(call, LinphoneCall.State.CallEnd, message);
        post(call, LinphoneCall.State.CallReleased, "Call released");
        if (call.leg != null) {
            call.leg.server.peer.onHangup(call.leg);
        }
    }

    /**
     * There are no conferences here.
     */
    public void terminateConference() {
    }

    public boolean isInConference() {
        // No conference is ever held in this stub, so this is always false; the SDK reports a real
        // conference.
        return false;
    }

    public LinphoneCall getCurrentCall() {
        for (LinphoneCall call : calls) {
            if (!call.ending) {
                return call;
            }
        }
        return null;
    }

    public int getCallsNb() {
        return calls.size();
    }

    public LinphoneCall[] getCalls() {
        return calls.toArray(new LinphoneCall[0]);
    }

    public int updateCall(LinphoneCall call, LinphoneCallParams params) {
        call.currentParams = params.copy();
        post(call, LinphoneCall.State.CallUpdating, "Updating call");
        post(call, LinphoneCall.State.StreamsRunning, "Streams running");
        // Always reports success; the SDK returns a negative value when the update can't be sent.
        return 0;
    }

    public void acceptCallUpdate(LinphoneCall call, LinphoneCallParams params) {
        call.currentParams = params.copy();
        post(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    /**
     * The phone number a call ended by the far end goes on to; null for none.
     */
    public String getPara() {
        return para;
    }

    void farAnswered(LinphoneCall call, boolean video) {
        if (call.incoming || call.connected || call.ending) {
            return;
        }
        call.connected = true;
        call.remoteParams = new LinphoneCallParams(video, false);
        call.currentParams.setVideoEnabled(call.currentParams.getVideoEnabled() && video);
        post(call, LinphoneCall.State.Connected, "Connected");
        post(call, LinphoneCall.State.StreamsRunning, "Streams running");
    }

    void farDeclined(LinphoneCall call, String reason) {
        if (call.ending) {
            return;
        }
        call.ending = true;
        post(call, LinphoneCall.State.Error, reason);
        post(call, LinphoneCall.State.CallReleased, "Call released");
    }

    void farHungUp(LinphoneCall call, String transferTo) {
        if (call.ending) {
            return;
        }
        call.ending = true;
        para = transferTo;
        post(call, LinphoneCall.State.CallEnd, "Call terminated");
        post(call, LinphoneCall.State.CallReleased, "Call released");
    }

    void farDtmf(final LinphoneCall call, final char digit) {
        events.add(new Runnable() {
            @Override
            public void run() {
                if (call.connected && !call.ending) {
                    for (LinphoneCoreListenerBase listener : listeners) {
                        listener.dtmfReceived(LinphoneCore.this, call, digit);
                    }
                }
            }
        });
    }

    /**
     * Queues a state change; an ended or released call leaves the list before its listeners hear of it.
     */
    private void post(final LinphoneCall call, final LinphoneCall.State state, final String message) {
        events.add(new Runnable() {
            @Override
            public void run() {
                if (call.state == LinphoneCall.State.CallReleased) {
                    return;
                }
                call.state = state;
                if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased) {
                    calls.remove(call);
                }
                for (LinphoneCoreListenerBase listener : listeners) {
                    listener.callState(LinphoneCore.this, call, state, message);
                }
            }
        });
    }

    // ---- audio and video

    public void muteMic(boolean muted) {
        // Only stored and read back; no microphone is touched, unlike the SDK.
        micMuted = muted;
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    public void enableSpeaker(boolean enabled) {
        // Has no audio effect here, unlike the SDK, which switches output to the speaker.
        speakerEnabled = enabled;
    }

    public void enableVideo(boolean capture, boolean display) {
        videoCapture = capture;
        videoDisplay = display;
    }

    public boolean isVideoEnabled() {
        return videoCapture || videoDisplay;
    }

    public void setVideoPolicy(boolean autoInitiate, boolean autoAccept) {
        videoAutoInitiate = autoInitiate;
        videoAutoAccept = autoAccept;
    }

    public boolean getVideoAutoAcceptPolicy() {
        return videoAutoAccept;
    }

    public void setVideoDevice(int id) {
        // Camera choice and rotation are only stored; no camera is opened here.
        videoDevice = id;
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    public void setPreviewWindow(Object window) {
        // The window is only kept, and LinphoneCall snapshots take their size from it; nothing is
        // rendered into it as the SDK would.
        previewWindow = window;
    }

    public void setVideoWindow(Object window) {
        videoWindow = window;
    }
}
