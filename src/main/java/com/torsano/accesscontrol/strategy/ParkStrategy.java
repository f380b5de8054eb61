/*
 * Parking-gate identification matches a Wi-Fi name exactly against the configured one, or parses
 * Bluetooth scan data with a fixed-name fallback. Access checks always pass and startOpen does
 * nothing. Every notice except TRIGGER and VIBRATE is reported as UPLOAD_PLATE_FAILED, always with
 * no target.
 */
package com.torsano.accesscontrol.strategy;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.nfc.FormatException;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.wifi.AccessHelper;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.ParkConfig;
import com.torsano.accesscontrol.task.ScanCache;

import java.util.List;

public class ParkStrategy extends BaseStrategy {

    private ParkConfig parkConfig;

    public ParkStrategy(ParkConfig config) {
        super(config);
        this.parkConfig = config;
    }

    @Override
    public void startOpen(Context context,final int triggerType, final ScanCache cache, List<Long> rssiList, long currentRssi) {
    }

    @Override
    public boolean checkAccess(String unitId, int deviceNo) {
        return true;
    }

    @Override
    public AccessTarget authenticate(Object[] objects) {
        AccessTarget target = null;
        String deviceName = null;
        byte[] sn=null;
        BluetoothDevice device=null;
        Object result = null;
        switch (parkConfig.getUseDevice()) {
            case 1:
                String deviceAddress = (String) objects[0];
                deviceName = parkConfig.getSsid();
                // The whole Wi-Fi name must equal the configured one, and the resulting target has
                // no floor or device number.
                if (deviceAddress.equals(deviceName)) {
                    target = new AccessTarget(deviceAddress, -1, -1, parkConfig.getAreaId());
                }
                break;
            case 2:
                device = (BluetoothDevice) objects[0];
                sn = (byte[]) objects[1];
                deviceName = device.getName();
                try {
                    // Scan bytes are parsed with code 67, and a parsed target is given key 1. A
                    // format error returns null at once, without trying the name fallback.
                    result = AccessHelper.parseTarget(device,sn,(byte) 67);
                } catch (FormatException e) {
                    e.printStackTrace();
                    return null;
                }
                if(result!=null){
                    target = (AccessTarget) result;
                    target.setKey((byte) 1);
                }else{
                    // The fallback accepts a device named exactly Talleno-PAS, with no numbers and
                    // no key set.
                    if (deviceName!=null && "Talleno-PAS".equals(deviceName)) {
                        target = new AccessTarget(objects[0], -1, -1, parkConfig.getAreaId());
                    }
                }
                break;
            default:
                break;
        }
        return target;
    }

    @Override
    public void showNotice(Context context, AccessControlManager.Notice notice) {
        if (notice != AccessControlManager.Notice.TRIGGER && notice != AccessControlManager.Notice.VIBRATE) {
            notice = AccessControlManager.Notice.UPLOAD_PLATE_FAILED;
        }
        // The target argument is null, so the manager receives no device details with any of these
        // notices.
        AccessControlManager.getInstance(context).showNotice(notice, null);
    }
}
