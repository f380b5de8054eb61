/*
 * Runs BLE scans for an attached host, using the ScanCallback API from API 21 and LeScanCallback
 * below it, and passes each result to the subclass through onDeviceFound. start must follow
 * attach. It fetches the helper, stamps the start time and resets the retry budget, then either
 * reports ACTION_ENABLE or begins scanning. A failed start, a scan error or a failed retry task
 * queues a ScanTask on the host that restarts the scan after 300 ms, up to 20 times. A callback
 * that is no longer the stored one, or that fires after destroy, stops its own scan instead of
 * delivering results, and subclasses react to events through onAction.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.ScanControl;
import com.torsano.accesscontrol.task.ScanTask;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 低功耗蓝牙扫描策略类(高级蓝牙) 专门用于蓝牙扫描
 */
@TargetApi(18)
public abstract class BleScanStrategy implements ScanControl {
    /**
     * Milliseconds; a negative value turns off the overtime check in checkOvertime.
     */
    private int scanTimeout; //超时时间
    private final int maxRetries = 20;
    private TaskHost host;
    private BluetoothAdapter.LeScanCallback leCallback;
    private android.bluetooth.le.ScanCallback scanCallback;
    private BluetoothHelper helper;
    /**
     * Set under the instance lock in destroy; start checks it under the same lock, so no scan is
     * started after destroy has run.
     */
    private boolean destroyed = false;//是否销毁
    /**
     * Stamped by start and read by checkOvertime to measure how long the scan has run.
     */
    private long lastScanTime = 0;
    private String[] serviceUuids;
    /**
     * Reset to maxRetries by each start. With 20, the values 20 down to 1 each allow one restart,
     * so a scanner that keeps failing is restarted 20 times; the next check sees 0 and reports
     * ACTION_SCAN_FAILED.
     */
    private int retryCount;
    /**
     * Starts at 5 and is not reset in this class. Each stale callback consumes one unit, so only
     * the first five stale callbacks actually call stop on the adapter. Later stale results are
     * still dropped.
     */
    private int scanQuota = 5;

    /**
     * Event codes passed to the subclass's onAction.
     */
    public final byte ACTION_ENABLE = 1;
    //蓝牙启动失败
    public final byte ACTION_SCAN_FAILED = 2;
    //超时的
    public final byte ACTION_OVERTIME = 3;

    /**
     * @param timeout          超时时间
     */
    public BleScanStrategy(String[] serviceUuids, int timeout) {
        this.serviceUuids = serviceUuids;
        this.scanTimeout = timeout;
    }

