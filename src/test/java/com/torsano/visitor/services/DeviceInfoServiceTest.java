/*
 * Checks how DeviceInfoService turns a scan result from the access-control library into the door
 * list that ScanReceiver's listeners receive, with door names coming from StubServer. Each test
 * builds devices with scanned and hands them to scan. scan starts the service through
 * AccessBroadcaster, builds and runs it under Robolectric, and waits until the registered listener
 * has stored the devices in loaded. The server is started before each test and stopped after it,
 * and a test that needs another answer replaces one route.
 */
package com.torsano.visitor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.accesscontrol.util.AccessBroadcaster;
import com.torsano.visitor.MainLooper;
import com.torsano.visitor.callback.DevicesListener;
import com.torsano.visitor.receivers.ScanReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written only by the listener, so it stays null until the service's first result arrives;
     * scan waits on exactly that.
     */
    private List<TallenoDevice> loaded;
    /**
     * Kept from the last scan so a test can look into the service's deviceCache afterwards.
     */
    private DeviceInfoService service;
    // ScanReceiver holds its listeners weakly.
    private final DevicesListener listener = (code, message, devices, showGroup) -> loaded = devices;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Registered under the key "test"; the lambda is held in a field of the test, so the
        // weakly held listener stays reachable for the whole test.
        ScanReceiver.addListener("test", listener);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * Builds a door as a scan reports it. The address ends in "0" plus deviceNo, so deviceNo must
     * be a single digit to give a valid address; for example, 3 gives 00:11:22:33:44:03. The extra
     * data carries the same number and the unit id.
     */
    private static TallenoDevice scanned(String unitId, int deviceNo, int rssi) {
        TallenoDevice device = new TallenoDevice();
        device.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + deviceNo);
        device.deviceData = new TallenoExtraData(device.bluetoothDevice, deviceNo, 0, unitId, true);
        device.rssi = rssi;
        return device;
    }

    /** The access-control library hands a scan result to the service; what ScanReceiver gets. */
    private List<TallenoDevice> scan(TallenoDevice... devices) throws InterruptedException {
        // Status code 1 and the devices as a parcelable list form the scan result that
        // AccessBroadcaster.startScanService is handed.
        Intent result = new Intent().putExtra("extra_scan_status_code", 1)
                .putParcelableArrayListExtra("extra_devices", new ArrayList<>(List.of(devices)));
        AccessBroadcaster.startScanService(app, result);
        // Under Robolectric a started service is only recorded, so the recorded intent is taken
        // from the shadow application, and the service is created and given one start command by
        // hand.
        service = Robolectric.buildService(DeviceInfoService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Waits until the listener has set loaded.
        MainLooper.runUntil(() -> loaded != null);
        return loaded;
    }

    @Test
    public void scannedDoorsComeBackNamedStrongestFirst() throws Exception {
        // The signals are door 3 at -70, door 5 at -50 and door 7 at -40. Door 7 is the strongest
        // but is dropped. Of the rest, door 5 (-50) comes before door 3 (-70), so index 0 holds
        // door 5's name and index 1 holds door 3's.
        List<TallenoDevice> doors = scan(scanned("SZ1234", 3, -70), scanned("SZ1234", 5, -50), scanned("SZ1234", 7, -40));

        // Door 7 has no name on the server and is left out.
        assertEquals(2, doors.size());
        assertEquals("阳光花园1栋1单元门", doors.get(0).getDeviceName());
        assertEquals("阳光花园东大门", doors.get(1).getDeviceName());
        // The public flag for door 3 comes back from the server as the string "1".
        assertEquals("1", doors.get(1).getDoorPublic());
    }

    @Test
    public void doorsOfAnUnknownUnitAreLeftOut() throws Exception {
        // A unit the server does not know still gives a result, an empty list, so scan returns
        // once the listener fires.
        assertEquals(0, scan(scanned("SZ0000", 3, -50)).size());
    }

    @Test
    public void aFailedDoorQueryHidesTheDoorForThreeMinutesOnly() throws Exception {
        // The door-list route answers 500 with an empty body, so the name lookup for door 3 fails.
        StubServer.on("/yihao01-switch-api/visibletalk/app/doorcontrol/list", request -> request.reply(500, "text/plain", new byte[0]));
        TallenoDevice door = scanned("SZ1234", 3, -50);
        assertEquals(0, scan(door).size());
        // The cached entry must expire no later than three minutes from now (3 * 60 * 1000 =
        // 180000 ms). This is an upper bound only.
        assertTrue(service.deviceCache.get(door.getDeviceId()).getTimeout() <= System.currentTimeMillis() + 3 * 60 * 1000);
    }
}
