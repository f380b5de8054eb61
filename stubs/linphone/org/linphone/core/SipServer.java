package org.linphone.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Not part of the SDK: the SIP servers that the LinphoneCore stand-in reaches, one per host:port, and
 * the far end of each call. The server stand-in opens one with a Peer that plays the other side: it
 * accepts or refuses registrations, answers, declines or hangs up the calls the app places, calls
 * registered accounts and presses DTMF keys. Leg methods may be called from any thread; what they
 * cause reaches the app's listeners on the core's next iterate().
 */
public class SipServer {

    public interface Peer {
        boolean onRegister(String user, String password);

        /**
         * A call from the app reached leg.getCallee() through this server.
         */
        void onInvite(Leg leg);

        /**
         * The app accepted a call that this side placed with call().
         */
        void onAnswer(Leg leg);

        /**
         * The app ended or declined the call.
         */
        void onHangup(Leg leg);
    }

    private static final Map<String, SipServer> servers = new ConcurrentHashMap<>();

    final String address;
    final Peer peer;
    final Map<String, LinphoneCore> accounts = new ConcurrentHashMap<>();

    private SipServer(String address, Peer peer) {
        this.address = address;
        this.peer = peer;
    }

    public static SipServer open(String address, Peer peer) {
        SipServer server = new SipServer(address, peer);
        servers.put(address, server);
        return server;
    }

    public void close() {
        servers.remove(address, this);
    }

    static SipServer at(String address) {
        return address == null ? null : servers.get(address);
    }

    public boolean isRegistered(String user) {
        return accounts.containsKey(user);
    }

    /**
     * Calls the account registered here as `to`, from `from` shown as displayName; null when `to` is not
     * registered.
     */
    public Leg call(String from, String displayName, String to) {
        LinphoneCore core = accounts.get(to);
        if (core == null) {
            return null;
        }
        Leg leg = new Leg(this, from, displayName, to);
        core.incoming(leg, new LinphoneAddress(from, address, displayName));
        return leg;
    }

    /**
     * This side of one call.
     */
    public static class Leg {
        final SipServer server;
        private final String caller;
        private final String callerName;
        private final String callee;
        LinphoneCall call;

        Leg(SipServer server, String caller, String callerName, String callee) {
            this.server = server;
            this.caller = caller;
            this.callerName = callerName;
            this.callee = callee;
        }

        public String getCaller() {
            return caller;
        }

        public String getCallerName() {
            return callerName;
        }

        public String getCallee() {
            return callee;
        }

        public boolean isEnded() {
            return call.ending;
        }

        public void answer(boolean video) {
            call.core.farAnswered(call, video);
        }

        public void decline(String reason) {
            call.core.farDeclined(call, reason);
        }

        /**
         * transferTo: the phone number the call goes on to (LinphoneCore.getPara()), or null.
         */
        public void hangUp(String transferTo) {
            call.core.farHungUp(call, transferTo);
        }

        public void sendDtmf(char digit) {
            call.core.farDtmf(call, digit);
        }
    }
}
