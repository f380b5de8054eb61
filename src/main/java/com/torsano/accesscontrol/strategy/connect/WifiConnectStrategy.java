/*
 * Joins the target's Wi-Fi network, then checks its signal before reporting success. init
 * remembers the current network unless keepConfig is set and picks a 7 s or 10 s window. connect
 * goes straight to approach when already on the target SSID. Otherwise it replaces any saved
 * configuration, adds a new one and registers a receiver that starts approach once that SSID
 * connects. approach polls the connection level as a host task and sends action 4 when the
 * threshold is met. Failures go through finishConnect, which runs once, restores the previous
 * connection and reports result 2 or 4.
 */
package com.torsano.accesscontrol.strategy.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.ConnectStrategy;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.ScanTask;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.ScanThreshold;
import com.torsano.accesscontrol.wifi.WifiHelper;

public class WifiConnectStrategy implements ConnectStrategy {

    /**
     * Guards finishConnect and is checked and set under the strategy's lock, so restoring the
     * network and reporting happen once even when onOverTime and a failed approach both finish.
     */
    private boolean finishing = false;
    private long startTime;
    /**
     * Zero until connect adds a configuration, so a checkTimeout poll before that calls
     * reconnectPending at once unless waitTime has passed.
     */
    private long lastRetryTime;
    private String ssid;
    /**
     * Time in milliseconds from init before checkTimeout reports a timeout: 7000 when the cache is
     * enabled, otherwise 10000.
     */
    private long waitTime;
    private BaseConfig config;
    private WifiHelper wifiConnector;
    private boolean keepConfig;
    private TaskHost callback;

    private WifiStateReceiver stateReceiver;

    private ScanCache session = null;
    private AccessTarget deviceInfo;

    public WifiConnectStrategy(BaseConfig config, boolean keepConfig) {
        this.config = config;
        this.keepConfig = keepConfig;
    }

    private void reportStatus(int status) {

        callback.reportResult(status);
    }