    /**
     * 旧版本 停止过时的扫描
     */
    private boolean stopStaleLeScan(BluetoothAdapter.LeScanCallback stale) {
        // A callback is stale when stopScanning has cleared the stored field, when another
        // callback has replaced it, or when the strategy is destroyed. Returning true tells the
        // caller to drop the result.
        if (this.leCallback != stale || destroyed) {
            try {
                if (consumeQuota()) {
                    BluetoothHelper helper = BluetoothHelper.getInstance(host.getContext());
                    helper.getAdapter().stopLeScan(stale);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 停止过时的扫描
     */
    private boolean stopStaleScan(android.bluetooth.le.ScanCallback stale) {
        // Below API 21 this returns false; callbacks of this type are only created by
        // startHighVersionScan on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            if (this.scanCallback != stale || destroyed) {
                try {
                    if (consumeQuota()) {
                        BluetoothHelper helper = BluetoothHelper.getInstance(host.getContext());
                        helper.getAdapter().getBluetoothLeScanner().stopScan(stale);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 开始蓝牙扫描的方法
     */
    private void startScan() {
        if (Build.VERSION.SDK_INT >= 21) {
            startHighVersionScan();
        } else {
            startLowVersionScan();
        }
    }

    @TargetApi(21)
    private void startHighVersionScan() {
        host.log("executeScan startHighVersionScan");
        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // The builder is reused, but each build call uses the UUID set just before it, so the list
        // gets one filter per UUID. With null UUIDs the list stays empty and no service filter is
        // applied.
        if (this.serviceUuids != null) {
            for (String uuid : this.serviceUuids) {
                builder.setServiceUuid(ParcelUuid.fromString(uuid));
                scanFilters.add(builder.build());
            }
        }
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        // Low-latency mode; aggressive matching is added only where API 23 makes it available.
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        if (Build.VERSION.SDK_INT >= 23) {
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        }
        ScanSettings scanSettings = scanSettingsBuilder.build();
        // The callback is reused across restarts while the field is non-null. stopScanning nulls
        // the field, so the next start creates a new object and any older callback still firing
        // counts as stale.
        if (this.scanCallback == null) {
            this.scanCallback = new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    if (!stopStaleScan(this)) {
                        host.log("onScanFailed " + errorCode);
                        scheduleRetry();
                    }
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (!stopStaleScan(this)) {
                        onDeviceFound(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
                    }
                }
            };
        }
        try {
            this.helper.getAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        } catch (final Exception e) {
            e.printStackTrace();
            stopScanning();
            scheduleRetry();
        }
    }

    private void scheduleRetry() {
        // The checks run in this order on the host's task thread. Destroy wins first. A disabled
        // adapter then reports ACTION_SCAN_FAILED without spending a retry. After that, the
        // remaining budget allows a restart; otherwise scanning stops and failure is reported.
        host.addTask(new ScanTask() {
            @Override
            public void run() {
                if (destroyed) {
                    stopScanning();
                } else if (!helper.isEnabled()) {
                    onAction(ACTION_SCAN_FAILED);
                } else if (retryCount-- > 0) {
                    // Blocks the task thread for 300 ms before restarting the scan.
                    SystemClock.sleep(300);
                    startScan();
                } else {
                    stopScanning();
                    onAction(ACTION_SCAN_FAILED);
                }
            }
        });
    }

    private void startLowVersionScan() {
        host.log("executeScan startLowVersionScan ");
        if (this.leCallback == null) {
            this.leCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
                    if (!stopStaleLeScan(this)) {
                        onDeviceFound(bluetoothDevice, bytes, i);
                    }
                }
            };
        }
        try {
            this.helper.getAdapter().startLeScan(this.leCallback);
        } catch (Exception e) {
            e.printStackTrace();
            stopScanning();
            scheduleRetry();
        }
    }

    @Override
    public void attach(TaskHost host) {
        this.host = host;
    }

    @Override
    public boolean checkOvertime() {
        // For example, with a 10000 ms timeout and start at time t, a check at t+10001 stops
        // scanning and reports ACTION_OVERTIME; an earlier check only calls onScanFinished. The
        // method returns false in both cases.
        if (scanTimeout >= 0 && System.currentTimeMillis() - lastScanTime > scanTimeout) {
            stopScanning();
            onAction(ACTION_OVERTIME);
            host.log("overTime rescan");
        } else {
            onScanFinished();
        }
        return false;
    }

    @Override
    public void destroy() {
        // Holds the same lock as start's destroyed check, so a start that is already in progress
        // finishes its startScan before this stop runs.
        synchronized (this) {
            Log.i("dev", "destory savvmmmmm");
            destroyed = true;
            this.stopScanning();
        }
    }

    public abstract void onDeviceFound(BluetoothDevice device, byte[] data, int rssi);

    public abstract void onAction(byte action);

    /**
     * Hook that checkOvertime calls when the timeout has not passed; it is empty here.
     */
    protected void onScanFinished() {

    }

    @Override
    public void onTimeout() {
        host.log("bluetooth overTime ");
        stopScanning();
    }

    @Override
    public void start() {
        // helper is assigned only here, so startScan, scheduleRetry and the stale-callback paths
        // depend on start having run. stopScanning tolerates a null helper.
        helper = BluetoothHelper.getInstance(host.getContext());
        lastScanTime = System.currentTimeMillis();
        retryCount = maxRetries;
        boolean enabled = helper.getAdapter().isEnabled();
        host.log("executeScan enable " + enabled);
        // With the adapter off, only ACTION_ENABLE is reported and no scan or retry is started.
        if (!enabled) {
            onAction(ACTION_ENABLE);
        } else {
            synchronized (this) {
                if (!destroyed) {
                    startScan();
                }
            }
        }
    }

    public boolean consumeQuota() {
        // Pre-decrement: starting from 5, this returns true five times and then returns false
        // forever.
        return (--scanQuota) >= 0;
    }

    public void stopScanning() {
        try {
            if (helper != null && helper.getAdapter() != null) {
                // Only the callback for the running API level is stopped. Clearing the field
                // afterwards makes any in-flight callback stale.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (scanCallback != null && helper.getAdapter().getBluetoothLeScanner() != null) {
                        helper.getAdapter().getBluetoothLeScanner().stopScan(scanCallback);
                        scanCallback = null;
                    }
                } else if (leCallback != null) {
                    helper.getAdapter().stopLeScan(leCallback);
                    leCallback = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TaskHost getHost() {
        return host;
    }

    public BaseStrategy getDistanceChecker() {
        return host.getNotifier();
    }

    public ScanCache getSession() {
        return host.getCache();
    }
}
