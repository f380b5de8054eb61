/*
 * Checks that DoorAccessStrategy reads a door's unit, number and key from a BLE advertisement
 * built here by hand, under a config with useDevice 2.
 */
package com.torsano.accesscontrol.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torsano.accesscontrol.AccessHost;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessHost.RealSleep.class)
public class DoorAccessStrategyTest {

    /** Flags, then a name, then the door frame: 0x21, [key,] door, temp, unit(4), battery, type 'A'. */
    private static byte[] advertisement(byte... frame) {
        // A flags structure (length 2, type 0x01, value 0x06), then a complete-name structure
        // (length 2, type 0x09, 'X'), then the frame's own length byte; a 10-byte frame makes a
        // 17-byte advertisement.
        byte[] head = {2, 0x01, 0x06, 2, 0x09, 'X', (byte) frame.length};
        byte[] all = new byte[head.length + frame.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(frame, 0, all, head.length, frame.length);
        return all;
    }

    @Test
    public void aDoorFrameGivesUnitDoorAndKeyButAFrameWithoutTheKeyGivesNoDoor() {
        BluetoothDevice device = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("C0:11:22:33:44:09");
        // The device is given the same name the advertisement carries.
        shadowOf(device).setName("X");
        AccessConfig config = AccessConfigBuilder.create().setUseDevice(2).build(null, null);
        DoorAccessStrategy strategy = new DoorAccessStrategy(config);

        // Unit bytes 0, 0, 0x2F, 0x03 read big-endian are 0x2F03 = 12035; 0x5A is the key and 3
        // the door number.
        AccessTarget door = strategy.authenticate(device, advertisement(new byte[]{0x21, 0x5A, 3, 25, 0, 0, 0x2F, 0x03, 90, 65}));
        assertEquals("12035", door.getUnitId());
        assertEquals(3, door.getDeviceNo());
        assertEquals(0x5A, (byte) door.getKey());

        // The same frame minus the key byte, nine bytes long, gives no door under this config.
        assertNull(strategy.authenticate(device, advertisement(new byte[]{0x21, 3, 25, 0, 0, 0x2F, 0x03, 90, 65})));
    }
}
