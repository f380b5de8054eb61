/*
 * Bridges access-control broadcasts into in-app local broadcasts. A scan result is resent as
 * "com.torsano.visitor.scan.devices.result" and an open result as
 * "com.torsano.visitor.open.door.result". The extras are renamed to the keys that ScanReceiver and
 * OpenDoorReceiver read. Both paths collapse the incoming status code so that only 1 stays 1 and
 * every other value becomes 0.
 */
package com.torsano.visitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsano.accesscontrol.model.TallenoDevice;

import java.util.ArrayList;

public class BleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context is rejected because LocalBroadcastManager.getInstance needs it.
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "com.torsano.accesscontrol.action_scan_result":
                    handleScanResult(context, intent);
                    break;
                case "com.torsano.accesscontrol.action_open_result":
                    handleOpenResult(context, intent);
                    break;
            }
        }
    }

    private void handleScanResult(Context context, Intent intent) {
        int status = 0;
        int statusCode = intent.getIntExtra("extra_scan_status_code", 0);
        String msg = intent.getStringExtra("extra_msg");
        boolean isScanTimeout = intent.getBooleanExtra("extra_is_scan_timeout", false);
        ArrayList<TallenoDevice> tallenoDevices = null;
        try {
            // If unparceling the list throws, the list stays null and a null list is still
            // forwarded.
            tallenoDevices = intent.getParcelableArrayListExtra("extra_devices");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: code 1 gives 1, while a missing extra (default 0), 2 or -1 all give 0.
        switch (statusCode) {
            case 1:
                status = 1;
                break;
        }
        //发送本地广播
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent localIntent = new Intent("com.torsano.visitor.scan.devices.result");
        localIntent.putExtra("extra_status_code", status);
        localIntent.putExtra("extra_status_msg", msg);
        localIntent.putExtra("extra_is_scan_timeout", isScanTimeout);
        localIntent.putParcelableArrayListExtra("extra_scan_device_device_list", tallenoDevices);
        // Sent only inside this process; the original message and the timeout flag pass through
        // unchanged.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void handleOpenResult(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        int status = 0;
        int statusCode = intent.getIntExtra("extra_open_status_code", 0);
        String msg = intent.getStringExtra("extra_msg");
        switch (statusCode) {
            case 1:
                status = 1;
                break;
        }
        //发送本地开门结果广播
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent localIntent = new Intent("com.torsano.visitor.open.door.result");
        localIntent.putExtra("extra_status_code", status);
        // Open results carry no device list and no timeout flag.
        localIntent.putExtra("extra_status_msg", msg);

        localBroadcastManager.sendBroadcast(localIntent);
    }


}
