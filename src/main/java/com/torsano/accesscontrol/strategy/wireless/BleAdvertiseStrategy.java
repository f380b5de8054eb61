/*
 * Builds and broadcasts a BLE advertisement that carries an encrypted access request for a lift.
 * attach must run first so the Bluetooth adapter comes from the host's context. start then turns
 * Bluetooth on if needed, packs the device id, area, unit and first floor with a checksum, and
 * encrypts them with a salt derived from the calendar and clock. It puts the ciphertext and two
 * seed bytes into manufacturer data whose id carries the signal threshold in its high byte. The
 * one shared callback reports success as TRIGGER and failures as overtime, and destroy stops the
 * broadcast and blocks later starts.
 */
package com.torsano.accesscontrol.strategy.wireless;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.task.ScanControl;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 广播触发机制实现
 */

@TargetApi(21)
public class BleAdvertiseStrategy implements ScanControl {
    private final String dataServiceUuid = "0000dddd-0000-1000-8000-00805f9b34fb";

    private TaskHost listener;
    private LiftConfig config;
    private long startTime;
    /**
     * start advertises for overtimeMillis - 500, so with the default 3500 the broadcast times out
     * after 3000 ms, before checkOvertime's 3500 ms window ends.
     */
    private final int advertiseTimeout = 3500;
    private int overtimeMillis = advertiseTimeout;

    private final int companyId = 0xAA;
    private final int fixedCode = 0XDD;
    private BluetoothLeAdvertiser advertiser;
    BluetoothAdapter adapter;
    BluetoothManager manager;
    private byte[] manufacturerPayload = null;
    private int manufacturerId;
    /**
     * Set only by destroy and cleared nowhere in this class, so once destroyed the instance never
     * advertises again.
     */
    private boolean stopped = false;
    private String advertiseServiceUuid;
    private AdvertiseCallback callback;

    public BleAdvertiseStrategy(LiftConfig config) {
        this.config = config;
        advertiseServiceUuid = "0000fba0-0000-1000-8000-00805f9b34fb";
    }

    /**
     * Uses the service UUID fixed in the constructor.
     */
    private void startAdvertising(int advertiseMode, int advertiseTimeout) {
        startAdvertising(advertiseMode, advertiseServiceUuid, advertiseTimeout);
    }


    //5.0新增BLE广播接口
    private void startAdvertising(int advertiseMode, String uuid, int advertiseTimeout) {

        if (stopped) return;

        // adapter is assigned in attach, so attach must be called before start.
        advertiser = adapter.getBluetoothLeAdvertiser();

       //外围设备以信标的形式向周围的终端设备通报自身的存在。外围设备以每秒几次的频率进行广播
       // 广播数据包必须包含Flags
       // 广播数据包可以选择性的包含服务的UUID列表
       // 广播数据包也可以可选的包含服务数据信息

        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid.fromString(uuid))
                .addManufacturerData(manufacturerId, manufacturerPayload)
                .setIncludeTxPowerLevel(false)
                .setIncludeDeviceName(false)
                .build();

        //通过ScanRecord.getManufacturerSpecificData()来获取自定义数据
        data.getManufacturerSpecificData();

        // The Android platform rejects timeouts above 180000 ms, and the 3000 ms passed by start
        // is well within that.
        final AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setAdvertiseMode(advertiseMode) // 影响灵敏度
                .setTimeout(advertiseTimeout)
                .build();

