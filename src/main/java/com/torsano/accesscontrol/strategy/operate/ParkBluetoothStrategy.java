/*
 * Sends a vehicle plate to a parking gate over Bluetooth LE in one write. As soon as discovery
 * finds characteristic fb91 in service fb90, it writes the encrypted device id and plate.
 * onCharacteristicWrite then uploads a record and disconnects if park auto-disconnect is on. No
 * read or notification takes part.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.model.ParkConfig;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.AccessHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

@TargetApi(18)
public class ParkBluetoothStrategy extends OpenDoorBleOperate {
    private ParkConfig mConfig;
    /**
     * Set only by onServicesDiscovered and kept across calls.
     */
    private BluetoothGattCharacteristic plateCharacteristic;

    public ParkBluetoothStrategy(ParkConfig config) {
        super(config);
        mConfig = config;
    }

    /**
     * The plate is encoded in GB2312, where a Chinese character takes two bytes, and then cut or
     * zero-padded to exactly 8 bytes. A 6-byte plate gains 2 zeros, while a 10-byte plate loses
     * its last 2. The fixed seed 0x58 is set before encrypto. If the encoding is unsupported, null
     * is returned.
     */
    private byte[] buildPlatePayload() {
        byte[] data = null;
        try {
            OEUtils.initSolt((byte) 0x58);
            byte[] did = mConfig.getDid().getBytes();
            byte[] plate = mConfig.getPlate().getBytes("GB2312");
            if (plate.length != 8) {
                plate = Arrays.copyOf(plate, 8);
            }
            byte[] content = ByteUtils.concat(did, plate);
            data = OEUtils.encrypto(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    protected boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> services = getGatt().getServices();
        for (BluetoothGattService ser : services) {
            if (ser.getUuid().toString().equals("0000fb90-0000-1000-8000-00805f9b34fb")) {
                List<BluetoothGattCharacteristic> chs = ser.getCharacteristics();
                for (BluetoothGattCharacteristic ch : chs) {
                    if (ch.getUuid().toString().equals("0000fb91-0000-1000-8000-00805f9b34fb")) {
                        plateCharacteristic = ch;
                    }
                }
            }
        }
        // A characteristic found in an earlier discovery still counts here.
        boolean result = (plateCharacteristic != null);
        if (result) {
            getOperateCallback().onIdle();
            getOperateCallback().log("onServicesDiscovered successful " + status);
            // The write starts inside discovery itself; onCharacteristicWrite handles its
            // completion.
            byte[] content = buildPlatePayload();
            plateCharacteristic.setValue(content);
            plateCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            getOperateCallback().log("startWrite " + content);
            getGatt().writeCharacteristic(plateCharacteristic);
        }
        return result;
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Runs for every write completion, whatever the status value.
        uploadRecord();
        if (AccessHelper.isParkAutoDisconnect()) {
            getBleManager().disconnect();
        }
    }


}
