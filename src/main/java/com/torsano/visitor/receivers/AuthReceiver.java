/*
 * Receives three auth broadcasts and passes each one to every live listener in a static registry
 * keyed by string. onReceive picks the handler by action, and each handler reads the Auth
 * parcelable from "extra_auth_obj" and calls one AuthListener method. Listeners are held through
 * weak references, so one that has been collected is dropped the next time any broadcast walks the
 * map. Callers register with addListener under a key and remove that key when done. The
 * auth-changed path also saves the Auth through AppPrefs before it notifies anyone.
 */
package com.torsano.visitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.callback.AuthListener;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.model.storage.AppPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuthReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance and by the static add and remove methods.
     * It stays null until the first addListener, and handlers skip notification while it is null.
     */
    private static Map<String, WeakReference<AuthListener>> authListeners;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                // Any action other than these three is ignored.
                switch (action) {
                    case "com.torsano.visitor.compute.auth.time":
                        handleComputeAuthTime(intent);
                        break;
                    case "com.torsano.visitor.auth.chg":
                        handleAuthChanged(intent);
                        break;
                    case "com.torsano.visitor.auth.timeout":
                        handleAuthTimeout(intent);
                        break;
                }
            }
        }
    }

    private void handleAuthTimeout(Intent intent) {
        Auth auth = intent.getParcelableExtra("extra_auth_obj");
        if (authListeners != null) {
            // An explicit iterator is used so that cleared references can be removed in place;
            // removing through the map while looping over it would throw.
            Iterator<Map.Entry<String, WeakReference<AuthListener>>> iterator = authListeners.entrySet().iterator();
            try {
                while (iterator.hasNext()) {
                    WeakReference<AuthListener> value = iterator.next().getValue();
                    if (value != null && value.get() != null) {
                        // A timeout is reported as a failure, passing the Auth, which is null if
                        // the extra was absent.
                        value.get().onAuthFailed(auth);
                    } else {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                // The catch sits outside the loop, so an exception from one listener stops
                // delivery to the listeners after it for this broadcast.
                e.printStackTrace();
            }
        }
    }

    public static void removeListener(String from) {
        // Removing an unknown key, or calling this before any listener was added, does nothing.
        if (authListeners != null && authListeners.size() >= 1) {
            authListeners.remove(from);
        }
    }

    public static void addListener(String key, AuthListener listener) {
        if (authListeners == null) {
            authListeners = new HashMap<>();
        }
        // Putting under an existing key replaces the earlier listener. Only a weak reference is
        // kept, so the caller must hold the listener strongly for it to keep getting callbacks.
        authListeners.put(key, new WeakReference(listener));
    }

    /**
     * 授权信息改变
     */
    private void handleAuthChanged(Intent intent) {
        Auth auth = intent.getParcelableExtra("extra_auth_obj");
        if (auth != null) {
            // An Auth with no device id is tied to the currently bound device if one is stored;
            // otherwise it is saved as it is.
            if (TextUtils.isEmpty(auth.getDeviceId())) {
                TallenoDevice currentDevice = AppPrefs.getBindedDevice();
                if (currentDevice != null) {
                    auth.setDeviceId(currentDevice.getDeviceId());
                }
            }
            // It is saved before any listener runs, so a listener that reads AppPrefs sees the new
            // Auth.
            AppPrefs.saveAuth(auth);
        }
        if (authListeners != null) {
            Iterator<Map.Entry<String, WeakReference<AuthListener>>> iterator = authListeners.entrySet().iterator();
            try {
                while (iterator.hasNext()) {
                    WeakReference<AuthListener> value = iterator.next().getValue();
                    if (value != null && value.get() != null) {
                        // Listeners are still called when auth is null, and in that case nothing
                        // was saved.
                        value.get().onAuthSuccess(auth);
                    } else {
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleComputeAuthTime(Intent intent) {
        if (authListeners != null) {
            Iterator<Map.Entry<String, WeakReference<AuthListener>>> iterator = authListeners.entrySet().iterator();
            // Both extras are read once and passed unchanged to every listener; either may be
            // null.
            Auth auth = intent.getParcelableExtra("extra_auth_obj");
            String authTime = intent.getStringExtra("extra_compute_auth_time");
            try {
                while (iterator.hasNext()) {
                    WeakReference<AuthListener> value = iterator.next().getValue();
                    if (value != null && value.get() != null) {
                        value.get().onAuthResult(auth, authTime);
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
