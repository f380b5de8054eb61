package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for a Wi-Fi door controller of the access-control system: its access point (seen by
 * the phone's Wi-Fi scans through Robolectric's ShadowWifiManager; when the phone enables the
 * network the door joins it after a short while, with the door as DHCP gateway 127.0.0.1) and its
 * UDP command port on 127.0.0.1, which only a phone on its network reaches. A command frame is 7E,
 * length, 02 01 88, DID(8), DID(8) unit(4) "CDEF", unit(4) 12 x 00 rights(16), then the 8-bit sum
 * of all bytes before it. Frames whose header, length byte or sum don't hold are dropped
 * unanswered; otherwise the door answers 7E 07 02 01 98 01 21 (opened), 98 02 22 (another unit)
 * or 98 00 20 (no right on this door).
 */
public class UdpDoor {
    private static final int FRAME_LENGTH = 0x3E;

    private final Context context;
    private final String ssid;
    private final long unitId;
    private final int doorNo;
    private final DatagramSocket socket;
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
    private volatile int opened;
    private int joiningNetwork = -1;
    private long joinAt;

    public UdpDoor(Context context, String ssid, long unitId, int doorNo) throws SocketException {
        this.context = context;
        this.ssid = ssid;
        this.unitId = unitId;
        this.doorNo = doorNo;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "udp-door");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public List<byte[]> getReceived() {
        return received;
    }

    public int getOpened() {
        return opened;
    }

    public void close() {
        socket.close();
    }

    /** Shows its access point to the phone's scans and joins the phone that enables it (called from the host's loop). */
    public void tick() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadow = shadowOf(wifi);
        ScanResult ap = new ScanResult();
        ap.SSID = ssid;
        ap.BSSID = "02:00:00:00:0d:01";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.level = -50;
        ap.frequency = 2437;
        shadow.setScanResults(Collections.singletonList(ap));

        Pair<Integer, Boolean> enabled = shadow.getLastEnabledNetwork();
        // on this network: the id alone is no proof, as a removed network's id is given again
        if (enabled == null || enabled.first == joiningNetwork || (wifi.getConnectionInfo().getNetworkId() == enabled.first
                && ssid.equals(wifi.getConnectionInfo().getSSID().replace("\"", "")))) {
            if (joiningNetwork != -1 && System.currentTimeMillis() >= joinAt) {
                join(wifi, shadow, joiningNetwork);
                joiningNetwork = -1;
            }
            return;
        }
        WifiConfiguration network = shadow.getWifiConfiguration(enabled.first);
        if (network != null && ssid.equals(network.SSID.replace("\"", ""))) {
            joiningNetwork = enabled.first;
            joinAt = System.currentTimeMillis() + 300;
            if (wifi.getConnectionInfo().getNetworkId() != -1) {
                // the phone leaves the network it was on (another door's) to join this one
                shadow.setConnectionInfo(ShadowWifiInfo.newInstance());
                broadcast(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED, false);
            }
        }
    }

    private void join(WifiManager wifi, ShadowWifiManager shadow, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(ssid);
        shadowInfo.setRssi(-50);
        shadowInfo.setNetworkId(networkId);
        shadow.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, in the byte order of DhcpInfo
        dhcp.ipAddress = 0x0100007F;
        shadow.setDhcpInfo(dhcp);
        broadcast(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED, true);
    }

    /** The phone's sticky network state: connected to this door's network, or disconnected. */
    private void broadcast(NetworkInfo.DetailedState detail, NetworkInfo.State state, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(detail, android.net.ConnectivityManager.TYPE_WIFI, 0, true, state);
        if (connected) {
            shadowOf(info).setExtraInfo("\"" + ssid + "\"");
        }
        context.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (!ssid.equals(((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", ""))) {
                    continue; // the phone is not on this door's network: nothing reaches the door
                }
                byte[] frame = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                received.add(frame);
                byte[] reply = answer(frame);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] answer(byte[] frame) {
        if (frame.length != FRAME_LENGTH || frame[0] != 0x7E || (frame[1] & 0xFF) != frame.length
                || frame[2] != 0x02 || frame[3] != 0x01 || (frame[4] & 0xFF) != 0x88) {
            return null;
        }
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        if (sum != frame[frame.length - 1]) {
            return null;
        }
        ByteBuffer fields = ByteBuffer.wrap(frame);
        if (fields.getInt(21) != unitId || fields.getInt(29) != unitId) {
            return reply(0x02);
        }
        // rights: one bit per door, door 1 is the top bit of the first byte
        int bit = doorNo - 1;
        if (bit < 0 || bit >= 128 || (frame[45 + bit / 8] & (0x80 >> (bit % 8))) == 0) {
            return reply(0x00);
        }
        opened++;
        return reply(0x01);
    }

    private static byte[] reply(int code) {
        byte[] reply = {0x7E, 0x07, 0x02, 0x01, (byte) 0x98, (byte) code, 0};
        for (int i = 0; i < 6; i++) {
            reply[6] += reply[i];
        }
        return reply;
    }
}
