package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talleno.OEUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

/**
 * Stands in for a BLE door controller of the access-control system, on Robolectric's Bluetooth
 * shadows. It advertises to the phone's running LE scans, either by name only
 * ("TallenoACS" + unit + three-digit door number, old protocol) or with its advertisement frame
 * carrying its key (new protocol), and serves GATT service fb80 to a phone that connects:
 * fb81 holds unit, door number and a fresh salt for the old protocol, fb82 takes the old
 * protocol's encrypted packet, fb83 takes the new protocol's framed packet and answers
 * "AOPEN OK" by notification. It reads the packets with the cipher of libtalleno-core (the same
 * native library the app calls) and opens when its unit and device type match.
 */
public class BleDoor {
    public static final UUID SERVICE = uuid("fb80");
    public static final UUID TRIGGER = uuid("fb81");
    public static final UUID DATA = uuid("fb82");
    public static final UUID COMMAND = uuid("fb83");
    public static final UUID CLIENT_CONFIG = uuid("2902");
    private static final byte DEVICE_TYPE = 65;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final long unitId;
    private final int doorNo;
    private final Byte key;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private boolean inRange = true;
    private long lastAdvertised;
    private byte salt;
    private volatile int opened;
    private volatile byte[] lastPacket;

    /**
     * @param key null for a door of the old protocol, which advertises by name only
     */
    public BleDoor(Context context, String address, long unitId, int doorNo, Byte key) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.unitId = unitId;
        this.doorNo = doorNo;
        this.key = key;
        shadowOf(device).setName(key == null ? String.format("TallenoACS%d%03d", unitId, doorNo) : "TallenoBLE");
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The advertisement: flags, local name and, for the new protocol, the frame (type 0x21). */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        if (key != null) {
            byte[] unit = ByteBuffer.allocate(4).putInt((int) unitId).array();
            byte[] frame = {0x21, key, (byte) doorNo, 25, unit[0], unit[1], unit[2], unit[3], 90, DEVICE_TYPE};
            out.write(frame.length);
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** Out of range: no advertisements, and connections never come up. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** How many times it opened, and the last packet it read (plain). */
    public int getOpened() {
        return opened;
    }

    public byte[] getLastPacket() {
        return lastPacket;
    }

    /** Advertises every 100 ms to the LE scans the phone runs (called from the host's loop). */
    public void tick() {
        long now = System.currentTimeMillis();
        if (!inRange || now - lastAdvertised < 100) {
            return;
        }
        lastAdvertised = now;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan, result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) {
            return true;
        }
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private void onConnect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic trigger = new BluetoothGattCharacteristic(TRIGGER,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        salt = (byte) (1 + random.nextInt(250));
        byte[] unit = ByteBuffer.allocate(4).putInt((int) unitId).array();
        trigger.setValue(new byte[]{unit[0], unit[1], unit[2], unit[3], 0x01, (byte) doorNo, salt});
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        command.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(trigger);
        service.addCharacteristic(data);
        service.addCharacteristic(command);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(command);
        shadow.setGattCallback(new Link(shadow.getGattCallback()));
        if (inRange) {
            air.post(() -> shadow.notifyConnection(device.getAddress()));
        }
    }

    /** Reads what the phone writes, then passes every event on to the phone's own callback. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;
        private boolean notifying;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            phone.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (DATA.equals(characteristic.getUuid())) {
                // old protocol: unit(4) + DID + 4 bytes, encrypted with the salt of fb81
                byte[] plain = decrypt(salt, value);
                if (unitId == ByteBuffer.wrap(plain, 0, 4).getInt()) {
                    open(plain);
                }
                phone.onCharacteristicWrite(gatt, characteristic, status);
            } else if (COMMAND.equals(characteristic.getUuid())) {
                phone.onCharacteristicWrite(gatt, characteristic, status);
                // new protocol: header, device type, then type(4) + DID + 4 bytes encrypted with the key
                if (key != null && value.length > 6 && value[1] == DEVICE_TYPE) {
                    byte[] plain = decrypt(key, Arrays.copyOfRange(value, 2, value.length));
                    if (ByteBuffer.wrap(plain, 0, 4).getInt() == DEVICE_TYPE) {
                        open(plain);
                        if (notifying) {
                            characteristic.setValue("AOPEN OK".getBytes(StandardCharsets.US_ASCII));
                            phone.onCharacteristicChanged(gatt, characteristic);
                        }
                    }
                }
            } else {
                phone.onCharacteristicWrite(gatt, characteristic, status);
            }
        }
    }

    private static byte[] decrypt(byte salt, byte[] cipher) {
        OEUtils.initSolt(salt);
        return OEUtils.encrypto(cipher);
    }

    private void open(byte[] plain) {
        lastPacket = plain;
        opened++;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
