package com.torsano.visitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torsano.accesscontrol.AccessHost;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.TallenoDevice;
import com.torsano.visitor.model.network.ApiClient;
import com.torsano.visitor.model.storage.AppPrefs;
import com.torsano.visitor.ui.component.timer.AuthManager;
import com.torsano.visitor.ui.dialog.DialogManager;
import com.torsano.visitor.utils.DeviceUtils;
import com.torsano.visitor.utils.ReceiverUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.device.BleDoor;
import stubs.server.StubServer;

/**
 * The phone the app runs on, beside the library's host (AccessHost): the server stand-in, the
 * user's permissions, an IMEI, the app's own services run as Android runs them, and activities
 * followed as they start each other.
 */
public abstract class VisitorHost extends AccessHost {
    /** The first unit of the server's data under a number: the unit id a BLE door carries is one. */
    protected static final String UNIT = "201234";
    private static final byte KEY = 0x5A;
    private final Map<String, Service> services = new HashMap<>();
    private final List<BleDoor> doors = new ArrayList<>();

    @Before
    public void startPhone() throws Exception {
        StubServer.start();
        JsonObject unit = StubServer.data().getAsJsonArray("units").get(0).getAsJsonObject().deepCopy();
        unit.addProperty("unitId", UNIT);
        StubServer.data().getAsJsonArray("units").add(unit);
        // installed, and the user allowed what it asks for
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // a new process: the app's singletons start empty
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        ReflectionHelpers.setStaticField(AuthManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "httpClient", null);
        ReflectionHelpers.setStaticField(DialogManager.class, "loadingDialog", null);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "toast", null);
        ReflectionHelpers.setStaticField(DeviceUtils.class, "lastToastText", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReceiverUtils.registerReceivers();
    }

    @After
    public void stopPhone() {
        AuthManager.getInstance().requestStop();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        StubServer.stop();
    }

    /** A door of UNIT in range, advertising with its key (the new protocol). */
    protected BleDoor door(String address, int doorNo) {
        return door(address, doorNo, KEY);
    }

    /** key: null for a door of the old protocol */
    protected BleDoor door(String address, int doorNo, Byte key) {
        BleDoor door = new BleDoor(app, address, Long.parseLong(UNIT), doorNo, key);
        doors.add(door);
        return door;
    }

    /** The device the app keeps once it has bound this door and named it. */
    protected TallenoDevice bound(BleDoor door, int doorNo, String name) {
        TallenoDevice device = scanned(door, doorNo, name);
        AppPrefs.saveBindedDevice(device);
        return device;
    }

    /** The door as a scan finds it and the server names it. */
    protected TallenoDevice scanned(BleDoor door, int doorNo, String name) {
        BluetoothDevice ble = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getRemoteDevice(door.getDevice().getAddress());
        AccessTarget target = new AccessTarget(ble, doorNo, -1, UNIT);
        if (door.getDevice().getName().equals("TallenoBLE")) {
            target.setKey(KEY);
            target.setDeviceType((byte) 65);
        }
        TallenoDevice device = new TallenoDevice(ble, new byte[0], -55, target);
        device.setDeviceName(name);
        return device;
    }

    /** Runs the phone (doors, services, main looper) until done or the time is up. */
    protected boolean run(BooleanSupplier done, long millis) {
        List<Runnable> turn = new ArrayList<>();
        for (BleDoor door : doors) {
            turn.add(door::tick);
        }
        turn.add(this::startAppServices);
        return runUntil(done, millis, turn.toArray(new Runnable[0]));
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the given one started, or null. */
    protected Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the text: the click goes to the view showing it or the first of its parents that takes clicks. */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    protected static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's services the library's host left aside: one instance each, as Android keeps them. */
    private void startAppServices() {
        for (Intent intent : new ArrayList<>(startedElsewhere)) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                continue;
            }
            startedElsewhere.remove(intent);
            String name = info.serviceInfo.name;
            Service service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }
}
