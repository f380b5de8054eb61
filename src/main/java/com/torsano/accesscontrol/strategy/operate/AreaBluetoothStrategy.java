/*
 * Opens a door over Bluetooth LE in three steps: it reads a trigger characteristic, checks the
 * reply against the configured area and the caller's rights, then writes an encrypted key to a
 * data characteristic. onServicesDiscovered finds both characteristics in the fb80 service and
 * starts the read. onCharacteristicRead validates the reply through verifyAccess and writes the
 * key built by buildEncryptedKey, and onCharacteristicWrite then uploads a record. When discovery
 * does not deliver the service, retryDiscovery plants a locally built copy in the GATT object
 * before falling back to the parent's retry.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.AccessHelper;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class AreaBluetoothStrategy extends OpenDoorBleOperate {
    /**
     * Kept for the area id, device id and right used here; the same object is also handed to the
     * parent.
     */
    private AccessConfig mConfig;
    /**
     * Set either by onServicesDiscovered or by installFakeService, and must be non-null before
     * readTrigger runs.
     */
    private BluetoothGattCharacteristic mTriggerCharacteristic;
    /**
     * Target of the key write; like the trigger, it is set by discovery or by the planted service.
     */
    private BluetoothGattCharacteristic mDataCharacteristic;
    /**
     * Null until a trigger reply is parsed, then the unsigned door number, 0 to 255.
     */
    private Integer doorNum = null;

    public AreaBluetoothStrategy(AccessConfig config) {
        super(config);
        mConfig = config;
    }

    /**
     * Reply layout as read here: bytes 0-3 are the area id and byte 5 the door number. Returns
     * true only when the reply has at least 7 bytes, the area matches the configured one, the door
     * number is nonzero and the callback helper grants access. Each failure shows its own notice
     * before returning false.
     */
    private boolean verifyAccess(byte[] result) {
        TaskHost host = getOperateCallback();
        if (result.length < 7) {
            host.notifyUser(AccessControlManager.Notice.EMPTY_CONFIG);
            return false;
        }
        // The first four bytes are converted by ByteUtils.bytesToLong and narrowed to int, so the
        // byte order is whatever ByteUtils uses.
        int areaId = (int) ByteUtils.bytesToLong(Arrays.copyOfRange(result, 0, 4));

        byte codeFirst = result[4];
        byte doorNum = result[5];
        byte codeSecond = result[6];
        // Masking keeps the value unsigned: a byte of 0x85 becomes 133, not -123.
        this.doorNum = doorNum & 0xff;
        host.log("unitId " + areaId + "  deviceNo " + this.doorNum);
        // Integer.parseInt throws NumberFormatException if the configured area id is not numeric.
        int unitId = Integer.parseInt(mConfig.getAreaId());
        AccessTarget target = getCommonInfo().getTarget();
        // The target is filled before the area check, so a mismatched reply still leaves its area
        // and door number on the shared target.
        target.setDeviceNo(this.doorNum);
        target.setUnitId(String.valueOf(areaId));
        if (unitId != areaId) {
            host.notifyUser(AccessControlManager.Notice.LOSE_AREA_UNMATCHED);
            return false;
        }
        // Door number 0 is refused without asking the callback helper.
        if (this.doorNum == 0) {
            host.notifyUser(AccessControlManager.Notice.UNAUTHORIZED);
            return false;
        }
        host.log("doorNum is " + doorNum + "  right:" + mConfig.getRight());
        boolean auth = getCallbackHelper().checkAccess(String.valueOf(areaId), this.doorNum);
        if (!auth) {
            host.notifyUser(AccessControlManager.Notice.UNAUTHORIZED);
            return false;
        }
        return true;
    }

    /**
     * Sets the OEUtils seed from the reply's seventh byte, then encrypts the 4-byte area id, the
     * device id bytes and the 4-byte solt array; an 8-byte device id gives 16 bytes of plaintext.
     */
    private byte[] buildEncryptedKey(byte seed) {
        byte[] solt = new byte[4];
        OEUtils.initSolt(seed);
        byte[] content = ByteUtils.concat(
                ByteUtils.intToBytes(Integer.parseInt(mConfig.getAreaId())),
                mConfig.getDid().getBytes(), solt);
        return OEUtils.encrypto(content);
    }

    /**
     * Returns only whether the read was queued; the value arrives later in onCharacteristicRead.
     */
    private boolean readTrigger() {
        return getGatt().readCharacteristic(mTriggerCharacteristic);
    }


    /**
     * Injects a locally built service into the GATT object via reflection,
     * used when service discovery did not deliver the door service.
     */
    private boolean installFakeService() {
        // On API 24 and above nothing is planted, so retryDiscovery goes straight to the parent's
        // retry.
        if (Build.VERSION.SDK_INT > 23) {
            return false;
        }
        // The service and characteristic UUIDs match the ones onServicesDiscovered searches for,
        // and both characteristic fields are replaced by these local objects.
        BluetoothGattService fake = new BluetoothGattService(
                UUID.fromString(
                        "0000fb80-0000-1000-8000-00805f9b34fb"
                ),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mTriggerCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fb81-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0);
        mTriggerCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        mDataCharacteristic = new BluetoothGattCharacteristic(UUID.fromString("0000fb82-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                0);
        mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // Only the data characteristic gets the client configuration descriptor.
        BluetoothGattDescriptor descripter = new BluetoothGattDescriptor(
                BluetoothHelper.CLIENT_CONFIG_UUID,
                BluetoothGattCharacteristic.PERMISSION_WRITE |
                        BluetoothGattCharacteristic.PERMISSION_READ);
        mDataCharacteristic.addDescriptor(descripter);

        BluetoothGatt gatt = getGatt();
        try {
            // The private fields mDevice and mServices are reached by reflection; if either is
            // missing or inaccessible, the stack trace is printed and false is returned.
            Field f = fake.getClass().getDeclaredField("mDevice");
            f.setAccessible(true);
            f.set(fake, getDevice());
            fake.addCharacteristic(mTriggerCharacteristic);
            fake.addCharacteristic(mDataCharacteristic);
            try {
                // Replaces the whole service list of the GATT object with a list holding only the
                // planted service.
                Field f2 = gatt.getClass().getDeclaredField("mServices");
                f2.setAccessible(true);
                List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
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

    @Override
    protected void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String uuid = characteristic.getUuid().toString();
        TaskHost host = getOperateCallback();
        // Only reads of the trigger characteristic are handled; reads of any other characteristic
        // are ignored.
        if (uuid.equals("0000fb81-0000-1000-8000-00805f9b34fb")) {
            byte[] b = characteristic.getValue();
            if (b != null && b.length >= 0) {
                StringBuilder sb = new StringBuilder(b.length);
                for (byte aB : b) {
                    sb.append(String.format("%02X ", aB));
                }
                host.log("getData " + sb.toString());
                boolean res = verifyAccess(b);
                if (res) {
                    // Index 6 exists because verifyAccess returns true only for replies of 7 or
                    // more bytes.
                    byte[] content = buildEncryptedKey(b[6]);
                    // Notification on the trigger is enabled before the key is written to the data
                    // characteristic.
                    getGatt().setCharacteristicNotification(characteristic, true);
                    mDataCharacteristic.setValue(content);
                    mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    host.log("startWrite " + content);
                    getGatt().writeCharacteristic(mDataCharacteristic);
                    host.onIdle();
                } else {
                    host.log("write no avaliable");
                    // The user has already been notified inside verifyAccess; here only action 7
                    // is sent to the host.
                    host.sendAction(7);
                }
                host.onIdle();
            } else {
                host.log("read FAILED " + uuid);
                // Reached only when the read delivered no value; the open is retried and result 7
                // is reported.
                retryOpenDoor();
                reportResult(7);
            }
        }
    }

    @Override
    protected boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Fields from an earlier discovery or a planted service stay set if this list lacks the
        // fb80 service.
        List<BluetoothGattService> services = getGatt().getServices();
        for (BluetoothGattService ser : services) {
            if (ser.getUuid().toString().equals("0000fb80-0000-1000-8000-00805f9b34fb")) {
                List<BluetoothGattCharacteristic> chs = ser.getCharacteristics();
                for (BluetoothGattCharacteristic ch : chs) {
                    if (ch.getUuid().toString().equals("0000fb81-0000-1000-8000-00805f9b34fb")) {
                        mTriggerCharacteristic = ch;
                    } else if (ch.getUuid().toString().equals("0000fb82-0000-1000-8000-00805f9b34fb")) {
                        mDataCharacteristic = ch;
                    }
                }
            }
        }
        // The read starts only when both characteristics are known; false leaves the next step to
        // the parent.
        boolean result = (mTriggerCharacteristic != null
                && mDataCharacteristic != null);
        if (result) {
            getOperateCallback().onIdle();
            readTrigger();
            getOperateCallback().log("onServicesDiscovered successful " + status);
        }
        return result;
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Runs on every write completion in this connection, whatever the status value.
        uploadRecord();
        if (AccessHelper.isDoorAutoDisconnect()) {
            getBleManager().disconnect();
        }
    }

    @Override
    public void onTimeout() {
        // After the parent's timeout handling, the connection is both disconnected and closed.
        super.onTimeout();
        getBleManager().disconnect();
        getBleManager().close();
    }

    @Override
    public void retryDiscovery() {
        // Plants the service and then reads the trigger; if either step fails, the parent's
        // discovery retry runs instead.
        boolean rm = installFakeService();
        if (rm) {
            rm = readTrigger();
        }
        if (!rm) {
            super.retryDiscovery();
        }
    }
}
