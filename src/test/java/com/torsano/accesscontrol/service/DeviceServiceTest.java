/*
 * Runs the library's DeviceService end to end under Robolectric through AccessHost. Each test
 * starts a scan or an open through AccessControlManager or a service intent, then loops the host
 * with stub BLE or UDP doors ticking until the expected outcome shows up. Open outcomes arrive as
 * local broadcasts on the open-result action and are gathered in openResults, where 1 marks
 * success and 0 failure. Scan outcomes are intents started for another service, read back from
 * startedElsewhere. Wi-Fi stub doors are closed in finally blocks so a failed assertion still
 * releases them.
 */
package com.torsano.accesscontrol.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.AccessHost;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.accesscontrol.util.FileCache;

import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.device.BleDoor;
import stubs.device.UdpDoor;

public class DeviceServiceTest extends AccessHost {
    /**
     * The unit as a string; the stub doors get the same value as the number 12035.
     */
    private static final String UNIT = "12035";
    /**
     * Status code of each open-result broadcast, in arrival order; -1 marks a broadcast without
     * the extra.
     */
    private final List<Integer> openResults = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void listenForOpenResults() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                openResults.add(intent.getIntExtra("extra_open_status_code", -1));
            }
        }, new IntentFilter("com.torsano.accesscontrol.action_open_result"));
    }

    @Test
    public void scanForDoorsSendsTheAdvertisingDoorToDeviceInfoServiceUntilStopped() {
        // A door for unit 12035, door 3 and key 0x5A, the values the assertions below read back
        // from the scan result.
        BleDoor door = new BleDoor(app, "C0:11:22:33:44:01", 12035, 3, (byte) 0x5A);
        AccessControlManager.getInstance(app).startScanDoor(10000);

        assertTrue(runUntil(() -> scanResult() != null, 20000, door::tick));
        Intent result = scanResult();
        assertEquals(app.getPackageName(), result.getPackage());
        // Status 1, with exactly one device in the list.
        assertEquals(1, result.getIntExtra("extra_scan_status_code", -1));
        ArrayList<TallenoDevice> devices = result.getParcelableArrayListExtra("extra_devices");
        assertEquals(1, devices.size());
        TallenoExtraData found = devices.get(0).getDeviceData();
        assertEquals(door.getDevice(), found.getTarget());
        assertEquals(UNIT, found.getUnitId());
        assertEquals(3, found.getDeviceNo());
        assertEquals(0x5A, (byte) found.getKey());
        // A door that carries a key is reported as new protocol.
        assertTrue(found.isNewProtocol());

        AccessControlManager.getInstance(app).stopScanDoor();
        // Waits until the BLE scanner has no active scan, then drops earlier intents and runs 500
        // ms more with the door ticking: no fresh scan result may be started.
        assertTrue(runUntil(() -> activeScans() == 0, 10000));
        startedElsewhere.clear();
        runUntil(() -> false, 500, door::tick);
        assertNull(scanResult());
    }

    @Test
    public void openTheBoundDoorOverBluetoothBroadcastsSuccessAndVibrates() {
        // No key, so bound leaves the target without a key or device type.
        BleDoor door = new BleDoor(app, "C0:11:22:33:44:02", 12035, 5, null);
        AccessControlManager.getInstance(app).operateDoor(bound(door.getDevice(), 5, null));

        assertTrue(runUntil(() -> !openResults.isEmpty(), 20000, door::tick));
        assertEquals(Arrays.asList(1), openResults);
        assertEquals(1, door.getOpened());
        // The packet's first four bytes, read big-endian by ByteBuffer, are the unit number.
        assertEquals(12035, java.nio.ByteBuffer.wrap(door.getLastPacket()).getInt());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator patterns alternate off and on: wait 0 ms, vibrate 200 ms, pause 300 ms, vibrate
        // 400 ms.
        assertArrayEquals(new long[]{0, 200, 300, 400}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void aDoorThatDoesNotAnswerGivesTheFailureResult() {
        BleDoor door = new BleDoor(app, "C0:11:22:33:44:03", 12035, 5, null);
        // Out of range, the door never answers; the open must fail within 30 s without opening.
        door.setInRange(false);
        AccessControlManager.getInstance(app).operateDoor(bound(door.getDevice(), 5, null));

        assertTrue(runUntil(() -> !openResults.isEmpty(), 30000, door::tick));
        assertEquals(Arrays.asList(0), openResults);
        assertEquals(0, door.getOpened());
    }

    /** DID_PLACEHOLDER (15 bytes) makes the new protocol's cipher 23 bytes: buildFrame can't hold it. */
    @Test
    public void aDoorOfTheNewProtocolGetsNoOpenPacketWithThePlaceholderDid() {
        BleDoor door = new BleDoor(app, "C0:11:22:33:44:04", 12035, 6, (byte) 0x33);
        AccessControlManager.getInstance(app).operateDoor(bound(door.getDevice(), 6, (byte) 0x33));

        assertTrue(runUntil(() -> !openResults.isEmpty(), 30000, door::tick));
        assertEquals(Arrays.asList(0), openResults);
        assertEquals(0, door.getOpened());
    }

    @Test
    public void anOpenRequestWithin2500msOfTheLastIsIgnored() {
        BleDoor door = new BleDoor(app, "C0:11:22:33:44:05", 12035, 5, null);
        TallenoDevice device = bound(door.getDevice(), 5, null);
        AccessControlManager.getInstance(app).operateDoor(device);
        assertTrue(runUntil(() -> openResults.size() == 1, 20000, door::tick));

        // Issued right after the first result, so within 2500 ms; for a full second nothing
        // arrives, and the door still counts one open.
        AccessControlManager.getInstance(app).operateDoor(device);
        assertFalse(runUntil(() -> openResults.size() > 1, 1000, door::tick));
        assertEquals(1, door.getOpened());

        // runUntil with a never-true condition just waits: 1000 ms plus 1500 ms puts at least 2500
        // ms between the second request and the third.
        runUntil(() -> false, 1500, door::tick);
        AccessControlManager.getInstance(app).operateDoor(device);
        assertTrue(runUntil(() -> openResults.size() == 2, 20000, door::tick));
        assertEquals(2, door.getOpened());
    }

    /**
     * An open request carrying a lift config keeps its type: the lift frame (0x2E bytes) goes to the
     * controller. The test waits for the lift job to end, which leaves the controller's network.
     */
    @Test
    public void anOpenRequestWithALiftConfigSendsTheLiftFrame() throws Exception {
        // The UDP stub lift controller for unit 12035 and number 7; its port goes into the lift
        // config.
        UdpDoor door = new UdpDoor(app, "TallenoLIFT00307", 12035, 7);
        try {
            LiftConfig lift = new LiftConfig();
            lift.setType(3);
            lift.setUseDevice(1);
            lift.setSsid("TallenoLIFT");
            lift.setPort(door.getPort());
            lift.setMinWifiPower(-70);
            lift.setDid("DID_PLACEHOLDER");
            lift.setFloors(Arrays.asList(3)).setRight(Collections.singletonMap(3, Arrays.asList(3)));
            BluetoothDevice ble = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                    .getAdapter().getRemoteDevice("C0:11:22:33:44:07");
            // Started directly rather than through AccessControlManager, so execute_type 3 and the
            // lift config travel with the device in one intent.
            app.startService(new Intent("com.torsano.accesscontrol.action_operator_door").setPackage(app.getPackageName())
                    .putExtra("execute_type", 3).putExtra("init_config", lift)
                    .putExtra("extra_operator_deivce", bound(ble, 7, (byte) 0x21)));

            assertTrue(runUntil(() -> !door.getReceived().isEmpty(), 30000, door::tick));
            assertEquals(0x2E, door.getReceived().get(0)[1]);
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            assertTrue(runUntil(() -> wifi.getConfiguredNetworks().isEmpty(), 30000, door::tick));
        } finally {
            door.close();
        }
    }

    /**
     * The Wi-Fi path runs to the door, but the frame carries DID_PLACEHOLDER (15 bytes) where it
     * has room for 8: its length byte says 0x3E, so the door drops it and the open fails.
     */
    @Test
    public void aWifiDoorConfiguredByInitDataIsReachedOverUdpAndClearConfigForgetsIt() throws Exception {
        UdpDoor door = new UdpDoor(app, "TallenoACS12035007", 12035, 7);
        try {
            openOverWifi(door, 7);

            // Up to 40 s, longer than the Bluetooth tests allow.
            assertTrue(runUntil(() -> !openResults.isEmpty(), 40000, door::tick));
            assertEquals(Arrays.asList(0), openResults);
            assertEquals(0, door.getOpened());
            assertFalse(door.getReceived().isEmpty());
            byte[] frame = door.getReceived().get(0);
            assertEquals(0x3E, frame[1]);
            // 5 + 15 + 15 + 8 + 16 + 16 + 1 = 76 bytes, against the 0x3E = 62 the length byte
            // announces.
            assertEquals(5 + 15 + 15 + 8 + 16 + 16 + 1, frame.length);
            // Bytes 5 to 19 hold the DID in ASCII.
            assertEquals("DID_PLACEHOLDER", new String(frame, 5, 15, StandardCharsets.US_ASCII));

            // After CLEAR_CONFIG a new scan is started and awaited until one BLE scan is active;
            // the cached config_1 then has useDevice 2, not the 1 that INIT_DATA set.
            app.startService(new Intent("com.torsano.accesscontrol.action.CLEAR_CONFIG").setPackage(app.getPackageName()));
            AccessControlManager.getInstance(app).startScanDoor(10000);
            assertTrue(runUntil(() -> activeScans() == 1, 10000));
            assertEquals(2, ((AccessConfig) FileCache.getInstance(app).getObject("config_1")).getUseDevice());
        } finally {
            door.close();
        }
    }

    /** The open queue forgets the first door's access point: a second door is reached on its own network. */
    @Test
    public void aSecondWifiDoorOpenedInTheSameProcessIsReachedOnItsOwnNetwork() throws Exception {
        UdpDoor first = new UdpDoor(app, "TallenoACS12035007", 12035, 7);
        UdpDoor second = new UdpDoor(app, "TallenoACS12035008", 12035, 8);
        try {
            // The first door's open must report a result, whichever it is, before the second
            // starts.
            openOverWifi(first, 7);
            assertTrue(runUntil(() -> !openResults.isEmpty(), 40000, first::tick));

            openOverWifi(second, 8);
            // Only that the second door receives a datagram is checked, not the open's result.
            assertTrue(runUntil(() -> !second.getReceived().isEmpty(), 30000, second::tick));
        } finally {
            first.close();
            second.close();
        }
    }

    /** Configures the Wi-Fi door by INIT_DATA and asks to open it. */
    private void openOverWifi(UdpDoor door, int doorNo) {
        // useDevice 1, as in every Wi-Fi test here; the DoorAccessStrategy test uses 2 for
        // Bluetooth.
        AccessConfig config = AccessConfigBuilder.create().setUseDevice(1).build(null, "02000000000000000000000000000000");
        // A prefix of the stub doors' SSIDs, which go on with unit and door digits.
        config.setSsid("TallenoACS");
        config.setPort(door.getPort());
        config.setMinWifiPower(-70);
        app.startService(new Intent("com.torsano.accesscontrol.action.INIT_DATA")
                .setPackage(app.getPackageName()).putExtra("init_config", config));
        BluetoothDevice ble = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice("C0:11:22:33:44:0" + doorNo);
        AccessControlManager.getInstance(app).operateDoor(bound(ble, doorNo, (byte) 0x21));
    }

    /** The device the app binds from a scan of this door (a key for the new protocol). */
    private static TallenoDevice bound(BluetoothDevice device, int doorNo, Byte key) {
        AccessTarget target = new AccessTarget(device, doorNo, -1, UNIT);
        if (key != null) {
            target.setKey(key);
            // Device type 65 is 'A', the type byte the door advertisement ends with in the
            // strategy test.
            target.setDeviceType((byte) 65);
        }
        return new TallenoDevice(device, new byte[0], -55, target);
    }

    /**
     * Returns the first intent started for the scan-result service among those not delivered to
     * DeviceService, or null; clearing startedElsewhere resets it.
     */
    private Intent scanResult() {
        for (Intent intent : startedElsewhere) {
            if ("com.torsano.accesscontrol.action_scan_result_service".equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Number of BLE scans Robolectric's scanner shadow holds active; 0 once scanning has stopped.
     */
    private int activeScans() {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }
}
