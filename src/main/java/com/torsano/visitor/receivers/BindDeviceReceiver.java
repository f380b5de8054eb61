/*
 * Handles a device-bind broadcast for any action. It stores the bound device, checks whether the
 * usable Auth changed as a result, and then tells every live DeviceListener which device was
 * selected. The old Auth is read before the device is saved, and the new one is looked up
 * afterwards by the new device id, so the comparison reflects the switch. A change triggers the
 * "com.torsano.visitor.auth.chg" broadcast that AuthReceiver handles. Listeners sit in a static
 * map of weak references and are registered by key through addListener and removeListener.
 */
package com.torsano.visitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.callback.DeviceListener;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.utils.ReceiverUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BindDeviceReceiver extends BroadcastReceiver {

    private static Map<String, WeakReference<DeviceListener>> bindListeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // A null device is still passed to saveBindedDevice, and auth is then looked up with
            // an empty device id.
            TallenoDevice tallenoDevice = intent.getParcelableExtra("extra_binded_device");
            Auth oldAuth = AppPrefs.getCurrentAuth();
            AppPrefs.saveBindedDevice(tallenoDevice);
            Auth newAuth = AppPrefs.getValidAuth(tallenoDevice == null ? "" : tallenoDevice.getDeviceId());
            boolean authChange;
            // Example: no old auth and a valid new one gives true; old and new auth both for
            // device A gives false; both null gives false.
            if (newAuth == null) {
                authChange = oldAuth == null ? false : true;
            } else {
                authChange = oldAuth == null ? true : !oldAuth.getDeviceId().equals(newAuth.getDeviceId());
            }
            if (authChange) {//授权信息有变化
                //发送授权信息改变的广播
                ReceiverUtils.sendBroadcast(new Intent("com.torsano.visitor.auth.chg"));
            }
            if (bindListeners != null) {
                Iterator<Map.Entry<String, WeakReference<DeviceListener>>> iterator = bindListeners.entrySet().iterator();
                try {
                    while (iterator.hasNext()) {
                        WeakReference<DeviceListener> value = iterator.next().getValue();
                        if (value != null && value.get() != null) {
                            value.get().onDeviceSelected(tallenoDevice);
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
        if (bindListeners != null && bindListeners.size() >= 1) {
            bindListeners.remove(from);
        }
    }

    public static void addListener(String key, DeviceListener listener) {
        if (bindListeners == null) {
            bindListeners = new HashMap<>();
        }
        bindListeners.put(key, new WeakReference(listener));
    }
}