        if (advertiser == null) {
            notifyFailure();
        } else {

            try {
                // The cached callback is passed so that stopAdvertising can later identify this
                // same advertisement.
                advertiser.startAdvertising(settings, data, getCallback());

            } catch (Exception e) {
                e.printStackTrace();

                notifyFailure();
            }
        }
    }

    /**
     * Sums the bytes as signed values, keeps the low 8 bits and appends that byte; e.g. {0x01,
     * 0xFF} sums to 1 + (-1) = 0, so 0x00 is appended.
     */
    private byte[] addChecksum(byte[] bytes) {
        int checksum = 0;

        for (int i = 0; i < bytes.length; i++) {
            checksum += bytes[i];
        }
        return ByteUtils.concat(bytes, new byte[][]{{(byte) checksum}});
    }


    /**
     * Shared by every failure path: missing advertiser, start exception, callback failure and
     * Bluetooth not enabling.
     */
    private void notifyFailure() {
        listener.notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);
        listener.sendAction(9);
    }


    private void stopAdvertising() {
        // getCallback creates the callback if needed, so in practice the stop is skipped only when
        // no advertiser was ever obtained.
        AdvertiseCallback callback = getCallback();

        if (advertiser != null && callback != null) {
            try {
                Log.i("haha", "destroy advertisting ");
                advertiser.stopAdvertising(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void attach(TaskHost listener) {
        this.listener = listener;

        BluetoothHelper bluetooth = BluetoothHelper.getInstance(listener.getContext());

        adapter = bluetooth.getAdapter();
        manager = bluetooth.getBluetoothManager();
    }

    @Override
    public boolean checkOvertime() {
        if (startTime == 0)
            return false;

        // Returns false in every case; once the window has passed, each call sends the action and
        // notice again.
        if (System.currentTimeMillis() - startTime > overtimeMillis) {
            listener.sendAction(9);
            listener.notifyUser(AccessControlManager.Notice.OPERATE_OVERTIME);
        }

        return false;
    }

    @Override
    public void onTimeout() {
    }


    @Override
    public void destroy() {
        // 消除自己的广播

        stopAdvertising();

        stopped = true;
    }


    @Override
    public void start() {
        Log.i("haha","startAdverting");
        // enable() is asynchronous, so the loop below polls up to 30 × 100 ms (about 3 s) for the
        // adapter to come on.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        for (int i = 0; i < 30; i++) {
            SystemClock.sleep(100);
            if (adapter.isEnabled())
                break;
        }

        // 确认阶段

        if (!adapter.isEnabled()) {
            notifyFailure();
            return;
        }

        // Set only after Bluetooth is confirmed on, so checkOvertime stays silent for earlier
        // failures.
        startTime = System.currentTimeMillis();

        byte[] id = config.getDid().getBytes();
        // parseInt throws NumberFormatException if the area id is not numeric.
        byte[] areaId = ByteUtils.intToBytes(Integer.parseInt(config.getAreaId()));
        // 暂时只支持一个权限
        Integer unitId = config.getRight().keySet().iterator().next();
        // The unit is the first key of the rights map, which throws on an empty map; shortValue
        // keeps the low 16 bits, e.g. 70000 becomes 4464.
        short buildId = unitId.shortValue();
        List<Integer> floors = config.getFloors();
        // An empty floor list throws here; the cast below keeps only the low 8 bits, e.g. floor
        // 300 is sent as 44.
        int floor = floors.get(0); // 仅传第一个楼层

        byte[] data = addChecksum(ByteUtils.concat(id, areaId, ByteUtils.shortToBytes(buildId), new byte[]{(byte) floor}));

        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        byte date = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        int currentTime = (int) calendar.getTimeInMillis();
        // currentTime is the low 32 bits of the epoch millis; hourSeg takes its bits 3–6 and
        // minuteSeg bits 0–2.
        byte hourSeg = (byte) (currentTime & 0x78);
        byte minuteSeg = (byte) (currentTime & 0x07);

        byte[] code_random = new byte[2];
        // Month goes in the high nibble and hourSeg >> 3 in the low one; e.g. month 5 and hourSeg
        // 0x28 give 0x55, and minuteSeg 3 with day 12 gives 0x60 | 0x0C = 0x6C.
        code_random[0] = (byte) (month << 4 | hourSeg >> 3);
        code_random[1] = (byte) (minuteSeg << 5 | date);
        // calculate next Solt

        byte solt = (byte) (code_random[0] + code_random[1]);

        // Continuing the example, 0x55 + 0x6C = 0xC1, and 0xC1 ^ 0x6C = 0xAD is the salt.
        solt = (byte) (solt ^ code_random[1]);

        // The calls run in this order: salt set, data encrypted, then clean.
        OEUtils.initSolt(solt);

        byte[] encryptData = OEUtils.encrypto(data);

        OEUtils.clean();

        // The two seed bytes travel unencrypted after the ciphertext, so a receiver can rebuild
        // the salt.
        manufacturerPayload = ByteUtils.concat(encryptData, new byte[][]{code_random});

        manufacturerId = getFixedCode();
        List<BaseConfig.RssiConfig> lst = config.getSingleConfigList();
        // The threshold comes from the first RSSI config when one exists, otherwise from the
        // minimum power, cast to byte.
        byte minPower = (byte) config.getBluetoothMinPower();
        int bluetoothRssi;
        if (lst != null && !lst.isEmpty()) {
            BaseConfig.RssiConfig first = lst.get(0);
            bluetoothRssi = (byte) first.getBluetoothRssi();
        } else {
            bluetoothRssi = minPower;
        }

        // 信号阈值放在厂商ID的高字节
        byte rssiValue = (byte) (Math.abs(bluetoothRssi) % 128);
        // E.g. a threshold of -70 gives 70 = 0x46, so the id becomes 0xDD | 0x4600 = 0x46DD.
        manufacturerId = manufacturerId | (rssiValue << 8);

        startAdvertising(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY, (overtimeMillis - 500));
    }

    public int getFixedCode() {
        return fixedCode;
    }


    /**
     * Created lazily and cached, so start and stop use the same instance.
     */
    public AdvertiseCallback getCallback() {
        if (callback == null) {
            callback = new AdvertiseCallback() {

                        @Override
                        public void onStartFailure(int errorCode) {
                            super.onStartFailure(errorCode);
                            // Only ALREADY_STARTED gets its own log line; every error code then
                            // ends in notifyFailure.
                            switch (errorCode) {
                                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                                    listener.log("startFailed:ADVERTISE_FAILED_ALREADY_STARTED");

                                    break;
                            }
                            notifyFailure();
                        }


                        @Override
                        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                            super.onStartSuccess(settingsInEffect);

                            listener.notifyUser(AccessControlManager.Notice.TRIGGER);
                        }


                    };
        }

        return callback;
    }

}
