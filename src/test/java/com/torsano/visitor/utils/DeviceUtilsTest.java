package com.torsano.visitor.utils;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    /** Door 5 of unit "AB12_3", building 01 unit 01, with what the visitor typed. */
    private static TallenoDevice door(String inputNo) {
        TallenoDevice device = new TallenoDevice();
        device.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:05");
        device.deviceData = new TallenoExtraData(device.bluetoothDevice, 5, 0, "AB12_3", true);
        DeviceUtils.parseBuildingAndUnitNo("0101", device);
        DeviceUtils.parseFloorAndRoomNo(inputNo, device);
        device.setInputNo(inputNo);
        return device;
    }

    @Test
    public void aRoomCallCodeKeepsASixCharacterUnitIdWithAnUnderscore() {
        assertEquals("AB12_3_01_01_05_02_05", DeviceUtils.buildFullDeviceCode(door("0502")));
    }

    @Test
    public void aPhoneCallCodeKeepsASixCharacterUnitIdWithAnUnderscore() {
        assertEquals("AB12_3_01_01_00_00_05", DeviceUtils.buildFullDeviceCode(door("13800000001")));
    }
}
