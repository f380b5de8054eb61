/*
 * Door access turns a Wi-Fi network name or Bluetooth scan result into an AccessTarget and checks
 * a unit id and device number against the configured area and per-door validity times. It uploads
 * an open record of type 1 and reports notices and progress. authenticate yields the target whose
 * device number and unit id are the kind of values checkAccess tests. showNotice and
 * onProgressChanged read that target from a task's scan cache, so showNotice relies on setState
 * having supplied the task host.
 */
package com.torsano.accesscontrol.strategy;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.text.TextUtils;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.wifi.AccessHelper;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.model.Record;
import com.torsano.accesscontrol.task.BaseTask;
import com.torsano.accesscontrol.task.ScanCache;

import java.util.HashMap;
import java.util.List;

public class DoorAccessStrategy extends BaseStrategy {

    private AccessConfig accessConfig;

    /**
     * Set after the first near/far notice so that later ones are dropped; nothing in this class
     * clears it.
     */
    private boolean noticeSent = false;

    public DoorAccessStrategy(AccessConfig config) {
        super(config);
        this.accessConfig = config;
    }

    @Override
    public void startOpen(Context context,final int triggerType, final ScanCache cache, List<Long> rssiList, long currentRssi) {
        Record requestEntity = AccessHelper.createRecord(config,triggerType,cache,rssiList,currentRssi);
        AccessControlManager.getInstance(context).uploadDoorRecord(1,requestEntity);
    }

    @Override
    public boolean checkAccess(String unitId, int deviceNo) {
        // A null unit id skips the area test; a non-null one must equal the configured area id
        // exactly.
        if (unitId!=null){
            if (!config.getAreaId().equals(unitId)) {
                return false;
            }
        }
        // Negative device numbers, such as the -1 authenticate uses when none was parsed, skip the
        // per-door check and are allowed.
        if (deviceNo>=0){
            accessConfig.getRight();
            int groupOff = ((deviceNo&0xFF)-1) / 8;
            int subOff = ((deviceNo&0xFF)-1) % 8;
            HashMap<Integer, Long> doors = accessConfig.getDoorValid();
            // Without a door-validity map, every door is allowed.
            if (doors == null)
                return true;
            // A door missing from the map is allowed; one whose end time has passed is refused.
            Long endTime = doors.get(deviceNo);
            return  (endTime == null) || (endTime >= System.currentTimeMillis());
        }
        return true;
    }

    @Override
    public AccessTarget authenticate(Object... objects) {
        int triggerType = accessConfig.getUseDevice();
        String deviceAddress = null;
        String deviceName = null;

        // Mode 1 (Wi-Fi) reads the network name from objects[0]; mode 2 (Bluetooth) expects the
        // device in objects[0] and scan bytes in objects[1].
        switch (triggerType) {
            case 1:
                deviceAddress = (String) objects[0];
                deviceName = accessConfig.getSsid();
                break;
            case 2:
                byte[] sn = (byte[]) objects[1];
                BluetoothDevice device = (BluetoothDevice) objects[0];
                deviceName = accessConfig.getBluetoothName();
                if (TextUtils.isEmpty(deviceName))
                    deviceName = "TallenoACS";
                deviceAddress = ((BluetoothDevice) objects[0]).getName();
                try {
                    // The Bluetooth scan bytes are parsed first with code 65, and a parsed target
                    // returns at once marked as new protocol. A format error returns null. A null
                    // result falls through to the name matching below, using the device's own name
                    // as the address.
                    AccessTarget target = AccessHelper.parseTarget(device, sn,(byte) 65);
                    if (target != null) {
                        target.setNewProtocol(true);
                        return target;
                    }
                } catch (FormatException e) {
                    e.printStackTrace();
                    return null;
                }
                break;
            default:
                break;
        }

        AccessTarget target = null;
        // Version 1 accepts only an exact match of the configured network name and gives no device
        // number or unit.
        if (accessConfig.getVersion() == 1) {
            if (!TextUtils.isEmpty(accessConfig.getSsid()) && accessConfig.getSsid().equals(deviceAddress))
                target = new AccessTarget(objects[0], -1, -1, accessConfig.getAreaId());
        } else if (accessConfig.getVersion() == 2) {
            // A missing Wi-Fi name cannot be matched, so it is rejected before nulls are turned
            // into empty strings.
            if (deviceAddress == null && triggerType == 1) {
                return null;
            }
            deviceAddress = deviceAddress != null ? deviceAddress : "";
            deviceName = deviceName != null ? deviceName : "";
            int ssidLength = deviceAddress.length();
            // name layout: prefix, unit id, then a three-digit device number
            if (deviceAddress.startsWith(deviceName)) {
                int deviceNameLenght = deviceName.length();
                // Example with prefix ACS and name ACS12005: the last three characters 005 give
                // device 5, and the part between prefix and number gives unit 12. If the last
                // three are not all digits, the number is -1 and the unit is everything after the
                // prefix. A name of three characters or fewer gets no number.
                String deviceNo = deviceAddress.length() > 3?deviceAddress.substring(ssidLength - 3, ssidLength):null;
                int deviceNoInt = -1;
                if (deviceNo!=null && TextUtils.isDigitsOnly(deviceNo)) {
                    deviceNoInt = Integer.parseInt(deviceNo);
                }else {
                    deviceNo="";
                }
                String unitId = null;
                if ((deviceNameLenght + + deviceNo.length()) < ssidLength)
                    unitId = deviceAddress.substring(deviceNameLenght, ssidLength - deviceNo.length());
                target = new AccessTarget(objects[0], deviceNoInt, -1, unitId);
            } else if (triggerType == 2 && deviceAddress.equals("TallenoBLE")){
                target = new AccessTarget(objects[0], -1, -1, null);
            }
        }
        return target;
    }

    @Override
    public void showNotice(Context context, AccessControlManager.Notice notice) {
        try {
            // Near and far notices are shown at most once per strategy instance. BLE errors are
            // shown and then restart the process, and other notices are shown directly. Any
            // exception, such as when no task host was set, is caught and only printed.
            if (notice == AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR || notice == AccessControlManager.Notice.BE_TOO_FAR_AWAY) {
                if (!noticeSent) {
                    noticeSent = true;
                    AccessControlManager.getInstance(context).showNotice(notice,getState().getCache().getTarget());
                }
            } else {
                if (notice == AccessControlManager.Notice.BLE_ERROR){
                    AccessControlManager.getInstance(context).showNotice(notice,getState().getCache().getTarget());
                    AccessControlManager.getInstance(context).restartProcess();
                }else
                    AccessControlManager.getInstance(context).showNotice(notice,getState().getCache().getTarget());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(BaseTask task, final int progress) {
        super.onProgressChanged(task, progress);
        Context context = task.getContext();
        // Broadcasts progress only to this app's package as a Record with type 1, the progress
        // value as result cause, and the trigger mode. Without a target the device number is -1,
        // and the configured area stands in whenever no unit id was parsed.
        Intent intent = new Intent("com.torsano.accesscontrol.action.PROGRESS_CHANGED");
        Record record = new Record();
        record.setResultCause(progress);
        record.setType(1);
        record.setTriggerType(config.getTriggerMode());
        AccessTarget target = task.getCache().getTarget();
        if (target!=null) {
            record.setDeviceNo(target.getDeviceNo());
            record.setUnitId(target.getUnitId());
        }else
            record.setDeviceNo(-1);
        if (TextUtils.isEmpty(record.getUnitId()))
            record.setUnitId(config.getAreaId());
        intent.putExtra("init_config", record);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
