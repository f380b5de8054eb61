/*
 * Delivers the relayed open-door result to every live ResultListener in a static map keyed by
 * string. onReceive reads the status code and message that BleReceiver's open-result relay puts on
 * the intent, then calls onResult on each listener. Listeners are held weakly, and entries whose
 * listener has been collected are removed during that walk. Registration goes through addListener
 * and removeListener.
 */
package com.torsano.visitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsano.visitor.callback.ResultListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OpenDoorReceiver extends BroadcastReceiver {

    private static Map<String, WeakReference<ResultListener>> openDoorListeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // The action is not checked, so any intent with an action is treated as an open
            // result. A missing code reads as 0, the same value BleReceiver sends for every code
            // other than 1.
            int code = intent.getIntExtra("extra_status_code", 0);
            String msg = intent.getStringExtra("extra_status_msg");
            if (openDoorListeners != null) {
                Iterator<Map.Entry<String, WeakReference<ResultListener>>> iterator = openDoorListeners.entrySet().iterator();
                try {
                    while (iterator.hasNext()) {
                        WeakReference<ResultListener> value = iterator.next().getValue();
                        if (value != null && value.get() != null) {
                            value.get().onResult(code, msg);
                        } else {
                            iterator.remove();
                        }
                    }
                } catch (Exception e) {
                    // An exception from one listener ends the loop, so the listeners after it are
                    // not called for this result.
                    e.printStackTrace();
                }
            }
        }
    }

    public static void removeListener(String from) {
        if (openDoorListeners != null && openDoorListeners.size() >= 1) {
            openDoorListeners.remove(from);
        }
    }

    public static void addListener(String key, ResultListener listener) {
        if (openDoorListeners == null) {
            openDoorListeners = new HashMap<>();
        }
        openDoorListeners.put(key, new WeakReference(listener));
    }
}
