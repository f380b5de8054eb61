/*
 * Passes the relayed BLE scan result to every live DevicesListener in a static map of weak
 * references keyed by string. onReceive reads the status code, message, timeout flag and device
 * list that BleReceiver's scan relay puts on the local broadcast. It then calls onDevicesLoaded
 * with all four, and collected listeners are removed during that walk. Callers register and
 * unregister by key through addListener and removeListener.
 */
package com.torsano.visitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.callback.DevicesListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScanReceiver extends BroadcastReceiver {

    private static Map<String, WeakReference<DevicesListener>> scanListeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            int code = intent.getIntExtra("extra_status_code", 0);
            String msg = intent.getStringExtra("extra_status_msg");
            boolean isTimeout = intent.getBooleanExtra("extra_is_scan_timeout", false);
            ArrayList<TallenoDevice> tallenoDevices = null;
            try {
                // A list that fails to unparcel is reported as null rather than stopping the
                // callback.
                tallenoDevices = intent.getParcelableArrayListExtra("extra_scan_device_device_list");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (scanListeners != null) {
                Iterator<Map.Entry<String, WeakReference<DevicesListener>>> iterator = scanListeners.entrySet().iterator();
                try {
                    while (iterator.hasNext()) {
                        WeakReference<DevicesListener> value = iterator.next().getValue();
                        if (value != null && value.get() != null) {
                            // Every listener gets the same list instance, so a listener that
                            // changes it affects the listeners called after it.
                            value.get().onDevicesLoaded(code, msg, tallenoDevices, isTimeout);
                        } else {
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void removeListener(String from) {
        if (scanListeners != null && scanListeners.size() >= 1) {
            scanListeners.remove(from);
        }
    }

    public static void addListener(String key, DevicesListener listener) {
        if (scanListeners == null) {
            scanListeners = new HashMap<>();
        }
        // The same key replaces an earlier registration, and only a weak reference is kept.
        scanListeners.put(key, new WeakReference(listener));
    }
}
