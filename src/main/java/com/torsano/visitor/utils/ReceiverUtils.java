/*
 * Registers the app's five broadcast receivers with LocalBroadcastManager on the application
 * context, and sends intents through the same manager, so these broadcasts stay inside the app
 * process. Each receiver gets one IntentFilter listing all the actions it handles. The BLE
 * receiver listens to the scan and open results of the access-control library, and the others
 * listen to the app's own actions.
 */
package com.torsano.visitor.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torsano.visitor.App;
import com.torsano.visitor.receivers.AuthReceiver;
import com.torsano.visitor.receivers.BindDeviceReceiver;
import com.torsano.visitor.receivers.BleReceiver;
import com.torsano.visitor.receivers.OpenDoorReceiver;
import com.torsano.visitor.receivers.ScanReceiver;

/**
 * 本地广播注册和发送
 */
public class ReceiverUtils {

    public static void registerReceivers() {
        register(new BleReceiver(), "com.torsano.accesscontrol.action_scan_result",
                "com.torsano.accesscontrol.action_open_result");
        register(new ScanReceiver(), "com.torsano.visitor.scan.devices.result");
        register(new OpenDoorReceiver(), "com.torsano.visitor.open.door.result");
        register(new AuthReceiver(), "com.torsano.visitor.compute.auth.time",
                "com.torsano.visitor.auth.chg", "com.torsano.visitor.auth.timeout");
        register(new BindDeviceReceiver(), "com.torsano.visitor.binded.device");
    }

    /**
     * Builds one filter holding every given action, so a receiver passed several actions is
     * registered once for all of them.
     */
    private static void register(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(receiver, filter);
    }

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }
}
