/*
 * Reconnects to the cached BLE device through BluetoothHelper.reconnect, retrying on each
 * disconnect until retryCount passes five. init must run before connect to load the device, the
 * shared helper and the start time. Connection events are handled directly in the GATT callback. A
 * connect sends action 4. A disconnect while not cancelled either sleeps 200 ms and reconnects
 * through retry, executeReconnect and connect, or, once the limit is passed, sleeps 1 s and sends
 * action 1. checkTimeout shuts everything down once, 30 s after init, independently of the retry
 * chain.
 */
package com.torsano.accesscontrol.strategy.connect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.ConnectStrategy;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

@TargetApi(18)
public class BluetoothReconnectStrategy implements ConnectStrategy {

    private AccessTarget deviceInfo;
    private BaseConfig config;
    private ScanCache session;
    private TaskHost callback;

    private boolean cancelled = false;
    private boolean stopped = false;
    private long startTime;

    private BluetoothDevice device;
    private BluetoothHelper bleConnector;

    /**
     * state is read only by endConnect, which skips the disconnect while connected.
     */
    private final int stateIdle = -1;
    private final int stateConnected = 1;
    private final int stateConnecting = 2;
    private final int stateDisconnected = 3;

    private int state = stateIdle;
    private final int connectTimeout = 4000;

    private int retryCount = 0;

    public BluetoothReconnectStrategy(BaseConfig config) {
        this.config = config;
    }

    private void createConnection() {
        Log.i("jun","------------------>重连次数"+retryCount);

        bleConnector.reconnect(device, new BluetoothHelper.BleGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatts, int status, int newState) {
                Log.i("jun","------------------>status"+status);
                // A connect is accepted whatever the current state, so every connected callback
                // sends action 4 again.
                if (!cancelled && newState == BluetoothProfile.STATE_CONNECTED) {
                    state = stateConnected;
                    callback.log("bluetooth connected successful.");
                    bleConnector.stopScan();
                    callback.sendAction(4);
                } else {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED && !cancelled ) {
                        Log.i("jun","bluetooth disconnect");
                        state = stateDisconnected;
                        // give up retrying after more than five reconnects
                        if(retryCount > 5) {
                            // retryCount grows only in retry, so after the first connect and six
                            // retries, the seventh disconnect lands here.
                            SystemClock.sleep(1000);
                            callback.sendAction(1);
                        }else  {
                            SystemClock.sleep(200);
                            retry();
                        }
                    } else {
                        callback.log("other connection fault");
                    }
                }
            }
        });
    }

    /**
     * connect simply calls createConnection, so each retry issues a fresh reconnect for the same
     * device with the same callback logic.
     */
    private void executeReconnect() {

        state = stateConnecting;

        connect();
    }

    private void retry() {

        retryCount ++;

        executeReconnect();
    }

    private void endConnect() {
        if (state != stateConnected) {
            state = stateDisconnected;
            // Only disconnects; in this class the helper is closed only by the 30 s shutdown in
            // checkTimeout.
            bleConnector.disconnect();
        }
    }

    @Override
    public void init(TaskHost callback) {
        session = callback.getCache();
        deviceInfo = session.getTarget();
        this.device = (BluetoothDevice) deviceInfo.getTarget();

        this.callback = callback;

        bleConnector = BluetoothHelper.getInstance(callback.getContext());

        startTime = System.currentTimeMillis();
    }

    @Override
    public boolean checkTimeout() {

        // Fires once, 30 s after init: disconnect, close and action 0 (about 2 s of sleeps).
        if (!stopped && System.currentTimeMillis() - startTime > 30000L && bleConnector != null) {
            // stopped is set first so the shutdown and its sleeps run once even if polling
            // continues.
            stopped = true;
            bleConnector.disconnect();
            SystemClock.sleep(500);
            bleConnector.close();
            SystemClock.sleep(1500);
            callback.sendAction(0);
        }

        return false;
    }

    @Override
    public void stop() {
        // Set before endConnect, so the disconnect it causes starts no reconnect.
        cancelled = true;
        endConnect();
        bleConnector.stopScan();
    }

    @Override
    public void onOverTime() {
        // Shows the same two notices as the connect strategy but sends no action or result.
        endConnect();

        callback.notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
        callback.notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);

        callback.log("connect over time");
    }

    @Override
    public void connect() {
        createConnection();
    }

}
