/*
 * Checks that a proximity scan with no door chosen yet takes a door already held in the scan
 * cache. The cache is seeded with the device and its door, and after start the host must have
 * recorded action 1 once. The host must also hold that exact door as its target. The config comes
 * from the builder with setUseDevice(2) and trigger mode 1.
 */
package com.torsano.accesscontrol.strategy.wireless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;
import com.torsano.accesscontrol.strategy.DoorAccessStrategy;
import com.torsano.accesscontrol.strategy.RecordingHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProximityScanStrategyTest {

    @Test
    public void withNoDoorChosenYetThePermittedScannedDoorIsTaken() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("C0:11:22:33:44:07");
        AccessConfig config = AccessConfigBuilder.create().setUseDevice(2).build(null, null);
        config.setTriggerMode(1);
        RecordingHost host = new RecordingHost(config, new DoorAccessStrategy(config));
        AccessTarget door = new AccessTarget(device, 5, -1, config.getAreaId());
        // Seeds the cache with the device and the door it maps to, as a scan would leave them.
        host.cache.recordDevice(device, new byte[]{1}, -50, door);

        ProximityScanStrategy scan = new ProximityScanStrategy(config, false);
        scan.attach(host);
        scan.start();

        assertEquals(Collections.singletonList(1), host.actions);
        // assertSame requires the chosen target to be this very object, not an equal one.
        assertSame(door, host.cache.getTarget());
    }
}
