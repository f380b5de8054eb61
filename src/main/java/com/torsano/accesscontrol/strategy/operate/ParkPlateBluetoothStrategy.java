/*
 * Sends a vehicle plate to a parking device over Bluetooth LE and waits for a notified
 * acknowledgement. Discovery, or the service planted by retryDiscovery, provides the fc83
 * characteristic, and notifications are enabled on it. The resulting descriptor write triggers
 * sendCommand. A notification equal to openAckBytes then leads to uploadRecord, while any other
 * value leads to retryOpenDoor. So the order is enableNotification, then onDescriptorWrite, then
 * sendCommand, then onCharacteristicChanged.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.model.ParkConfig;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.AccessHelper;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class ParkPlateBluetoothStrategy extends OpenDoorBleOperate {
    private ParkConfig mConfig;
    /**
     * Set by discovery or installFakeService; sendCommand needs it non-null.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Compared byte for byte with each notified value of the command characteristic.
     */
    private final byte[] openAckBytes=
            new byte[]{0x43,0x4f,0x50,0x45,0x4E,0x20,0x4F,0x4B};

    public ParkPlateBluetoothStrategy(ParkConfig config) {
        super(config);
        // Overrides the parent's timeout with 2500, in the unit the parent uses.
        setTimeout(2500);
        mConfig = config;
    }

    /**
     * Injects a locally built service into the GATT object via reflection,
     * used when service discovery did not deliver the park service.
     */
    private boolean installFakeService() {
        // On API 24 and above nothing is planted, and retryDiscovery falls back to the parent's
        // retry.
        if (Build.VERSION.SDK_INT > 23) {
            return false;
        }
        BluetoothGattService fake = new BluetoothGattService(
                UUID.fromString(
                        "0000fc80-0000-1000-8000-00805f9b34fb"
                ),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // A single characteristic is used both for the command write, which needs no response, and
        // for notifications.
        commandCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fc83-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0);
        commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // The client configuration descriptor is added so that enableNotification has a descriptor
        // to write on the planted characteristic.
        BluetoothGattDescriptor descripter = new BluetoothGattDescriptor(
                BluetoothHelper.CLIENT_CONFIG_UUID,
                BluetoothGattCharacteristic.PERMISSION_WRITE |
                        BluetoothGattCharacteristic.PERMISSION_READ);
        commandCharacteristic.addDescriptor(descripter);
        BluetoothGatt gatt = getGatt();
        try {
            Field f = fake.getClass().getDeclaredField("mDevice");
            f.setAccessible(true);
            f.set(fake, getDevice());
            fake.addCharacteristic(commandCharacteristic);
            try {
                // Replaces the GATT object's service list with one holding only the planted
                // service; any reflection failure prints the trace and returns false.
                Field f2 = gatt.getClass().getDeclaredField("mServices");
                f2.setAccessible(true);
                List<BluetoothGattService> services = new ArrayList<>();
                services.add(fake);
                f2.set(gatt, services);
                return true;
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The plate is encoded in GB2312 and fitted to 10 bytes by cutting or appending zeros: a plate
     * of one Chinese character and six ASCII characters is 8 bytes and gains 2 zeros. Unlike
     * ParkBluetoothStrategy, it encrypts through AccessHelper.encrypt with the current target.
     * Null is returned if the encoding is unsupported.
     */
    private byte[] buildCommandPayload() {
        byte[] data = null;
        try {
            OEUtils.initSolt((byte) 0x58);
            byte[] did = mConfig.getDid().getBytes();
            byte[] plateBytes = mConfig.getPlate().getBytes("GB2312");
            int targetLen = 10;
            if (plateBytes.length > targetLen) {
                plateBytes = Arrays.copyOf(plateBytes, targetLen);
            } else if (plateBytes.length < targetLen) {
                byte[] filler = new byte[targetLen - plateBytes.length];
                plateBytes = ByteUtils.concat(plateBytes, filler);
            }
            byte[] content = ByteUtils.concat(did, plateBytes);
            data = AccessHelper.encrypt(getCommonInfo().getTarget(), content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Arrays.equals is false for a null value, so an empty notification leads to a retry.
        if(Arrays.equals(characteristic.getValue(),openAckBytes)) {
            uploadRecord();
        }else {
            retryOpenDoor();
        }
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Every descriptor write completion sends the command, so this is where the handshake
        // moves from subscribing to writing.
        sendCommand();
    }

    @Override
    protected boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> services = getGatt().getServices();
        for (BluetoothGattService ser : services) {
            if (ser.getUuid().toString().equals("0000fc80-0000-1000-8000-00805f9b34fb")) {
                List<BluetoothGattCharacteristic> chs = ser.getCharacteristics();
                for (BluetoothGattCharacteristic ch : chs) {
                    if (ch.getUuid().toString().equals("0000fc83-0000-1000-8000-00805f9b34fb")) {
                        commandCharacteristic = ch;
                    }
                }
            }
        }
        boolean result = (commandCharacteristic != null);
        if (result) {
            // Only subscribes here; the command waits for the descriptor write callback.
            getBleManager().enableNotification(commandCharacteristic,true);
        }
        return result;
    }

    /**
     * The outcome is taken from the notification in onCharacteristicChanged, not from the write
     * callback.
     */
    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void destroy() {
        super.destroy();
        // Disconnects after the parent's cleanup.
        getBleManager().disconnect();
    }

    @Override
    public void retryDiscovery() {
        boolean rm = installFakeService();
        if (rm) {
            // After planting the service, the notification is enabled; if it is not, the parent's
            // discovery retry runs.
            rm = getBleManager().enableNotification(commandCharacteristic,true);
        }
        if (!rm) {
            super.retryDiscovery();
        }
    }

    /**
     * Returns only whether the write was queued; the result is judged later in
     * onCharacteristicChanged.
     */
    public boolean sendCommand() {
        byte[] content = buildCommandPayload();
        commandCharacteristic.setValue(content);
        commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        getOperateCallback().log("startWrite " + content);
        boolean result = getGatt().writeCharacteristic(commandCharacteristic);
        getOperateCallback().log("result " + result);
        return result;
    }


}
