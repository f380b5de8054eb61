/*
 * Callback receiving a loaded TallenoDevice list with a result code, message and showGroup flag.
 */
package com.torsano.visitor.callback;

import com.torsano.accesscontrol.model.TallenoDevice;

import java.util.List;

public interface DevicesListener {

    void onDevicesLoaded(int code, String message, List<TallenoDevice> devices, boolean showGroup);

}
