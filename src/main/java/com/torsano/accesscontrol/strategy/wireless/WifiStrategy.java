/*
 * Finds an access target in the Wi-Fi scan logs held by the session ScanCache and accepts it only
 * when its signal is strong enough. start first makes sure Wi-Fi is on, then polls fetchResults
 * every 100 ms. A single 30-try budget covers both waiting for the first result and checking its
 * signal. The first log is compared with the device's threshold from the distance checker. A pass
 * stores the RSSI and target and calls onWifiResults; otherwise overtime is reported, along with
 * the last rejected target if any. The retry flag changes what the user is told.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.wifi.WifiHelper;

import java.util.List;

public class WifiStrategy extends ScanStrategyBase<ScanCache.ScanLog> {

    /**
     * When true, success does not notify TRIGGER, and overtime first prompts the user to move
     * nearer the door.
     */
    private boolean retry;

    public WifiStrategy(BaseConfig config, boolean retry) {
        super(config);
        this.retry = retry;
    }


    protected void onWifiResults(List<ScanCache.ScanLog> results) {
        // Callers pass only non-empty lists, since start calls this only after finding a result.
        ScanCache.ScanLog selected = results.get(0);

        ScanCache cache = getSession();

        getHost().sendAction(1);

        cache.setTarget(selected.target);

       if (!retry)
            getHost().notifyUser(AccessControlManager.Notice.TRIGGER);
    }

    @Override
    public void notifyOperateOvertime(boolean overtime) {

        // 重试扫描失败时提示用户靠近门后重试
        if (retry) {
            getHost().log("Wifi  In retryScan failed");
            getHost().notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
        }

        super.notifyOperateOvertime(overtime);
    }

    @Override
    public void start() {
        if (this.checkWifiEnabled()) {
            ScanCache cache = getSession();

            int rssi = 0;
            // Both loops decrement this one counter; e.g. if the first result arrives on the 5th
            // poll, the second loop has 25 tries left.
            int retries = 30;


            boolean rejectSignal = false; // 是否有信号因距离过远被拒绝


            AccessTarget target = null;

            // 等待首个扫描结果
            while (retries --> 0) {
                List<ScanCache.ScanLog> results = fetchResults();
                if (!results.isEmpty()) {
                    // After the first result appears, waits an extra 150 ms before results are
                    // judged.
                    SystemClock.sleep(150);
                    break;
                }

                SystemClock.sleep(100);
            }


            while (retries --> 0) {
                List<ScanCache.ScanLog> results = fetchResults();

                if (results.size() > 0) {
                    ScanCache.ScanLog selected = results.get(0);
                    rssi = selected.getRssi();
                    target = selected.getTarget();

                    // Thresholds above -60 are clamped to -60, e.g. -50 becomes -60, so the
                    // requirement is never stricter than -60 dBm.
                    int minRssi = getDistanceChecker().getRssi(target.getDeviceNo());

                    getHost().log("selected rssi " + rssi + "  minRssi " + minRssi);

                    // 阈值最高取 -60
                    if (minRssi > -60) minRssi = -60;

                    // 距离判断
                    if (rssi >= minRssi) {
                        // Accepted when rssi ≥ threshold, e.g. -72 against -75.
                        cache.setRssi(rssi);
                        cache.setTarget(selected.target);
                        onWifiResults(results);
                        return;
                    } else {
                        // A weak signal does not end the loop; polling continues and the last RSSI
                        // and target are kept.
                        rejectSignal = true;
                    }
                }

                SystemClock.sleep(100);
            }


            // Only when a signal was rejected are the last values stored and result 4 reported;
            // notifyOperateOvertime then receives false, and true when nothing was found.
            if (rejectSignal) {
                cache.setRssi(rssi);
                cache.setTarget(target);
                getHost().reportResult(4);
            }

            notifyOperateOvertime(!rejectSignal);

            return;

        } else {
            // Reached when Wi-Fi is off and could not be turned on, or trigger mode is 4.
            getHost().sendAction(2);
        }
    }


    /**
     * Reads the session logs on each poll.
     */
    protected List<ScanCache.ScanLog> fetchResults() {
        return getSession().getLogs();
    }


    /**
     * 检查wifi是否开启，必要时尝试打开并等待
     */
    public boolean checkWifiEnabled() {
        WifiHelper wifiHelper = WifiHelper.getInstance(getHost().getContext());
        boolean wifiEnable = false;

        if (wifiHelper.isWifiEnabled()) {
            wifiEnable = true;
            // The session flag records whether Wi-Fi was already on; it is set false when this
            // method has to switch it on.
            getSession().setEnabled(true);

            getHost().log("wifiEnable true");
        } else {
            int triggerMode = config.getTriggerMode();
            // 触发模式为 4 时不主动打开wifi
            if (triggerMode != 4) {

                getHost().log("wifiEnable false");

                // Switches Wi-Fi on, then polls up to 30 × 100 ms for it to take effect.
                wifiHelper.getWifiManager().setWifiEnabled(true);
                getSession().setEnabled(false);
                wifiEnable = false;

                try {
                    int retries = 30;
                    while (retries-- > 0) {
                        SystemClock.sleep(100);
                        if (wifiHelper.isWifiEnabled()) {
                            wifiEnable = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception ends the wait with the result reached so far.
                    Log.e("AccessControl", "WaitForWifiEnableThread Exception");
                }
            }

        }
        return wifiEnable;
    }
}
