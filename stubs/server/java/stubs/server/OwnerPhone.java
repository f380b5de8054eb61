package stubs.server;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torsano.visitor.R;

import org.linphone.core.SipServer;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the SIP server and the phone gateway of the talkback service, and plays the owners
 * at the other end of the calls through the SIP stand-in's SipServer. What an owner does is in the
 * room's "owner" entry of the data file: "answer" is "app" (in the owner's app), "phone" (only on the
 * phone) or "none", and "openDoor" whether the owner opens the door once talking.
 * - isCall 1: the visitor calls the owner's app (the room's telephone as SIP user): an answering owner
 *   connects, presses 0 (answered), # (open door) if so, and hangs up; otherwise the app rings for
 *   RING_SECONDS and the call fails. Phone calls come with the dial prefix ("0"/"00") through the
 *   gateway, which the owner answers only with "phone", then presses # if so and hangs up.
 * - isCall 2: a second after the visitor's account registers for a call of such a room, the owner's
 *   devices ring (push "calling"); an answering owner calls the visitor from the room's first callList account
 *   with the callId as display name, opens the door by push if so and hangs up (push "all hung up");
 *   a silent owner's devices stop ringing after RING_SECONDS (push "all hung up").
 * The owners act on the app's main looper clock, so a Robolectric test steps through them by time.
 */
public class OwnerPhone implements SipServer.Peer {

    static final int RING_SECONDS = 8;
    static final int CALLING = 1001;
    static final int ALL_HANGUP = 1002;
    static final int OPEN_DOOR = 1003;

    private static final List<SipServer> servers = new ArrayList<>();
    private static Handler owner;

    static synchronized void register() {
        if (owner != null) {
            owner.removeCallbacksAndMessages(null);
        }
        owner = new Handler(Looper.getMainLooper());
        for (SipServer server : servers) {
            server.close();
        }
        servers.clear();
        JsonObject sip = StubServer.data().getAsJsonObject("sip");
        OwnerPhone peer = new OwnerPhone();
        String sipServer = StubServer.str(sip, "voipserverip") + ":" + StubServer.str(sip, "voipserverport");
        String gateway = RuntimeEnvironment.getApplication().getString(R.string.pref_default_phone_serverip)
                + ":" + RuntimeEnvironment.getApplication().getString(R.string.pref_default_phone_server_port);
        servers.add(SipServer.open(sipServer, peer));
        if (!gateway.equals(sipServer)) {
            servers.add(SipServer.open(gateway, peer));
        }
    }

    private static void later(int seconds, Runnable action) {
        owner.postDelayed(action, seconds * 1000L);
    }

    /** The room whose telephone, or its dial form when phone is set, is number. */
    private static JsonObject room(String number, boolean phone) {
        for (JsonElement unit : StubServer.data().getAsJsonArray("units")) {
            for (JsonElement e : unit.getAsJsonObject().getAsJsonArray("rooms")) {
                String telephone = StubServer.str(e.getAsJsonObject(), "telephone");
                String dialled = telephone.startsWith("0") ? "0" + telephone : "00" + telephone;
                if ((phone ? dialled : telephone).equals(number)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String answer(JsonObject room) {
        return StubServer.str(room.getAsJsonObject("owner"), "answer");
    }

    private static boolean opensDoor(JsonObject room) {
        return room.getAsJsonObject("owner").get("openDoor").getAsBoolean();
    }

    /** A client account of a unit may register. */
    @Override
    public boolean onRegister(String user, String password) {
        if (!PropertyApi.accounts.containsValue(user)) {
            return false;
        }
        for (Map.Entry<String, Map<String, Object>> e : ParkApi.calls.entrySet()) {
            Map<String, Object> call = e.getValue();
            JsonObject unit = StubServer.unit(String.valueOf(call.get("unitId")));
            JsonObject room = unit == null ? null : StubServer.find(unit, "rooms", "roomCode", String.valueOf(call.get("roomCode")));
            if (user.equals(call.get("sipAccount")) && "calling".equals(call.get("state")) && room != null
                    && room.get("isCall").getAsInt() == 2 && !call.containsKey("rung")) {
                call.put("rung", true);
                ringOwner(e.getKey(), call, room);
            }
        }
        return true;
    }

    private void ringOwner(final String callId, final Map<String, Object> call, final JsonObject room) {
        final String mac = String.valueOf(call.get("mac"));
        later(1, () -> PushHost.send(mac, CALLING, new LinkedHashMap<>()));
        if (!"app".equals(answer(room))) {
            later(1 + RING_SECONDS, () -> PushHost.send(mac, ALL_HANGUP, new LinkedHashMap<>()));
            return;
        }
        final String account = room.getAsJsonArray("callList").get(0).getAsString();
        later(3, () -> {
            if ("calling".equals(call.get("state"))) {
                servers.get(0).call(account, callId, String.valueOf(call.get("sipAccount")));
            }
        });
    }

    /** The visitor took the owner's call (isCall 2). */
    @Override
    public void onAnswer(final SipServer.Leg leg) {
        final String callId = leg.getCallerName();
        final Map<String, Object> call = ParkApi.calls.get(callId);
        final JsonObject room = room(call);
        final String mac = String.valueOf(call.get("mac"));
        int hangUpAt = 3;
        if (opensDoor(room)) {
            Map<String, Object> door = new LinkedHashMap<>();
            door.put("callId", callId);
            door.put("callAccount", leg.getCaller());
            later(2, () -> PushHost.send(mac, OPEN_DOOR, door));
            hangUpAt = 6;
        }
        later(hangUpAt, () -> {
            leg.hangUp(null);
            PushHost.send(mac, ALL_HANGUP, new LinkedHashMap<>());
        });
    }

    private static JsonObject room(Map<String, Object> call) {
        JsonObject unit = StubServer.unit(String.valueOf(call.get("unitId")));
        return StubServer.find(unit, "rooms", "roomCode", String.valueOf(call.get("roomCode")));
    }

    /** The visitor calls the owner's app (isCall 1) or phone (through the gateway). */
    @Override
    public void onInvite(final SipServer.Leg leg) {
        boolean phone = leg.getCallee().startsWith("0");
        JsonObject room = room(leg.getCallee(), phone);
        if (room == null) {
            leg.decline("Not Found");
            return;
        }
        final boolean openDoor = opensDoor(room);
        if (phone ? !"phone".equals(answer(room)) : !"app".equals(answer(room))) {
            later(RING_SECONDS, () -> leg.decline("Request Timeout"));
        } else if (phone) {
            later(2, () -> leg.answer(false));
            if (openDoor) {
                later(4, () -> leg.sendDtmf('#'));
            }
            later(7, () -> leg.hangUp(null));
        } else {
            later(2, () -> leg.answer(true));
            later(3, () -> leg.sendDtmf('0'));
            if (openDoor) {
                later(5, () -> leg.sendDtmf('#'));
            }
            later(8, () -> leg.hangUp(null));
        }
    }

    @Override
    public void onHangup(SipServer.Leg leg) {
    }
}
