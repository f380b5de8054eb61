/*
 * Checks that saving a bound TallenoDevice through AppPrefs and reading it back keeps two things.
 * The Bluetooth address must survive on both the device and its target, and the door number must
 * still be 3.
 */
package com.torsano.visitor.model.storage;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.TallenoDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPrefsTest {

    @Test
    public void aScannedDoorIsBoundWithItsBluetoothDevice() {
        BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        AppPrefs.saveBindedDevice(new TallenoDevice(door, new byte[0], -60, new AccessTarget(door, 3, -1, "2203")));

        TallenoDevice bound = AppPrefs.getBindedDevice();

        assertEquals("00:11:22:33:44:55", bound.getBluetoothDevice().getAddress());
        // The target is reached through getDeviceData, so the address has to survive in both
        // places the device carries it.
        assertEquals("00:11:22:33:44:55", bound.getDeviceData().getTarget().getAddress());
        assertEquals(3, bound.getDeviceData().getDeviceNo());
    }
}
