/*
 * Checks that BluetoothReconnectStrategy's timeout check sends exactly one action, however often
 * it is called, once its start time lies more than thirty seconds back.
 */
package com.torsano.accesscontrol.strategy.connect;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.strategy.RecordingHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReconnectStrategyTest {

    @Test
    public void theThirtySecondWatchdogActsOnce() {
        LiftConfig config = new LiftConfig();
        // No notifier is needed; the host only records actions.
        RecordingHost host = new RecordingHost(config, null);
        host.cache.setTarget(new AccessTarget(((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("C0:11:22:33:44:0A"), -1, -1, null));
        BluetoothReconnectStrategy connect = new BluetoothReconnectStrategy(config);
        connect.init(host);
        // Backdates the private start time by 31 s so the first check already finds it past the
        // limit.
        ReflectionHelpers.setField(connect, "startTime", System.currentTimeMillis() - 31000);

        connect.checkTimeout();
        connect.checkTimeout();

        // Both checks ran, yet only one action, 0, was sent.
        assertEquals(Collections.singletonList(0), host.actions);
    }
}
