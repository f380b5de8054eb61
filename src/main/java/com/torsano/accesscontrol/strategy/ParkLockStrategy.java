/*
 * Parking-lock control over Bluetooth works in two steps. Step 1 picks up a lock from scan data
 * while no MAC code is configured and remembers its address; step 2 accepts only the device whose
 * address matches the configured MAC code. Raise and drop triggers upload records, scan success is
 * broadcast with the remembered address, and progress 9 disconnects Bluetooth. deviceAddress is
 * shared by authenticate, showNotice and getDeviceAddress, so the scan-success broadcast happens
 * only after a step-1 match.
 */
package com.torsano.accesscontrol.strategy;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.wifi.BluetoothHelper;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.ParkLockConfig;
import com.torsano.accesscontrol.model.Record;
import com.torsano.accesscontrol.task.BaseTask;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.util.ByteUtils;

import java.util.List;

public class ParkLockStrategy extends BaseStrategy {

    private ParkLockConfig parkLockConfig;

    /**
     * Address, with colons, from the most recent step-1 match; null until one occurs.
     */
    String deviceAddress;

    public ParkLockStrategy(ParkLockConfig config) {
        super(config);
        this.parkLockConfig = config;
    }

    @Override
    public void startOpen(Context context, int triggerType, ScanCache cache, List<Long> rssiList, long currentRssi) {
        // Trigger 8 uploads a RAISE record and trigger 9 a DROP record, both type 4 with result
        // cause 1 and the current time. Other triggers upload nothing.
        if (triggerType == 8 || triggerType == 9) {
            Log.i("dev", "上传记录");
            Record requestEntity = new Record();
            requestEntity.setParkLockId(parkLockConfig.deviceId);
            requestEntity.setOpenTime(System.currentTimeMillis());
            requestEntity.setXid(parkLockConfig.getXid());
            requestEntity.setType(4);
            requestEntity.setUnitId(parkLockConfig.getAreaId());
            requestEntity.setResultCause(1);
            requestEntity.setFlag(parkLockConfig.flag);
            requestEntity.setTelphone(parkLockConfig.telphone);
            if (triggerType == 8) {
                requestEntity.setOperateType("RAISE");
            } else if (triggerType == 9) {
                requestEntity.setOperateType("DROP");
            }

            AccessControlManager.getInstance(context).uploadDoorRecord(1, requestEntity);
        }
    }

    @Override
    public boolean checkAccess(String unitId, int deviceNo) {
        return true;
    }

    @Override
    public AccessTarget authenticate(Object[] objects) {


        BluetoothDevice device = (BluetoothDevice) objects[0];
        // A null device cannot be matched in either step.
        if (device == null) {
            return null;
        }
        Log.i("dev", "mParkLock.step" + parkLockConfig.step + " device address " + device.getAddress());
        switch (parkLockConfig.step) {
            case 1:
                // Step 1 runs only when no MAC code is set and scan bytes were passed. On API 21
                // through 23 any device is accepted; on other versions, the hex form of the scan
                // bytes must contain the fixed signature.
                if ((parkLockConfig.macCode == null || parkLockConfig.macCode.equals("")) && objects.length > 1) {
                    String advertise = ByteUtils.toHexString((byte[]) objects[1]);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        deviceAddress = device.getAddress();
                        return new AccessTarget(device, -1, -1, parkLockConfig.getAreaId());
                    } else {
                        if (advertise.contains("130930656173794E6557444353000156312E3044")) {
                            deviceAddress = device.getAddress();
                            return new AccessTarget(device, -1, -1, parkLockConfig.getAreaId());
                        }
                    }
                }
                break;
            case 2:
                // Step 2 strips the colons, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, and
                // compares that with the configured code using case-sensitive equality.
                String macCode = device.getAddress();
                macCode = macCode.replace(":", "");
                if (macCode.equals(parkLockConfig.macCode)) {
                    return new AccessTarget(device, -1, -1, parkLockConfig.getAreaId());
                }
                break;
        }
        // Unknown steps and failed matches yield no target.
        return null;
    }

    @Override
    public void showNotice(Context context, AccessControlManager.Notice notice) {
        Log.i("dev", "onNoticeHandle" + notice);
        // BLE errors go to the manager with the cached target. Scan success broadcasts the
        // remembered address and sends action 9 to the task host, but only when step 1 stored an
        // address. No-device and overtime broadcast a lock state of type 2 or 3 with state false,
        // and any other notice is ignored.
        if (notice == AccessControlManager.Notice.BLE_ERROR) {
            AccessControlManager.getInstance(context).showNotice(notice, getState().getCache().getTarget());
        } else if (notice == AccessControlManager.Notice.DO_PARKLOCK_SCAN_SUUCESS) {
            Intent i;
            if (deviceAddress != null && !deviceAddress.equals("")) {
                i = new Intent("com.talleno.scanblue");
                i.putExtra("macCode", deviceAddress);
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
                getState().sendAction(9);
                return;
            }
        } else if (notice == AccessControlManager.Notice.NO_OPEN_DEVICE) {
            Intent i = new Intent("com.osasy.paklock_state");
            Bundle bundle = new Bundle();
            bundle.putInt("type", 2);
            bundle.putBoolean("state", false);
            i.putExtras(bundle);
            context.sendBroadcast(i);
        } else if (notice == AccessControlManager.Notice.OPERATE_OVERTIME) {
            Intent i = new Intent("com.osasy.paklock_state");
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            bundle.putBoolean("state", false);
            i.putExtras(bundle);
            context.sendBroadcast(i);
        }
    }

    @Override
    public void onProgressChanged(BaseTask task, int progress) {
        super.onProgressChanged(task, progress);
        // Progress value 9 closes the Bluetooth connection after the base handling.
        if (9 == progress) {
            Log.i("dev", "onDestroyed endConnect");
            BluetoothHelper.getInstance(task.getContext()).disconnect();
        }
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
