/*
 * Runs an OpenDoorTask against a notifier that sends action 3 on progress 0 and throws once
 * progress reaches 3. The test then waits up to five seconds for the task to stop. The class
 * extends AccessHost for its app context and its runUntil helper.
 */
package com.torsano.accesscontrol.task;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torsano.accesscontrol.AccessHost;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.AccessConfigBuilder;
import com.torsano.accesscontrol.strategy.DoorAccessStrategy;

import org.junit.Test;

public class OpenDoorTaskTest extends AccessHost {

    /** An action that fails each time it is handled: the task restarts once, then ends. */
    @Test
    public void anActionThatFailsEachTimeEndsTheTask() {
        AccessConfig config = AccessConfigBuilder.create().setUseDevice(2).build(null, null);
        ScanCache cache = new ScanCache().setTarget(new AccessTarget(((BluetoothManager) app
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getRemoteDevice("C0:11:22:33:44:09"), 5, -1, "12035"));
        OpenDoorTask task = new OpenDoorTask(app, config, cache, null);
        task.setNotifier(new DoorAccessStrategy(config) {
            @Override
            public void onProgressChanged(BaseTask host, int progress) {
                if (progress == 0) {
                    host.sendAction(3);
                } else if (progress == 3) {
                    // The test passes only if the task reaches isStopped within the wait even
                    // though this throw happens on every pass.
                    throw new IllegalStateException("action 3 fails");
                }
            }
        });
        task.start();
        try {
            assertTrue(runUntil(task::isStopped, 5000));
        } finally {
            // Calling endTask in finally ends the task even when the wait times out and the
            // assertion fails.
            task.endTask();
        }
    }
}
