package com.torsano.accesscontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.torsano.accesscontrol.service.DeviceService;
import com.torsano.accesscontrol.task.BaseTask;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.wifi.BluetoothHelper;
import com.torsano.accesscontrol.wifi.WifiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Android side the library's jobs need under Robolectric: Bluetooth and Wi-Fi on, the intents
 * started for DeviceService delivered to one running instance (others are kept for the test), the
 * main looper run in real time beside the library's task threads (whose SystemClock.sleep really
 * waits, as on a device), and a fresh process for each test (the library's singletons reset).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccessHost.RealSleep.class)
public abstract class AccessHost {
    protected Application app;
    protected DeviceService service;
    protected final List<Intent> startedElsewhere = new ArrayList<>();
    private int startId;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setStatic(AccessControlManager.class, "instance", null);
        setStatic(BluetoothHelper.class, "instance", null);
        setStatic(WifiHelper.class, "instance", null);
        AccessControlManager.enabled = true;
        ((List<?>) getStatic(ScanCache.class, "results")).clear();
        ((List<?>) getStatic(ScanCache.class, "logs")).clear();
        setStatic(ScanCache.class, "lastUpdate", 0L);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /**
     * Waits for the library's task threads to end, so that none reaches the next test's singletons
     * (a late WifiHelper.getInstance would keep this test's WifiManager).
     */
    @After
    public void stopHost() throws InterruptedException {
        if (service != null) {
            AccessControlManager.getInstance(app).stopScanDoor();
            deliver();
            service.onDestroy();
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BaseTask) {
                thread.join(30000);
            }
        }
    }

    /** Runs the host until the condition holds or the time is up; each turn lets the devices act. */
    protected boolean runUntil(BooleanSupplier done, long millis, Runnable... devices) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Runnable device : devices) {
                device.run();
            }
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return false;
    }

    /** Hands each started service intent to the service the manifest resolves it to. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info != null && DeviceService.class.getName().equals(info.serviceInfo.name)) {
                if (service == null) {
                    service = Robolectric.buildService(DeviceService.class).create().get();
                }
                service.onStartCommand(intent, 0, ++startId);
            } else {
                startedElsewhere.add(intent);
            }
        }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** SystemClock.sleep waits for real, as on a device (Robolectric's only moves its clock). */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            long end = System.currentTimeMillis() + millis;
            boolean interrupted = false;
            for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
