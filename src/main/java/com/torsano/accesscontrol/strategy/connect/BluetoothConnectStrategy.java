/*
 * Opens a BLE GATT connection to the device held by the host's cache and reports the outcome
 * through TaskHost actions and results. init must run before connect, since it loads the device,
 * the shared BluetoothHelper and the start time. createConnection asks the helper to connect and
 * queues every state callback as a host task that updates the shared state field: a connection
 * sends action 4, and a first disconnect goes to retryConnect. retryConnect gives up with result 2
 * once the config's total BLE time or twice connectTimeout since init has passed; otherwise it
 * tears the link down and connects again.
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
import com.torsano.accesscontrol.task.ScanTask;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

@TargetApi(18)
public class BluetoothConnectStrategy implements ConnectStrategy {

    private AccessTarget deviceInfo;
    private BaseConfig config;
    private ScanCache session;
    private TaskHost callback;

    private boolean cancelled = false;
    private boolean timedOut = false;
    private long startTime;

    private BluetoothDevice device;
    private BluetoothHelper bleConnector;

    /**
     * Values for state. Once state is stateConnected, endConnect leaves the link alone and later
     * callbacks neither retry nor change state.
     */
    private final int stateIdle = -1;
    private final int stateConnected = 1;
    private final int stateConnecting = 2;
    private final int stateDisconnected = 3;

    boolean connected;

    private int state = stateIdle;
    /**
     * In milliseconds; checkTimeout and retryConnect both compare the time since init against
     * twice this, 8000 ms.
     */
    private final int connectTimeout = 4000;

    private int retryCount = 0;

    public BluetoothConnectStrategy(BaseConfig config) {
        this.config = config;
    }

    private void createConnection() {
        callback.log("Trying to create a new connection.");

        state = stateConnecting;
        retryCount ++;

        // Since retries-- is tested after each failed call, the helper is asked at most six times:
        // the first call plus five retries, with 200 ms pauses between them.
        int retries = 5;
        boolean success;

        do {
            success = bleConnector.connect(device, new BluetoothHelper.BleGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatts, int status, int newState) {
                    // The GATT callback only queues a task; state is read and changed when the
                    // host runs it.
                    callback.addTask(new ScanTask() {

                        @Override
                        public void run() {
                            callback.log("bluetooth connecting. "+ gatts.getDevice().getName() + "  " + newState);
                            if(state != stateConnected) {
                                callback.log("no connecting");
                            }
                            if (state != stateConnected && !cancelled && newState == BluetoothProfile.STATE_CONNECTED) {
                                state = stateConnected;
                                connected = true;
                                callback.log("bluetooth connected successful.");
                                bleConnector.stopScan();
                                callback.sendAction(4);
                            } else {
                                // A disconnect retries only while not yet connected and not
                                // already disconnected, so a repeated disconnect callback for the
                                // same attempt falls to the fault branch.
                                if (newState == BluetoothProfile.STATE_DISCONNECTED && !cancelled && state != stateConnected && state != stateDisconnected) {
                                    callback.log("bluetooth disconnect");
                                    state = stateDisconnected;
                                    connected = false;
                                    SystemClock.sleep(200);
                                    retryConnect();
                                } else {
                                    connected = false;
                                    // a failed attempt that is not still connecting returns to idle
                                    if (state == stateConnecting && newState != BluetoothProfile.STATE_CONNECTING) {
                                        state = stateIdle;
                                    }
                                    callback.log("other connection fault");
                                }
                            }
                        }
                    });
                }
            });

            if(!success){
                SystemClock.sleep(200);
            }

        } while (retries-- > 0 && !success);

        if (!success) {
            state = stateIdle;

            callback.log("create connection failed");

            onOverTime();
            callback.sendAction(5);
        }
    }

    private void executeReconnect() {
        callback.log("executeReconnect");

        retryCount ++;

        state = stateConnecting;

        connect();
    }

    private void retryConnect() {
        callback.log("connect retry");

        // The config's total BLE time is checked before the 8000 ms window. Example: with init at
        // 0, a retry at 9000 ms that is still within the total time sends action 0 and result 2
        // without reconnecting.
        if (callback.getElapsedTime() >= config.getBleTotalTime()) {
            callback.sendAction(5);
            onOverTime();
            callback.reportResult(2);
        } else if (System.currentTimeMillis() - startTime >= connectTimeout * 2) {
            callback.sendAction(0);
            callback.reportResult(2);
        } else {
            // The old link is disconnected and closed before connect is called again.
            endConnect();
            executeReconnect();
        }
    }

    private void endConnect() {
        if (state != stateConnected) {
            Log.i("haha", "connect strategy endConnect");
            state = stateDisconnected;
            bleConnector.disconnect();
            bleConnector.close();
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

        // timedOut lets this fire at most once per strategy; the retry then follows the same
        // give-up rules as a disconnect.
        if (state != stateConnected && !timedOut && System.currentTimeMillis() - startTime > connectTimeout * 2) {
            timedOut = true;

            endConnect();
            retryConnect();
        }

        return false;
    }

    @Override
    public void stop() {
        endConnect();

        // With cancelled set, queued callbacks ignore both connected and disconnected events.
        cancelled = true;

        bleConnector.stopScan();
    }

    @Override
    public void onOverTime() {
        endConnect();

        callback.notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
        callback.notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);

        callback.log("connect over time");
    }

    @Override
    public void connect() {
        // connected is cleared before every attempt, including reconnects from executeReconnect.
        connected = false;

        createConnection();
    }

}
