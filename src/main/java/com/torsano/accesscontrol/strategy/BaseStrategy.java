/*
 * Holds the shared configuration and task state for the access strategies and picks the
 * signal-strength threshold for a trigger. Subclasses keep their own typed reference to the same
 * config object. They reach the current scan cache through getState.
 */
package com.torsano.accesscontrol.strategy;

import com.torsano.accesscontrol.access.AccessDriver;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.BaseTask;
import com.torsano.accesscontrol.task.TaskHost;

public abstract class BaseStrategy implements AccessDriver {

    BaseConfig config;

    private TaskHost state;

    public BaseStrategy(BaseConfig config) {
        this.config = config;
    }

    /**
     * Bluetooth (device mode 2) uses the Bluetooth threshold for the trigger. Otherwise, trigger
     * mode 1 with type 1 uses a fixed -80, and any other combination uses the Wi-Fi threshold.
     */
    public int getRssi(int trigger) {
        int rssi;
        if (config.getUseDevice() == 2) {
            rssi = config.getBluetoothRssi(trigger);
        } else {
            if (config.getTriggerMode() == 1
                    && config.getType() == 1) {
                rssi = -80;
            } else {
                rssi = config.getWifiRssi(trigger);
            }
        }
        return rssi;
    }

    public void onProgressChanged(BaseTask task, final int progress) {

    }

    public TaskHost getState() {
        return state;
    }

    public void setState(TaskHost state) {
        this.state = state;
    }
}
