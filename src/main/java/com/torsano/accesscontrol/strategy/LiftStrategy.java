/*
 * Elevator access identifies a lift controller by Wi-Fi name or Bluetooth scan data. It allows the
 * controller only when the configured rights list destination floors for its device number. On
 * Wi-Fi triggers it uploads a record carrying the permitted floors. Selected outcomes are reported
 * through an app-local broadcast.
 */
package com.torsano.accesscontrol.strategy;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.os.Build;
import android.text.TextUtils;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.wifi.AccessHelper;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.model.Record;
import com.torsano.accesscontrol.task.ScanCache;

import java.util.List;

public class LiftStrategy extends BaseStrategy {

    private LiftConfig liftConfig;

    public LiftStrategy(LiftConfig config) {
        super(config);
        liftConfig = config;
    }

    @Override
    public void startOpen(Context context,final int triggerType, final ScanCache cache, List<Long> rssiList, long currentRssi) {
        // Only trigger type 1 uploads; any other trigger does nothing. The record goes out with
        // code 3 and lists the configured floors.
        if (triggerType == 1) {
            Record floor = AccessHelper.createRecord(config,triggerType,cache,rssiList,currentRssi);
            floor.setFloorNums(((LiftConfig) config).getFloors());
            AccessControlManager.getInstance(context).uploadDoorRecord(3, floor);
        }
    }

    @Override
    public boolean checkAccess(String unitId, int deviceNo) {
        // A device number with no entry in the rights map, or with an empty floor list, is
        // refused; unitId is not consulted.
        List<Integer> desFloors = liftConfig.getRight().get(deviceNo);
        return desFloors != null && !desFloors.isEmpty();
    }

    @Override
    public AccessTarget authenticate(Object[] objects) {
        AccessTarget target = null;
        String deviceName = null;
        byte[] sn=null;
        BluetoothDevice device=null;
        switch (liftConfig.getUseDevice()) {
            case 1:
                String deviceAddress = (String) objects[0];
                deviceName = liftConfig.getSsid();
                // ssid layout: prefix, three-digit floor, two-digit device number
                if (deviceAddress.startsWith(deviceName)) {
                    int ssidLength = deviceName.length();
                    // At least five characters must follow the prefix. Example with prefix LIFT
                    // and name LIFT01203: floor 012 gives 12 and device 03 gives 3. Further
                    // characters are ignored, and a non-digit field becomes -1.
                    if ((deviceAddress.length() - ssidLength) >= 5) {
                        String floorNo = deviceAddress.substring(ssidLength, ssidLength + 3);
                        String deviceNo = deviceAddress.substring(ssidLength + 3, ssidLength + 5);
                        int floorNoInt = -1;
                        if (TextUtils.isDigitsOnly(floorNo)) {
                            floorNoInt = Integer.parseInt(floorNo);
                        }
                        int deviceNoInt = -1;
                        if (TextUtils.isDigitsOnly(deviceNo)) {
                            deviceNoInt = Integer.parseInt(deviceNo);
                        }
                        target = new AccessTarget(deviceAddress, floorNoInt, deviceNoInt, liftConfig.getAreaId());
                    }
                }
                break;
            case 2:
                device = (BluetoothDevice) objects[0];
                sn = (byte[]) objects[1];
                try {
                    // Scan bytes are parsed with code 66; a format error is printed and leaves the
                    // target null.
                    target = AccessHelper.parseTarget(device,sn,(byte) 66);
                } catch (FormatException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return target;
    }

    @Override
    public void showNotice(Context context, AccessControlManager.Notice notice) {
        Intent intent;
        // No-device and overtime are both reported as OPERATE_OVERTIME, while far-away and forced
        // end pass through unchanged. Any other notice sends nothing. The foreground flag is added
        // only on API 16 and above.
        switch (notice){
            case NO_OPEN_DEVICE:
            case OPERATE_OVERTIME:
                notice = AccessControlManager.Notice.OPERATE_OVERTIME;
                // falls through to report the result
            case FAR_AWAY_DEVICE:
            case FORCE_END:
                intent = new Intent("com.torsano.accesscontrol.action.OPEN_ELEVATOR_RESULT");
                intent.putExtra("extra_result", notice);
                intent.setPackage(context.getPackageName());
                if (Build.VERSION.SDK_INT >= 16)
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                context.sendBroadcast(intent);
                break;
        }
    }
}
