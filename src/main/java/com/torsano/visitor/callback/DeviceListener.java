package com.torsano.visitor.callback;

import com.torsano.accesscontrol.model.TallenoDevice;

/**
 * Callback that receives one selected TallenoDevice.
 */
public interface DeviceListener {
    void onDeviceSelected(TallenoDevice device);
}
