/*
 * Keeps one BLE GATT connection per process as a singleton and relays its events to two listeners:
 * a connection listener that gets only state changes, and a general listener that also gets
 * service, read, write, notification and descriptor events. connect, disconnect and close post
 * their work to a main-thread Handler, so a connect's teardown of the old link runs before the new
 * connectGatt. reconnect instead works at once and can reuse the last gatt for the same address.
 * The gatt field, the disconnecting flag and connectStartTime are shared by these paths and by the
 * single GattCallback, which broadcasts and closes on disconnection. flush polls every second
 * until the link is closed.
 */
package com.torsano.accesscontrol.wifi;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothHelper {

    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    private static BluetoothHelper instance;
    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private Context context;
    /**
     * True once a disconnect was requested or reported, and reset when a new connection starts. It
     * keeps disconnect from acting twice and makes isConnected false.
     */
    private boolean disconnecting = false;
    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which
     * enableNotification writes.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BluetoothManager manager;
    /**
     * The current connection. connect and reconnect replace it, and the posted close sets it to
     * null.
     */
    private BluetoothGatt gatt;
    private GattCallback gattCallback;
    private BluetoothDevice device;
    /**
     * The general listener occupies a single slot, so addCallback replaces any earlier one.
     */
    private Callback gattListener;
    public List<BluetoothGatt> gattList = new ArrayList<>();

    private BluetoothHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BluetoothHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothHelper(context);
        }

        return instance;
    }

    public void addCallback(Callback gattListener) {
        this.gattListener = gattListener;
    }

    /**
     * Returns false below API 18, without the BLE system feature, or with no adapter. It also
     * caches the adapter that reconnect checks.
     */
    public boolean initialize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }
        if (!this.context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        adapter = getAdapter();
        return !(adapter == null);
    }

    /**
     * One instance serves every connection, so an event may come from an older gatt than the one
     * the field holds.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt0, int status,
                                            int newState) {

            super.onConnectionStateChange(gatt0, status, newState);
            // Takes the helper's lock, the same one the clear methods take, so a listener is
            // cleared either before this dispatch or after it ends.
            synchronized (BluetoothHelper.this) {
                Log.i("jun", "----->关闭未关的连接" + status);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("haha", "callback disconnect");
                    disconnecting = true;
                    // On disconnection a broadcast with type 1 and state false goes out before the
                    // gatt is closed.
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    bundle.putBoolean("state", false);
                    Intent localIntent = new Intent("com.osasy.paklock_state");
                    localIntent.putExtras(bundle);
                    context.sendBroadcast(localIntent);
                    // A late report from an earlier connection closes that one, not the current.
                    if (gatt0 == gatt) {
                        close();
                    } else {
                        gatt0.close();
                    }
                }
                // Both listeners get every state change, including the disconnection just handled.
                if (connectionListener != null) {
                    connectionListener.onConnectionStateChange(gatt0, status, newState);
                }
                if (gattListener != null) {
                    gattListener.onConnectionStateChange(gatt0, status, newState);
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.i("haha", "onMtuChanged");
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            synchronized (BluetoothHelper.this) {
                if (gattListener != null) {
                    gattListener.onServicesDiscovered(gatt, status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            synchronized (BluetoothHelper.this) {
                if (gattListener != null) {
                    gattListener.onCharacteristicRead(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (BluetoothHelper.this) {
                if (gattListener != null) {
                    gattListener.onCharacteristicWrite(gatt, characteristic, status);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (gattListener != null) {
                gattListener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (gattListener != null) {
                gattListener.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    }

    /**
     * Invokes a method named refresh, found by reflection. If it is absent or the call throws, the
     * error is printed and false is returned.
     */
    private boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs later on the main thread and acts on whatever gatt the field holds at that time,
     * refreshing it before closing it and clearing the field.
     */
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != null) {
                    refreshGatt(gatt);
                    gatt.close();
                    gatt = null;
                }
            }
        });
    }

    /**
     * Start time of the latest connection attempt; connect refuses a new attempt within 1000 ms of
     * it.
     */
    private long connectStartTime;
    /**
     * Address of the last device reached through reconnect; connect does not update it.
     */
    private String address;

    /**
     * Unlike connect, this runs on the caller's thread at once. When the address matches the last
     * reconnect and a gatt exists, it only calls gatt.connect and does not store the passed
     * listener. Otherwise it stores the listener and opens a new gatt. It returns false when there
     * is no adapter or no address.
     */
    public boolean reconnect(BluetoothDevice device,
                                 BleGattCallback connectionListener) {
        String address = device.getAddress();
        if (adapter == null || address == null) {
            Log.w("jun",
                    "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (this.address != null && address.equals(this.address)
                && gatt != null) {
            Log.d("jun",
                    "Trying to use an existing mBluetoothGatt for connection.");
            return gatt.connect();
        }

        this.connectionListener = connectionListener;
        this.device = adapter.getRemoteDevice(address);
        if (this.device == null) {
            Log.w("jun", "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect
        // parameter to false.
        gatt = this.device.connectGatt(this.context, false, getCallback());
        Log.d("jun", "Trying to create a new connection.");
        disconnecting = false;
        this.connectStartTime = System.currentTimeMillis();
        this.address = address;

        return true;
    }

    /**
     * Posted to the main thread. The flag lets only the first request per connection reach
     * gatt.disconnect, whose STATE_DISCONNECTED report then closes the gatt in the callback.
     */
    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disconnecting && gatt != null) {
                    disconnecting = true;
                    Log.i("haha", "bluetoothAdmin endConnect");
                    gatt.disconnect();
                }
            }
        });
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothManager getBluetoothManager() {
        if (manager == null)
            manager = (BluetoothManager) this.context
                    .getSystemService(Context.BLUETOOTH_SERVICE);

        return manager;
    }

    /**
     * Cached after the first lookup; getBluetoothManager keeps its own cached manager.
     */
    public BluetoothAdapter getAdapter() {
        if (adapter == null)
            adapter = ((BluetoothManager) this.context
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        return adapter;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = this.getAdapter();

        return adapter != null ? adapter.isEnabled() : false;
    }

    /**
     * Main-looper handler on which posted close, disconnect, connect and flush work runs in the
     * order it was posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public GattCallback getCallback() {
        if (gattCallback == null) {
            gattCallback = new GattCallback();
        }

        return gattCallback;
    }

    /**
     * Receives only connection state changes. It is set by connect, and by reconnect when it opens
     * a new gatt.
     */
    private BleGattCallback connectionListener;// 连接状态回调

    public void clearConnectionListener() {
        synchronized (this) {
            connectionListener = null;
        }
    }

    public void clearGattListener() {
        synchronized (this) {
            gattListener = null;
        }
    }

    /**
     * With a gatt present, a call within 1000 ms of the last start returns false and changes
     * nothing. For example, a start at 5000 ms refuses a call at 5800 ms but accepts one at 6200
     * ms. Otherwise the old link's disconnect and close are posted first and the new connectGatt
     * after them, so the old gatt is closed before the field is replaced. True only means the
     * attempt was queued; the outcome arrives through the listener.
     */
    public boolean connect(final BluetoothDevice device,
                           BleGattCallback connectionListener) {
        if (gatt != null) {
            try {
                long now = System.currentTimeMillis();
                if (now - connectStartTime <= 1000) {
                    return false;
                } else {
                    Log.i("haha", "spentTime");
                }
                disconnect();
                close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        this.connectionListener = connectionListener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("haha", "DEVICE ADDRES " + device.getAddress());
                // Looks the device up again by address through the adapter, and keeps the given
                // object if that yields null.
                BluetoothHelper.this.device = getAdapter().getRemoteDevice(
                        device.getAddress());
                if (BluetoothHelper.this.device == null) {
                    BluetoothHelper.this.device = device;
                }
                gatt = BluetoothHelper.this.device.connectGatt(context, false,
                        getCallback());
                disconnecting = false;
                connectStartTime = System.currentTimeMillis();
            }
        });
        return true;
    }

    /**
     * Checks once a second. While no disconnect has happened, it requests one and schedules
     * another check. Once disconnecting, it closes only if the gatt is still the one captured when
     * that check was scheduled, so a connection opened in the meantime is left alone.
     */
    public void flush() {
        final BluetoothGatt current = gatt;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!disconnecting && gatt != null) {
                    Log.i("haha", "check disconnect");
                    disconnect();
                    flush();
                } else {
                    if (current == gatt) {
                        Log.i("haha", "check close gatt");
                        close();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Sets notification on the given characteristic and writes
     * {@code ENABLE_NOTIFICATION_VALUE} or {@code DISABLE_NOTIFICATION_VALUE}, as enable says, to
     * its client configuration descriptor.
     *
     * @param characteristic The characteristic to notify on.
     */
    public boolean enableNotification(BluetoothGattCharacteristic characteristic,
                             boolean enable) {
        // Needs a current gatt and a characteristic that has the 0x2902 descriptor. The return
        // value only says whether the write started; its result arrives at the general listener's
        // onDescriptorWrite.
        getGatt().setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic
                .getDescriptor(CLIENT_CONFIG_UUID);
        descriptor
                .setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return getGatt().writeDescriptor(descriptor);
    }

    /**
     * False when there is no gatt; the results arrive through the general listener's
     * onServicesDiscovered.
     */
    public boolean discoverServices() {
        if (gatt != null) {
            return gatt.discoverServices();
        }
        return false;
    }

    /**
     * Listener for connection state only, used by connect and reconnect.
     */
    public interface BleGattCallback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * Full event listener registered with addCallback. Its onConnectionStateChange is called after
     * the connection listener's.
     */
    public interface Callback {
        void onCharacteristicChanged(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic, int status);

        void onDescriptorWrite(BluetoothGatt gatt,
                               BluetoothGattDescriptor descriptor, int status);

        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onCharacteristicRead(BluetoothGatt gatt,
                                BluetoothGattCharacteristic characteristic, int status);
    }

    /**
     * True from the moment a gatt is created, before the link is up, until a disconnect is
     * requested or reported.
     */
    public boolean isConnected() {
        return gatt != null && !disconnecting;
    }

    /**
     * 连接前停止经典蓝牙设备发现
     */
    public void stopScan() {
        getAdapter().cancelDiscovery();
    }

    /**
     * Drops the general listener and the cached device; the connection listener and the gatt stay.
     */
    public void clear() {
        clearGattListener();
        clearDevice();
    }

    public void clearDevice() {
        synchronized (this) {
            device = null;
        }
    }
}
