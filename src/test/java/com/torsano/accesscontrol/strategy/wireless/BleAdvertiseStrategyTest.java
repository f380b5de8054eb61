/*
 * Checks that two BLE advertising strategies, run one after the other, each report to their own
 * host. The earlier one is destroyed before the later one starts, and each host must end with
 * exactly one TRIGGER notice. Robolectric shadows switch the Bluetooth adapter on, and the main
 * looper is idled after each start so that queued callbacks run.
 */
package com.torsano.accesscontrol.strategy.wireless;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.strategy.RecordingHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BleAdvertiseStrategyTest {

    @Test
    public void eachAdvertisementReportsToItsOwnTask() {
        shadowOf(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The right map lists floor 3 under key 1, the same single floor the config offers.
        LiftConfig config = new LiftConfig().setFloors(Collections.singletonList(3))
                .setRight(Collections.singletonMap(1, Collections.singletonList(3)));
        config.setDid("D");
        config.setAreaId("12035");
        RecordingHost first = new RecordingHost(config, null);
        RecordingHost second = new RecordingHost(config, null);

        BleAdvertiseStrategy earlier = new BleAdvertiseStrategy(config);
        earlier.attach(first);
        earlier.start();
        shadowOf(Looper.getMainLooper()).idle();
        // From here on, any further notice that reaches the first host would make its list longer
        // than one and fail the check below.
        earlier.destroy();
        BleAdvertiseStrategy later = new BleAdvertiseStrategy(config);
        later.attach(second);
        later.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(AccessControlManager.Notice.TRIGGER), first.notices);
        assertEquals(Collections.singletonList(AccessControlManager.Notice.TRIGGER), second.notices);
    }
}
