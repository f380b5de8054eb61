/*
 * Drives a blocking WiFi scan loop for a host. attach supplies the WifiHelper and must come first.
 * start then runs the loop only if WiFi is on. Each pass triggers a scan, reads results and passes
 * non-empty lists to the subclass's onWifiResults. The loop ends when the subclass accepts
 * results, the attempt count runs out, the host's elapsed time reaches the configured WiFi total
 * time, scanning is disallowed or cancelled, or WiFi turns off. All of these exits call
 * finishScan; only destroy leaves without it.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.net.wifi.ScanResult;
import android.os.SystemClock;

import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.task.ScanControl;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.WifiHelper;

import java.util.List;

/**
 * wifi扫描超时策略 专门用于wifi扫描
 */
public abstract class WifiScanStrategy implements ScanControl {
    private WifiHelper wifiHelper;
    private boolean cancelled = false;
    private TaskHost host;
    private boolean destroyed = false;
    private int totalScanTime;
    /**
     * Milliseconds slept between attempts, and also the divisor for the attempt count when
     * totalScanTime is not negative.
     */
    private final int scanInterval;

    public WifiScanStrategy(int totalScanTime, int interval) {
        this.totalScanTime = totalScanTime;
        this.scanInterval = interval;
    }

    @Override
    public void attach(TaskHost host) {
        this.host = host;
        this.wifiHelper = WifiHelper.getInstance(this.host.getContext());
    }

    @Override
    public boolean checkOvertime() {
        return false;
    }

    public abstract boolean onWifiResults(List<ScanResult> results);

    @Override
    public void destroy() {
        this.destroyed = true;
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void start() {
        boolean wifiEnable = wifiHelper.isWifiEnabled();
        if (wifiEnable) {
            this.host.log("wifiEnable true");
            runScanLoop();
        } else {
            this.host.log("wifiEnable false");
            finishScan();
        }
    }

    private void runScanLoop() {
        // For example, 10000 ms total with a 2000 ms interval gives 5 attempts. A negative total
        // gives -1, which the loop condition treats as no limit.
        int retries = totalScanTime >= 0 ? (totalScanTime / this.scanInterval) : -1;
        this.host.log("startScan");
        while (retries >= 0 ? retries-- > 0 : true) {
            // The host's elapsed time is checked before every attempt, so this limit applies even
            // when the attempt count is unlimited.
            if (host.getElapsedTime() >= this.host.getConfig().getWifiTotalTime()) {
                break;
            }
            if (destroyed) {
                // destroyed scans end without reporting a result
                return;
            } else if (isScanAllowed() && !cancelled && wifiHelper.isWifiEnabled()) {
                this.host.log("Scan retry " + retries);
                // The scan's return value is only logged; results are read whether or not the scan
                // started.
                boolean scanProgress = wifiHelper.scan();
                this.host.log("Wifi scanProgress " + scanProgress);
                final List<ScanResult> results = wifiHelper.getScanResults();
                if (results == null || results.isEmpty()) {
                    SystemClock.sleep(scanInterval);
                    continue;
                } else if (onWifiResults(results)) {
                    break;
                } else {
                    SystemClock.sleep(scanInterval);
                    continue;
                }
            } else {
                break;
            }
        }
        finishScan();
    }

    public abstract void finishScan();

    /**
     * Hook that subclasses can override; returning false ends the loop at the next pass and calls
     * finishScan.
     */
    public boolean isScanAllowed() {
        return true;
    }

    public WifiHelper getWifiHelper() {
        return wifiHelper;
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
