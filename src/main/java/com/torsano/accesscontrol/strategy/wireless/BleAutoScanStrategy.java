/*
 * Handles found BLE advertisements by passing them to the host's distance checker. Authenticated
 * targets that have a unit id and a non-negative device number are recorded in the scan cache, and
 * the host is signalled. On API 23 and below, the first authenticated hit after each start stops
 * scanning and sends action 1 once; newer versions send action -2 and keep scanning. Enable and
 * overtime events from the base class become action 2, and a scan failure also asks the manager to
 * start a door scan with -1.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.text.TextUtils;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;

/**
 * 蓝牙静默扫描 策略
 */
@TargetApi(18)
public class BleAutoScanStrategy extends BleScanStrategy {
    /**
     * Makes restartScan stop and report only once per scan; start resets it to false before
     * scanning again.
     */
    private boolean found = false;
    private BaseConfig config;

    public BleAutoScanStrategy(BaseConfig config) {
        // The timeout is in milliseconds and is compared with wall-clock time in the base
        // checkOvertime.
        super(config.getUuid(), 10*1000);
        this.config = config;
    }

    private void restartScan(){
        if(!found) {
            found = true;
            stopScanning();
            getHost().log("found device restart ");
            getHost().sendAction(1);
        }
    }

    @Override
    public void onAction(byte action) {
        switch (action) {
            case ACTION_ENABLE:
            case ACTION_OVERTIME:
                getHost().sendAction(2);
                break;
            case ACTION_SCAN_FAILED:
                getHost().sendAction(2);
                AccessControlManager.getInstance(getHost().getContext()).startScanDoor(-1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, byte[] data, int rssi) {
        getHost().log("found device " + device.getName() + " rssi " + rssi);
        AccessTarget target = getDistanceChecker().authenticate(device, data);
        if(target != null){
            // A missing or zero device type is set to 65 before the target is recorded.
            if(target.getDeviceType()==null || target.getDeviceType().byteValue() == 0){
                target.setDeviceType(Byte.valueOf((byte) 65));
            }
            if (!TextUtils.isEmpty(target.getUnitId()) && target.getDeviceNo() >= 0) {
                getSession().recordDevice(device, data, rssi, target);
            }
            if(Build.VERSION.SDK_INT <= 23) {
                restartScan();
            }
            else{
                getHost().sendAction(-2);
            }
        }
    }

    @Override
    public void start() {
        found = false;
        super.start();
    }
}
