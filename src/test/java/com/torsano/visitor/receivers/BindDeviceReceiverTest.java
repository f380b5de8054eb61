/*
 * Checks that a door is still handed to a registered listener, with the same device id, after
 * AuthReceiver stored a pass while no door was bound. The handoff happens through a
 * BindDeviceReceiver broadcast. Both receivers are called directly through onReceive with the
 * intents they handle. AppPrefs' singleton is cleared first so that no door from an earlier run is
 * bound.
 */
package com.torsano.visitor.receivers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.accesscontrol.model.TallenoExtraData;
import com.torsano.visitor.callback.DeviceListener;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceReceiverTest {

    @Test
    public void aDoorIsBoundAfterAPassArrivedWhileNoneWas() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        // A pass arrives while no door is bound: it is stored without a device id.
        Auth pass = new Auth();
        pass.setAuthCode("123456");
        // The expiry is set ten minutes (600000 ms) in the future.
        pass.setExpireTime(System.currentTimeMillis() + 600000);
        new AuthReceiver().onReceive(app, new Intent("com.torsano.visitor.auth.chg").putExtra("extra_auth_obj", pass));

        // A one-slot array lets the lambda record the device it is given.
        final TallenoDevice[] selected = new TallenoDevice[1];
        DeviceListener listener = device -> selected[0] = device;
        BindDeviceReceiver.addListener("test", listener);
        TallenoDevice door = new TallenoDevice();
        door.bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:05");
        door.deviceData = new TallenoExtraData(door.bluetoothDevice, 5, 0, "SZ1234", true);
        new BindDeviceReceiver().onReceive(app, new Intent("com.torsano.visitor.binded.device").putExtra("extra_binded_device", door));

        assertEquals(door.getDeviceId(), selected[0].getDeviceId());
    }
}
