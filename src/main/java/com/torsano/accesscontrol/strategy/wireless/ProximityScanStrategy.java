/*
 * Waits on the shared scan cache until a scanned target is close enough and authorized. It then
 * stores the target's RSSI and target in the cache, notifies TRIGGER unless in near-door mode, and
 * sends action 1 to the host. start blocks its thread and polls every 100 ms with a count derived
 * from a configured scan time. For config types other than 4, it waits for a fresh record of an
 * already selected target, takes the first authorized record when distance is not limited, or
 * feeds recent RSSI samples to ScanThreshold. Type 4 loops until destroy, matching a park-lock MAC
 * code. Paths that do not return end in notifyOperateOvertime.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.strategy.ParkLockStrategy;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.model.ParkLockConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.BluetoothHelper;
import com.torsano.accesscontrol.wifi.ScanThreshold;

import java.util.ArrayList;
import java.util.List;

public class ProximityScanStrategy extends ScanStrategyBase<ScanCache.ScannedDevice> {
    /**
     * When true, success skips the TRIGGER notice and overtime adds
     * PLEASE_RETRY_AFTER_NEAR_THE_DOOR.
     */
    private boolean nearDoorMode;
    /**
     * Volatile so that when destroy clears it from another thread, the type-4 loop in start sees
     * the change.
     */
    volatile boolean running = true;

    public ProximityScanStrategy(BaseConfig config, boolean nearDoorMode) {
        super(config);
        this.nearDoorMode = nearDoorMode;
    }

    // Picks the newest cached record belonging to the currently selected target
    private boolean matchDeviceRecord() {
        List<ScanCache.ScannedDevice> cachedList = getSession().getResults();
        boolean matched;
        if (!cachedList.isEmpty()) {
            AccessTarget current = getSession().getTarget();
            // The selected target must wrap a BluetoothDevice; its address is compared with each
            // cached record's device address.
            BluetoothDevice device = (BluetoothDevice) current.getTarget();
            // current is read once before the loop. Replacing the session target inside the loop
            // therefore does not change what later records are compared against, and the last
            // replacement holds the newest matching record.
            long latestTime = 0L;
            matched = false;
            for (int i = 0; i < cachedList.size(); i++) {
                ScanCache.ScannedDevice cachedItem = cachedList.get(i);
                AccessTarget target = cachedItem.getTarget();
                // A record matches on device address, unit id and device number. The newest match
                // wins, and its RSSI is stored through setRssi.
                if (cachedItem != null && cachedItem.device != null
                        && !TextUtils.isEmpty(cachedItem.device.getAddress()) && target != null
                        && !TextUtils.isEmpty(target.getUnitId())
                        && cachedItem.device.getAddress().equals(device.getAddress())
                        && current.getUnitId().equals(target.getUnitId())
                        && current.getDeviceNo() == target.getDeviceNo()
                        && cachedItem.getTime() > latestTime) {
                    latestTime = cachedItem.getTime();
                    getSession().setRssi(cachedItem.getRssi());
                    getSession().setTarget(target);
                    matched = true;
                }
            }
            // A match gives the same outcome as selectRecord: TRIGGER unless in near-door mode,
            // then action 1.
            if (matched) {
                if (!nearDoorMode) {
                    getHost().notifyUser(AccessControlManager.Notice.TRIGGER);
                }
                getHost().sendAction(1);
            }
        } else {
            matched = false;
        }
        return matched;
    }

    protected int rssiThreshold(int target) {
        // The RSSI threshold is looked up per device number from the config.
        return this.config.getBluetoothRssi(target);
    }

    public ScanCache.ScannedDevice findBestRecord(AccessTarget owner, List<ScanCache.ScannedDevice> cachedList) {
        // Starts at -10000 so any real RSSI beats it. The method returns the strongest record with
        // the owner's address, keeps the earlier record on ties, and returns null when no address
        // matches.
        int maxRssi = -10000;
        ScanCache.ScannedDevice best = null;
        BluetoothDevice device = (BluetoothDevice) owner.getTarget();
        for (int i = 0; i < cachedList.size(); ++i) {
            ScanCache.ScannedDevice cachedItem = cachedList.get(i);
            if (!cachedItem.device.getAddress().equals(device.getAddress()) || cachedItem.getRssi() <= maxRssi) {
                continue;
            }
            maxRssi = cachedItem.getRssi();
            best = cachedItem;
        }
        return best;
    }

    protected void selectRecord(List<ScanCache.ScannedDevice> data, AccessTarget target) {
        // Only the first entry's RSSI is stored. Callers pass either a single chosen record or the
        // filtered list whose first entry supplied the target.
        ScanCache.ScannedDevice found = data.get(0);
        getSession().setRssi(found.getRssi());
        getSession().setTarget(target);
        if (!nearDoorMode) {
            getHost().notifyUser(AccessControlManager.Notice.TRIGGER);
        }
        getHost().sendAction(1);
    }

    @Override
    public void notifyOperateOvertime(boolean printWarning) {
        // Near-door mode adds its notice before the base class sends action 2 and
        // OPERATE_OVERTIME.
        if (nearDoorMode) {
            getHost().notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
        }
        super.notifyOperateOvertime(printWarning);
    }

    @Override
    public void destroy() {
        // Clearing running lets the type-4 loop in start exit at its next check.
        this.running = false;
        Log.i("dev", "------------->结束");
        super.destroy();
    }

    @Override
    public void start() {
        // On API 23 and below, the shake scan time is the default, the screen time applies for
        // trigger mode 4, and the click time applies for mode 1. Newer versions use a fixed 6000
        // ms.
        int timeout = config.getBleShakeScanTime();
        TaskHost host = getHost();
        if (Build.VERSION.SDK_INT <= 23) {
            if (config.getTriggerMode() == 4) {
                timeout = config.getBleScreenScanTime();
            } else if (config.getTriggerMode() == 1) {
                timeout = config.getBleClickScanTime();
            }
        } else {
            timeout = 6000;
        }
        // Poll count in 100 ms steps; for example, 6000 ms gives 60 polls. One count is shared by
        // the successive loops below, so time spent waiting for the first record shortens the
        // later phase.
        int testCount = (int) (timeout / 100L);
        // If Bluetooth is off and cannot be enabled, the host gets action 2 and NO_OPEN_DEVICE,
        // and nothing else runs.
        if (!checkBluetoothEnabled()) {
            host.sendAction(2);
            host.notifyUser(AccessControlManager.Notice.NO_OPEN_DEVICE);
        } else {
            // failed is cleared only by the distance-limited loop once it sees a record. maxRssi
            // starts at -1000 so any seen RSSI replaces it. canceled records that checkAccess
            // refused a target.
            boolean failed = true;
            int maxRssi = -1000;
            boolean canceled = false;
            AccessTarget bestTarget = null;
            BaseStrategy checker = getDistanceChecker();
            if (this.config.getType() != 4) {
                // wait for a fresh record of the already selected target
                if (getSession().getTarget() != null) {
                    while (true) {
                        if (testCount-- <= 0) {
                            notifyOperateOvertime(true);
                            return;
                        }
                        if (matchDeviceRecord()) {
                            SystemClock.sleep(300);
                            return;
                        }
                        SystemClock.sleep(100);
                    }
                }
                // Waits until the filtered cache has any record, pauses 300 ms, and goes on with
                // whatever count is left.
                while (testCount-- > 0) {
                    if (!getFilteredRecords().isEmpty()) {
                        SystemClock.sleep(300);
                        break;
                    }
                    SystemClock.sleep(100);
                }
                // Without a distance limit, the first authorized record wins regardless of its
                // RSSI.
                if (!isDistanceLimited()) {
                    host.log("no distanceLimit");
                    while (testCount-- > 0) {
                        ScanCache.ScannedDevice found = peekRecord();
                        if (found != null) {
                            bestTarget = found.getTarget();
                            if (bestTarget != null) {
                                // A refusal sets canceled, but polling goes on, so a later
                                // authorized record can still be selected.
                                if (checker.checkAccess(bestTarget.getUnitId(), bestTarget.getDeviceNo())) {
                                    List<ScanCache.ScannedDevice> resultList = new ArrayList<>();
                                    resultList.add(found);
                                    selectRecord(resultList, bestTarget);
                                    return;
                                }
                                canceled = true;
                            }
                        }
                        SystemClock.sleep(100);
                    }
                } else {
                    while (testCount-- > 0) {
                        List<ScanCache.ScannedDevice> records = getFilteredRecords();
                        if (records != null && !records.isEmpty()) {
                            ScanCache.ScannedDevice foundRecord = records.get(0);
                            // Tracks the strongest first-entry RSSI seen. After the loop it goes
                            // into the session and drives the BE_TOO_FAR_AWAY check.
                            if (foundRecord.getRssi() > maxRssi) {
                                maxRssi = foundRecord.getRssi();
                            }
                            bestTarget = foundRecord.getTarget();
                            // A record without a target still counts as seen, but it is not
                            // evaluated.
                            if (bestTarget == null) {
                                SystemClock.sleep(100);
                                failed = false;
                                continue;
                            }

                            int threshold = rssiThreshold(bestTarget.getDeviceNo());
                            host.log("threshold:" + threshold);
                            // The 2 and the per-device threshold are passed to ScanThreshold
                            // unchanged; isReached makes the decision from the time and RSSI
                            // arrays.
                            ScanThreshold scanThreshold = new ScanThreshold(2, threshold);
                            if (!records.isEmpty()) {
                                double[] rssiData = new double[records.size()];
                                long[] timeData = new long[records.size()];
                                StringBuffer sb = new StringBuffer();
                                sb.append("scanResult ");
                                // The arrays are filled in reverse list order; records [a, b, c]
                                // give rssiData [c, b, a], and timeData follows the same order.
                                for (int i = 0; i < records.size(); ++i) {
                                    ScanCache.ScannedDevice record = records.get(records.size() - 1 - i);
                                    rssiData[i] = record.getRssi();
                                    timeData[i] = record.getTime();
                                    sb.append("\n " + i +
                                            ":" + rssiData[i] + " time " + formatTime(record.getTime()));
                                }
                                boolean isOk = scanThreshold.isReached(timeData, rssiData);
                                host.log(sb.append(" \n isOk " + isOk).toString());
                                if (isOk) {
                                    // Reached but not authorized: this continue skips the 100 ms
                                    // sleep, so the next poll starts at once and still uses one
                                    // count.
                                    if (!checker.checkAccess(bestTarget.getUnitId(), bestTarget.getDeviceNo())) {
                                        canceled = true;
                                        failed = false;
                                        continue;
                                    }
                                    selectRecord(records, bestTarget);
                                    return;
                                }
                            }
                            failed = false;
                        }
                        SystemClock.sleep(100);
                    }
                }


                // canceled takes priority. Otherwise, if records were seen, the session gets the
                // strongest RSSI and the last target, BE_TOO_FAR_AWAY is sent when that RSSI is at
                // least -90, and reportResult(4) follows. notifyOperateOvertime(failed) runs after
                // all of these.
                if (canceled) {
                    host.notifyUser(AccessControlManager.Notice.LOSE_UNAUTHORIZED);
                } else if (!failed) {
                    getSession().setRssi(maxRssi);
                    getSession().setTarget(bestTarget);
                    if (maxRssi >= -90) {
                        host.notifyUser(AccessControlManager.Notice.BE_TOO_FAR_AWAY);
                    }
                    host.reportResult(4);
                }
            } else {
                // Type 4 has no poll count: it reads the unfiltered cache every 100 ms until
                // destroy clears running, and sends NO_OPEN_DEVICE on every pass while the adapter
                // is off.
                while (running) {
                    List<ScanCache.ScannedDevice> records = getAllRecords();
                    BluetoothAdapter adapter = BluetoothHelper.getInstance(getHost().getContext()).getAdapter();
                    if (!adapter.isEnabled()) {
                        host.notifyUser(AccessControlManager.Notice.NO_OPEN_DEVICE);
                    }
                    if (records != null && records.size() > 0) {
                        AccessTarget target = records.get(0).getTarget();
                        if (target != null) {
                            ParkLockStrategy parkLockStrategy = null;
                            if (getDistanceChecker() instanceof ParkLockStrategy) {
                                parkLockStrategy = (ParkLockStrategy) getDistanceChecker();
                            }
                            // With step 1 and a non-empty stored lock address, the scan ends with
                            // DO_PARKLOCK_SCAN_SUUCESS and no record is selected.
                            if (((ParkLockConfig) config).step == 1
                                    && parkLockStrategy.getDeviceAddress() != null
                                    && !parkLockStrategy.getDeviceAddress().equals("")) {
                                host.notifyUser(AccessControlManager.Notice.DO_PARKLOCK_SCAN_SUUCESS);
                                return;
                            }
                            String macCode = ((ParkLockConfig) config).macCode;
                            // Colons are removed from the device address before an exact,
                            // case-sensitive comparison with macCode.
                            String deviceMac = ((BluetoothDevice) target.getTarget()).getAddress().replace(":", "");
                            if (macCode != null && macCode.equals(deviceMac)) {
                                // Of the records with the same address as the first record, the
                                // strongest one is handed to selectRecord.
                                ScanCache.ScannedDevice record = findBestRecord(target, records);
                                List<ScanCache.ScannedDevice> resultList = new ArrayList<>();
                                resultList.add(record);
                                selectRecord(resultList, target);
                                return;
                            }
                        }
                    }
                    SystemClock.sleep(100);
                }
            }
            notifyOperateOvertime(failed);
        }

    }

    protected List<ScanCache.ScannedDevice> getFilteredRecords() {
        // Reads the host-specific results from the cache; the method appends to the list returned
        // here.
        List<ScanCache.ScannedDevice> records = getSession().getResultsFor(getHost());
        if (!records.isEmpty()) {
            long time = records.get(0).getTime();
            ScanCache.ScannedDevice selectResult = records.get(0);
            // Compares records whose time is less than 500 ms before the first entry's time,
            // including any newer ones, and keeps the one with the highest RSSI. That choice only
            // feeds the padding and the log; the list order is unchanged.
            for (int i = 1; i < records.size(); i++) {
                ScanCache.ScannedDevice na = records.get(i);
                if (time - na.getTime() < 500 && selectResult.getRssi() < na.getRssi()) {
                    selectResult = na;
                }
            }
            final BluetoothDevice device = selectResult.device;
            byte[] data = selectResult.data;
            final AccessTarget target = selectResult.getTarget();
            // Pads the list to six entries with copies of the chosen device, data and target, each
            // 500 ms older than the one before. For example, two records with the first at time
            // 10000 gain copies at 9500, 9000, 8500 and 8000; a list of six or more gets no
            // padding.
            int n = 6 - records.size();
            Log.i("haha", "selectResult " + selectResult.getName() + "  " + device.getAddress() + "  " + selectResult.getRssi());
            for (int i = 0; i < n; i++) {
                time -= 500;
                ScanCache.ScannedDevice scannedDevice = new ScanCache.ScannedDevice(device, data, 0, target);
                scannedDevice.time = time;
                records.add(scannedDevice);
            }
        }
        return records;
    }

    public boolean checkBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothHelper.getInstance(getHost().getContext()).getAdapter();
        boolean enabled = adapter.isEnabled();
        getHost().log("executeScan ");
        // Enabling is attempted only when trigger mode is not 4. If adapter.enable returns false,
        // the system enable request is launched with FLAG_ACTIVITY_NEW_TASK, which a non-activity
        // context needs, and false is returned. Otherwise the method waits 2 s and reports the
        // adapter's current state.
        if (!enabled && config.getTriggerMode() != 4) {
            if (!adapter.enable()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getHost().getContext().startActivity(intent);
                return false;
            }
            SystemClock.sleep(2000);
        }
        return adapter.isEnabled();
    }

    public boolean isDistanceLimited() {
        // For example, a minimum power of -80 with trigger mode 1 and type 2 is limited, while any
        // minimum of -99 or lower is never limited.
        return config.getBluetoothMinPower() > -99 && (config.getTriggerMode() != 1 || config.getType() != 1);
    }

    public ScanCache.ScannedDevice peekRecord() {
        // Returns the first host-specific cached record, or null when there is none.
        List<ScanCache.ScannedDevice> records = getSession().getResultsFor(getHost());
        if (!records.isEmpty()) {
            return records.get(0);
        }
        return null;
    }

    public List<ScanCache.ScannedDevice> getAllRecords() {
        return getSession().getResults();
    }
}
