/*
 * Turns each batch of Wi-Fi scan results into logged access targets. Networks are grouped by SSID,
 * and each new SSID is authenticated and access-checked through the distance checker. For each
 * accepted SSID, the strongest result is logged into the session cache together with its target. A
 * batch with any accepted SSID sets the scanned flag, which finishScan reads to send action 1, or
 * otherwise action 2 plus an overtime notice.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessDriver;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.wifi.WifiHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiAutoScanStrategy extends WifiScanStrategy {


    private BaseConfig config;

    public WifiAutoScanStrategy(BaseConfig config) {
        super(2500, 500);
        this.config = config;
    }


    /**
     * Set by any batch that accepts at least one SSID; read by finishScan.
     */
    private boolean scanned = false;

    @Override
    public boolean onWifiResults(List<ScanResult> results) {
        getWifiHelper();

        // 按小区保留信号最强的wifi，并筛选有权限的门禁
        Map<String, Object[]> wifis = new HashMap<>();

        // 跳过未知、空名称和IBSS(点对点)网络
        for (ScanResult res : results) {
            if ("<unknown ssid>".equals(res.SSID) || TextUtils.isEmpty(res.SSID))
                continue;

            if (res.capabilities.contains("[IBSS]"))
                continue;

            String key = WifiHelper.stripQuotes(res.SSID);

            if (wifis.containsKey(key)) {
                Object[] pair = wifis.get(key);
                ScanResult old = (ScanResult) pair[0];
                // Only a strictly stronger result replaces the stored one; level is in dBm, so -50
                // replaces -70 and an equal level keeps the first result.
                if (old.level < res.level) {
                    pair[0] = res;
                    wifis.put(key, pair);
                }

                continue; // 同一小区内

            }

            AccessDriver distanceChecker = getDistanceChecker();

            // Reached only for SSIDs not yet in the map, so an SSID rejected on its first result
            // is checked again on later results.
            AccessTarget target = distanceChecker.authenticate(new Object[]{key});

            // Only targets that pass checkAccess are kept, stored as the pair {ScanResult,
            // AccessTarget} that the logging loop reads back by index.
            if (target != null && distanceChecker.checkAccess(target.getUnitId(), target.getDeviceNo())) {
                wifis.put(key, new Object[] {res, target});
            }
        }

        boolean found = false;
        if (!wifis.isEmpty()) {

            for (Map.Entry<String, Object[]> entry : wifis.entrySet()) {
                Object[] pair = entry.getValue();
                ScanResult res = (ScanResult) pair[0];

                ScanCache cache = this.getSession();

                cache.addLog(entry.getKey(), res.level, (AccessTarget) pair[1]);
            }
            found = true;

            scanned = true;
        }
        return found;
    }


    @Override
    public void start() {
        // With the manager disabled no scan runs, and action 1 is sent to the host straight away.
        if (!AccessControlManager.enabled) {
            getHost().sendAction(1);
        } else {
            super.start();
        }
    }


    @Override
    public void finishScan() {
        if (scanned) {
            getHost().sendAction(1);
        } else {
            getHost().log("Scan failed");
            getHost().sendAction(2);
            getHost().notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);
        }
    }
}
