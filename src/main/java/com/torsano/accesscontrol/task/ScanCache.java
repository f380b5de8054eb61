/*
 * Holds scan state for the access-control tasks: a per-instance rssi, enabled flag, target and
 * settings, plus static lists of scan logs and scanned devices shared by every instance.
 * recordDevice keeps at most 40 devices keyed by Bluetooth address, updating a known device in
 * place and evicting the oldest when full, and addLog keeps the last 40 log entries the same way.
 * markUpdated and isStale track a static refresh time against a 60-second window. Setters return
 * this so calls can be chained.
 */
package com.torsano.accesscontrol.task;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.torsano.accesscontrol.AcmConfig;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.wifi.ListUtils;

import java.util.LinkedList;
import java.util.List;

public class ScanCache {
    private int rssi;
    private static String filter;
    private boolean enabled;
    /**
     * Cap for both logs and results; adding the 41st entry removes the first.
     */
    private final int maxSize = 40;
    private AccessTarget target;
    /**
     * Static, like results, device, filter and lastUpdate, so every ScanCache instance reads and
     * writes the same values.
     */
    private static LinkedList<ScanLog> logs = new LinkedList<>();
    private static LinkedList<ScannedDevice> results = new LinkedList<>();
    private static BluetoothDevice device;
    private static long lastUpdate = 0;
    private AcmConfig settings = new AcmConfig();

    public ScanCache setRssi(int rssi) {
        this.rssi = rssi;
        return this;
    }

    public ScanCache setTarget(AccessTarget target) {
        this.target = target;
        return this;
    }

    public ScanCache setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AccessTarget getTarget() {
        return target;
    }

    public AcmConfig getSettings() {
        return settings;
    }

    /**
     * Returns what ListUtils.copyOf gives for the shared results list.
     */
    public synchronized List<ScannedDevice> getResultsFor(TaskHost host) {
        return ListUtils.copyOf(results);
    }

    public void setDevice(BluetoothDevice dev) {
        device = dev;
    }

    public synchronized void recordDevice(BluetoothDevice dev, byte[] data, int rssi, AccessTarget target) {
        // Any null argument drops the record without any signal to the caller.
        if (dev == null || data == null || target == null) {
            return;
        }

        for (ScannedDevice scannedDevice : results) {
            // This check runs inside the loop, so an empty address stops recording only when the
            // list already has entries.
            if (TextUtils.isEmpty(dev.getAddress())) {
                return;
            }

            // A known address keeps its list position and original time; only device, data, target
            // and rssi are replaced.
            if (dev.getAddress().equals(scannedDevice.device.getAddress())) {
                scannedDevice.device = dev;
                scannedDevice.data = data;
                scannedDevice.target = target;
                scannedDevice.rssi = rssi;
                return;
            }
        }

        ScannedDevice scannedDevice = new ScannedDevice(dev, data, rssi, target);
        results.add(scannedDevice);
        // Example: with 40 devices stored, a new address makes 41 and the oldest is removed,
        // leaving 40.
        if (results.size() > maxSize) {
            results.remove(0);
        }
    }

    public void setFilter(String deviceId) {
        filter = deviceId;
    }

    public void addLog(String info, int rssi, AccessTarget target) {
        logs.add(new ScanLog(info, rssi, target));
        // Same cap as results; unlike recordDevice this method takes no lock.
        if (logs.size() > maxSize) {
            logs.remove(0);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getRssi() {
        return rssi;
    }

    public List<ScanLog> getLogs() {
        return ListUtils.copyOf(logs);
    }

    /**
     * Returns the shared list itself, so callers see later updates and their own changes affect
     * the cache; getResultsFor goes through ListUtils.copyOf instead.
     */
    public synchronized List<ScannedDevice> getResults() {
        return results;
    }

    public synchronized void clearResults() {
        try {
            if (results.size() > 0) {
                results.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears only the logs; results are cleared separately by clearResults.
     */
    public void reset() {
        logs.clear();
    }

    public void markUpdated() {
        lastUpdate = System.currentTimeMillis();
    }

    public boolean isStale() {
        // lastUpdate starts at 0, so the cache counts as stale until markUpdated is first called;
        // afterwards, for example 61000 ms later, it is stale again.
        return System.currentTimeMillis() - lastUpdate > 60 * 1000; // 刷新事件超过60s
    }

    public static class ScanLog implements ListUtils.ScanData {
        public long time;
        public String address;
        public int rssi;
        public AccessTarget target;

        public ScanLog(String address, int rssi, AccessTarget target) {
            this.address = address;
            this.rssi = rssi;
            // Time is stamped at creation and not changed by this class.
            this.time = System.currentTimeMillis();
            this.target = target;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public int getRssi() {
            return rssi;
        }

        @Override
        public long getTime() {
            return time;
        }

        /**
         * A log entry stores only an address, so it doubles as the name.
         */
        @Override
        public String getName() {
            return address;
        }

        public AccessTarget getTarget() {
            return this.target;
        }
    }

    public static class ScannedDevice implements ListUtils.ScanData {
        public byte[] data;
        public int rssi;
        public long time;
        public BluetoothDevice device;
        public AccessTarget target;

        public ScannedDevice(BluetoothDevice device, byte[] data, int rssi, AccessTarget target) {
            this.data = data;
            this.device = device;
            this.rssi = rssi;
            this.time = System.currentTimeMillis();
            this.target = target;
        }

        /**
         * Reads from the wrapped device, so device must be non-null; recordDevice rejects null
         * devices before adding an entry.
         */
        @Override
        public String getAddress() {
            return device.getAddress();
        }

        @Override
        public int getRssi() {
            return rssi;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public String getName() {
            return device.getName();
        }

        public AccessTarget getTarget() {
            return this.target;
        }

        @Override
        public String toString() {
            return device.getAddress() + "  time:" + time + "  rssi:" + rssi + "\n";
        }
    }
}
