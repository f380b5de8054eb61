/*
 * Runs the scan step of a door task over and over. Each action sent back by the scan control may
 * broadcast results or a failure, then pauses and starts the next scan, as long as
 * AccessControlManager.enabled is true. A periodic instance adds a pause every scanInterval, while
 * a one-shot instance broadcasts nothing and skips that pause. The current control is stored on
 * the task, reused while it is a ScanControl and replaced otherwise. handleAction sleeps on its
 * calling thread, for up to 1000 ms plus a 2 s Bluetooth wait.
 */
package com.torsano.accesscontrol.task;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.util.AccessBroadcaster;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.util.List;

/**
 * Repeatedly scans for nearby devices and broadcasts the results.
 */
public class ScanDoorTask extends BaseTask {
    /**
     * Quick retries left: set to 5 by actions 1, -1 and -2 and cleared by action 0; while it is
     * above zero, each pass uses the short pause.
     */
    private int retryCount = 0;
    private BaseConfig config;

    /**
     * A one-shot task skips every result broadcast and the interval pause.
     */
    private boolean oneShot;
    private long lastScanTime;
    /**
     * Milliseconds between interval pauses; a negative value turns the pause off, and the one-shot
     * constructor leaves it at 10000.
     */
    private int scanInterval = 10000;

    public ScanDoorTask(Context context, BaseConfig config, ScanCache cache, int scanInterval) {
        super(context, config, cache);
        this.config = config;
        lastScanTime = System.currentTimeMillis();
        this.scanInterval = scanInterval;
    }

    public ScanDoorTask(Context context, BaseConfig config, ScanCache cache, boolean oneShot) {
        super(context, config, cache);
        this.config = config;
        lastScanTime = System.currentTimeMillis();
        this.oneShot = oneShot;
    }

    /**
     * Reuses the current control only if it is a ScanControl; any other control is released first,
     * and a new one from StrategyFactory is attached to this task and stored.
     */
    private ScanControl obtainScanControl(boolean resume) {
        TaskControl control = getControl();
        if (control != null && control instanceof ScanControl) {
            return (ScanControl) control;
        }
        releaseControl();
        control = StrategyFactory.createScanControl(this.config, null, this);
        control.attach(this);
        setControl(control);
        return (ScanControl) control;
    }

    /**
     * With no cached results, code -2 broadcasts a scan timeout and any other code broadcasts a
     * scan failure. With results, the list is broadcast, the task goes idle and the cache is
     * emptied so the same devices are not reported again.
     */
    private void reportScan(int actionCode) {

        if (!oneShot) {
            List<ScanCache.ScannedDevice> list = getCache().getResultsFor(this);
            int size = list == null ? 0 : list.size();
            if (size < 1) {
                if (actionCode == -2) {
                    AccessBroadcaster.broadcastScanTimeout(getContext(), false);
                } else {
                    AccessBroadcaster.broadcastScanFailed(getContext(), null, false);
                }
            } else if (size > 0) {
                AccessBroadcaster.broadcastScanResult(getContext(), list, false);
                log("scaning successful");
                onIdle();
                getCache().clearResults();
            }
        }
    }

    private void checkBluetooth() {
        if (!ensureBluetoothEnabled())
            notifyUser(AccessControlManager.Notice.NO_OPEN_DEVICE);
    }

    /**
     * Actions: 0 starts fresh, 1 and -1 report and rescan with quick retries, -2 reports and
     * starts nothing, 2 is a failure and 3 a timeout.
     */
    @Override
    public void handleAction(int action, Object payload) {
        Log.d("handleDefaultTask", "AccessControlManager.isEnabledScan = " + AccessControlManager.enabled);
        // When disabled, the control is released and dropped so no scan stays running.
        if (!AccessControlManager.enabled) {
            if (getControl() != null) {
                Log.i("haha", "endScan");
                getControl().release();
                setControl(null);
            }
            return;
        }
        boolean resume = false;
        long sleep = 0;
        switch (action) {
            case 0: {
                retryCount = 0;
                log("scaning startScan");
                break;
            }
            case 1: {
                resume = true;
                retryCount = 5;
                reportScan(1);
                break;
            }
            // Returns before any pause or restart, so no new scan is started for -2.
            case -2: {
                resume = false;
                retryCount = 5;
                reportScan(1);
                return;
            }
            case -1: {
                resume = true;
                retryCount = 5;
                reportScan(1);
                break;
            }
            case 2: {//扫描失败
                // Failure pause is 500 ms when useDevice is 2 and 200 ms otherwise; the retry
                // branch below can override it.
                sleep = config.getUseDevice() == 2 ? 500 : 200;
                log("scaning failure");
                reportScan(-1);
                break;
            }
            case 3: {//扫描超时
                reportScan(-2);
                log("scaning overtime");
                break;
            }
        }


        // Once more than scanInterval ms have passed, this pass waits 1000 ms and a new interval
        // begins; with 10000, a pass 12000 ms after lastScanTime pauses for 1000 ms.
        if (!oneShot && System.currentTimeMillis() - lastScanTime > scanInterval && scanInterval >= 0) {
            sleep = 1000;
            lastScanTime = System.currentTimeMillis();
        }

        // A quick retry overrides any pause chosen above, using 100 ms when useDevice is 1 and
        // none otherwise. For example, action 1 sets 5 and this pass leaves 4, so the next four
        // failures also skip the 200 or 500 ms pause.
        if (retryCount > 0) {
            log("scaning quickRetry");
            retryCount--;
            sleep = config.getUseDevice() == 1 ? 100 : 0;
        }

        if (sleep > 0) {
            SystemClock.sleep(sleep);
        }

        // Checked again because the manager may have been disabled during the pause.
        if (!AccessControlManager.enabled) {
            if (getControl() != null) {
                Log.i("haha", "endScan");
                getControl().release();
                setControl(null);
            }
            return;
        }

        // A disabled adapter only triggers a notice; the scan still starts.
        checkBluetooth();

        ScanControl control = obtainScanControl(resume);
        control.start();
    }

    @Override
    public void log(String msg) {
        super.log(msg);
    }

    /**
     * Drops queued work, restarts the scan as a fresh action 0 and runs again.
     */
    public void onError(Throwable te) {
        taskQueue.clear();
        handleAction(0, null);
        run();
    }

    /**
     * Starts a new interval now; a negative interval turns the interval pause off.
     */
    public void resetScanInterval(int interval) {
        lastScanTime = System.currentTimeMillis();
        this.scanInterval = interval;
    }

    /**
     * With trigger mode 4 the adapter is never switched on here. Otherwise a successful enable()
     * is followed by a 2 s wait, and a refused enable() opens the system request screen and
     * returns false. That screen is started as a new task because the context need not be an
     * activity.
     */
    public boolean ensureBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothHelper.getInstance(getContext()).getAdapter();
        boolean enabled = adapter.isEnabled();
        log("executeScan ");
        if (!enabled && getConfig().getTriggerMode() != 4) {
            if (adapter.enable()) {
                SystemClock.sleep(2000);
            } else {
                Intent btIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                btIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(btIntent);
                return false;
            }
        }
        // Returns the state after the wait, so an adapter that is still starting reports false.
        return adapter.isEnabled();
    }

}