    private void finishConnect(boolean tooFar) {
        synchronized (this) {
            if (finishing) {
                return;
            }

            finishing = true;
        }

        // The previous connection is restored before any result is reported.
        wifiConnector.restoreConnection();
        // only hint the user when the cached signal level is not below -60
        boolean isNear = session.getRssi() >= -60;

        // Example: a cached level of -70 gives no hint, so tooFar true only reports result 4 and
        // the over-time notice.
        if (!tooFar) {
            if (isNear) {
                callback.notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
            }
            reportStatus(2);
        } else {
            if (isNear) {
                callback.notifyUser(AccessControlManager.Notice.BE_TOO_FAR_AWAY);
            }
            reportStatus(4);
        }

        callback.notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);
    }

    private void registerStateReceiver() {
        stateReceiver = new WifiStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // NETWORK_STATE_CHANGED_ACTION is sticky, so registering delivers the last network state
        // at once. That state may be for another SSID; the receiver does not reconnect on it.
        callback.getContext().registerReceiver(stateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        try {
            if (stateReceiver != null) {
                callback.getContext().unregisterReceiver(stateReceiver);
                // Clearing the field makes onReceive ignore broadcasts while no receiver is
                // registered.
                stateReceiver = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void connectWifi() {
        // registerStateReceiver overwrites the field, so the current receiver is unregistered
        // first; otherwise it would stay registered with nothing left to remove it. connect then
        // runs later as a host task.
        unregisterStateReceiver();

        callback.addTask(new ScanTask() {
            @Override
            public void run() {
                connect();
            }
        });
    }

    private void approach() {
        callback.addTask(new ScanTask() {
            // Each approach call builds a new task, so every run gets six reads, sleeping 500 ms
            // after a miss.
            private final int interval = 500;

            private int attempts = 6;

            @Override
            public void run() {
                int deviceNo         = deviceInfo.getDeviceNo();
                int rssi             = config.getWifiRssi(deviceNo);// approaching rssi

                ScanThreshold thresh;

                if (session.isStale()) {
                    callback.log("is in long distance " + rssi);
                    // lower the required level for a stale session
                    rssi -= 10;
                    // Example: a configured level of -65 becomes -75 for a stale session.
                    thresh = new ScanThreshold(1, rssi);
                } else {
                    callback.log("is in short distance " + rssi);
                    thresh = new ScanThreshold(1, rssi);
                }

                session.markUpdated();

                callback.log("approaching ");

                // Starts at the cached level, so an approach without any reading keeps it.
                int lastLevel = session.getRssi();

                while (attempts-- > 0) {

                    //found info. get rssi
                    WifiInfo connInfo = wifiConnector.findConnectionInfo(callback.getContext(), ssid, false);
                    if (connInfo == null) {
                        // The third pass without connection info queues a fresh connect instead of
                        // sleeping, and the loop goes on.
                        if (attempts == 3) {
                            connectWifi();
                        } else {
                            SystemClock.sleep(interval);
                        }
                    } else {//已连接，不断的尝试更新wifi信号强度
                        callback.log("approaching rssi " + connInfo.getRssi());

                        //no need to find signal strength
                        if (config.getMinWifiPower() <= -78) {
                            // Returns without updating the cached level or reaching finishConnect.
                            callback.log("approaching no need to approach ");
                            callback.sendAction(4);
                            return;
                        }

                        // The higher of the cached and current level is used; for example, cached
                        // -70 and current -62 gives -62.
                        lastLevel = session.getRssi();
                        if (lastLevel < connInfo.getRssi()) {
                            lastLevel = connInfo.getRssi();
                        }

                        // Only the sixth level slot holds a value; the long array and the other
                        // slots are all zero.
                        if (thresh.isReached(new long[] { 0, 0, 0, 0, 0, 0 }, new double[] { 0, 0, 0, 0, 0, lastLevel })) {
                            callback.log("approaching successful ");
                            //cache rssi value
                            session.setRssi(lastLevel);
                            callback.sendAction(4);
                            return;
                        } else {
                            callback.log("approaching failed");
                            SystemClock.sleep(interval);
                        }
                    }
                }

                // If no connection info was ever read, the cached level is stored unchanged.
                session.setRssi(lastLevel);
                // tooFar true reports result 4, and the hint shown is the too-far notice.
                finishConnect(true);
                callback.sendAction(5);
            }
        });

    }

    @Override
    public void init(TaskHost callback) {
        this.callback = callback;

        wifiConnector = WifiHelper.getInstance(callback.getContext());

        if (!keepConfig) {
            wifiConnector.rememberCurrentNetwork(config.getSsid());
        }

        session = callback.getCache();

        if (session.isEnabled()) {
            waitTime = 7000;
        } else {
            waitTime = 10000;
        }

        deviceInfo  = session.getTarget();
        ssid        = (String) deviceInfo.getTarget();

        callback.log("startConnect init waitTime " + waitTime);

        startTime = System.currentTimeMillis();
    }

    @Override
    public boolean checkTimeout() {
        boolean timeout = false;

        // The timeout is checked first, so after waitTime no more reconnects are requested.
        // Example: with waitTime 7000, a poll at 7100 ms returns true, while a poll at 3000 ms
        // with the last retry at 500 ms calls reconnectPending.
        if (System.currentTimeMillis() - startTime > waitTime) {
            timeout = true;
        } else if (System.currentTimeMillis() - lastRetryTime >= 2000) {
            callback.log("retryConnect");
            lastRetryTime = System.currentTimeMillis();
            wifiConnector.reconnectPending();
        }

        return timeout;
    }

    @Override
    public void stop() {
        unregisterStateReceiver();
    }

    @Override
    public void onOverTime() {
        callback.log("onOverTime ");

        finishConnect(false);
    }

    @Override
    public void connect() {
        String currentSSID = wifiConnector.getCurrentSsidUnquoted();
        if (currentSSID != null) {
            // Already on the target SSID: no configuration is touched and the signal check starts
            // at once.
            if (ssid.equals(currentSSID)) {
                callback.log("wifi already connect " + currentSSID);
                approach();
                return;
            }
        }

        WifiConfiguration foundConfig = wifiConnector.findConfigurationBySsid(config.getSsid());

        // The pre-decrement allows at most five attempts. The same saved configuration is removed
        // before each one.
        int retries = 5;
        boolean success;

        do {
            if (foundConfig != null) {
                callback.log("移除配置 " + foundConfig.toString());
                wifiConnector.removeNetwork(foundConfig.networkId);
            }

            success = wifiConnector.connect(config, ssid);
            if (!success) {
                callback.log("添加配置失败 " + ssid);
            } else {
                callback.log("添加配置成功 " + ssid);
                //register wifi state change listener
                registerStateReceiver();
                // Restarts the 2 s spacing of reconnectPending in checkTimeout from this moment.
                lastRetryTime = System.currentTimeMillis();
            }
        } while (--retries > 0 && !success);

        if (!success) {
            // All five attempts failed: result 2 and the over-time notice, then action 5.
            finishConnect(false);
            callback.sendAction(5);
        }
    }

    /**
     * Reacts only to a CONNECTED network state. The target SSID starts approach and removes the
     * receiver; any other SSID queues a fresh connect.
     */
    final class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This locks the receiver itself, not the strategy that finishConnect locks.
            synchronized (this) {
                if (stateReceiver != null) {
                    if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        if (config != null) {
                            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                            if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                                String sSid;

                                String sId = networkInfo.getExtraInfo();
                                // The network's extra info is used when present; otherwise the
                                // SSID comes from the helper's current connection.
                                if (!TextUtils.isEmpty(sId)) {
                                    sSid = WifiHelper.stripQuotes(sId);
                                } else {
                                    sSid = WifiHelper.stripQuotes(wifiConnector.getCurrentSsid());
                                }

                                if(sSid.equals(ssid)){
                                    callback.log("start wait sSid " + sSid);
                                    approach();
                                    unregisterStateReceiver();
                                }else if (!isInitialStickyBroadcast()){
                                    callback.log("retryConnect connectWifi");
                                    connectWifi();
                                }
                            }
                        }
                    } else {
                        // Wi-Fi on/off state changes only reach this log.
                        callback.log("hahaha " + intent + "  " + intent.getExtras());
                    }
                }
            }
        }
    }
}
