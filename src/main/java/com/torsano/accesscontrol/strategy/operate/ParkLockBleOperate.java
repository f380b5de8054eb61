/*
 * Controls a BLE parking lock on top of BaseBleOperate. After discovery it keeps the control and
 * notify characteristics of one service, registers a receiver for lock commands, and then either
 * writes registration data (step 0) or enables notifications (step 2). Each successful write to
 * the control characteristic is followed by a read of it, and onCharacteristicRead parses the hex
 * reply. That reply either sends the raise or lower command, built with OEUtils, or finishes with
 * a result code. Notifications carry battery and lock state, which are rebroadcast inside the app.
 * direction, solt, battery and parkLockState are shared between the GATT callbacks and the
 * receiver.
 */
package com.torsano.accesscontrol.strategy.operate;

import static com.torsano.accesscontrol.util.ByteUtils.hexToBytes;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.model.ParkLockConfig;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ParkLockBleOperate extends BaseBleOperate {
    private final static String TAG = ParkLockBleOperate.class.getSimpleName();
    private ParkLockConfig parkLockConfig;
    // 控制特征
    private BluetoothGattCharacteristic controlCharacteristic;
    // 通知特征
    private BluetoothGattCharacteristic notifyCharacteristic;
    // 车锁状态标识，默认是升起
    int parkLockState = 1;
    /**
     * Key taken from a "4003" reply and passed to buildCommand. It stays 0 until such a reply
     * arrives.
     */
    private byte solt;
    /**
     * Reported in every state broadcast until the first parsed notification replaces it.
     */
    int battery = 100;
    /**
     * Set only by the receiver. While it is neither "UP" nor "DOWN", a "4003" reply sends no
     * command and a success reply finishes nothing.
     */
    String direction = "";
    boolean connected = false;
    /**
     * Null until discovery finds both characteristics; destroy() checks it before unregistering.
     */
    ReceiveParkDeviceStateBroadCast stateReceiver;

    public ParkLockBleOperate(ParkLockConfig ccConfig) {
        super(ccConfig);
        this.parkLockConfig = ccConfig;
        // The base check needs more than 2^31-1 ms, about 24.8 days, to elapse, so its timeout
        // does not fire in practice.
        setTimeout(Integer.MAX_VALUE);
    }

    /**
     * 根据key值和原始指令构造一条完整的指令
     */
    private byte[] buildCommand(byte key, String command) {
        // OEUtils is seeded with the key right before each encrypto call, so every command uses
        // the current solt. The fixed header bytes from "7E12" go in front of the result.
        OEUtils.initSolt(key);
        byte[] enCommand = OEUtils.encrypto(hexToBytes(command));
        return ByteUtils.joinParts(hexToBytes("7E12"), new byte[][]{enCommand});
    }

    @Override
    protected void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Runs before the base callback, which then also reports 2 if finishOperate has not run
        // yet.
        if (newState==BluetoothGatt.STATE_CONNECTED){
            connected = true;
        }else if (newState==BluetoothGatt.STATE_DISCONNECTED){
            connected = false;
            // Sends action 1 through the base class, or does nothing after destroy().
            disconnectOnTimeout();
        }
        Log.i(TAG,"蓝牙设备状态："+connected);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Needs notifyCharacteristic to have been set by onServicesDiscovered.
        if (notifyCharacteristic.getUuid().toString().equals(characteristic.getUuid().toString())) {
            String backInfo = ByteUtils.toHexString(characteristic.getValue());
            // Fields are read at fixed hex positions. For "42036422...", the battery is "64",
            // which is 100, and the state is "22", which sets parkLockState to 1. Any other state
            // pair sets -1.
            if (backInfo!=null&&!backInfo.equals("")&&backInfo.contains("4203")) {
                // 车位锁当前状态，0x11：车位锁降下   0x22：车位锁升起
                String battey = backInfo.substring(4, 6);
                battery = Integer.parseInt(battey, 16);
                String hexState = backInfo.substring(6, 8);
                if (hexState.contains("22")) {
                    parkLockState = 1;
                } else if (hexState.contains("11")) {
                    parkLockState = 0;
                } else {
                    parkLockState = -1;  // 车锁当前状态异常
                }
                Log.i(TAG,"电量："+battery+"车位锁状态："+hexState);
            }
            // Sent for every notification on this characteristic, including unparsed ones, and
            // carries the last known values.
            Bundle stateBundle = new Bundle();
            stateBundle.putInt("type",0);
            stateBundle.putInt("battery",battery);
            stateBundle.putInt("parkLockState",parkLockState);
            sendStateBroadcast(stateBundle);
        }
    }

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (controlCharacteristic.getUuid().toString().equals(characteristic.getUuid().toString())) {
            byte[] writeBuffer = characteristic.getValue();
            if (writeBuffer != null && writeBuffer.length > 0) {
                String data = ByteUtils.toHexString(writeBuffer);
                // The two hex digits after the marker become solt. For "4003A5...", solt is 0xA5,
                // and that key then builds the direction command.
                if (data.startsWith("4003")) {//密钥申请，车锁升降起始
                    if (data.contains("4003")) {
                        byte[] slot = hexToBytes(data.substring(4, 6));
                        // Two hex digits give one byte, so the loop just keeps that byte.
                        for (byte b : slot) {
                            solt = b;
                        }
                        // 判断是升起还是降下车锁
                        if (direction.equals("UP")){
                            sendCommand("31033100000000000000000000000000");
                        }else if (direction.equals("DOWN")){
                            sendCommand("31033000000000000000000000000000");
                        }
                    }
                    Log.i(TAG,"执行升降动作："+direction);
                } else if (data.startsWith("4103")) { // 车锁升降指令的回复
                    // "53" is checked before "43", so a reply containing both counts as finished:
                    // 8 for UP, 9 for DOWN. "43" alone gives 10.
                    if (data.contains("53")){
                        // 车锁执行结束
                        if (direction.equals("UP")) {
                            finishOperate(8);
                        } else if (direction.equals("DOWN")) {
                            finishOperate(9);
                        }
                    }else if (data.contains("43")){
                        // 车锁执行异常
                        finishOperate(10);
                    }
                    Log.i(TAG,"设备段执行操作状态："+data);
                }
            }
        }
    }

    public void sendStateBroadcast(Bundle bundle) {
        // setPackage keeps the broadcast inside this app. type 0 carries battery and state, and
        // type 1 carries the connection flag.
        Intent intent = new Intent("com.osasy.paklock_state");
        intent.setPackage(getContext().getPackageName());
        intent.putExtras(bundle);
        getContext().sendBroadcast(intent);
    }

    public void sendCommand(String command) {
        // Does nothing before the control characteristic is found. Otherwise it encodes with the
        // current solt.
        if (controlCharacteristic != null) {
            byte[] enCommand = buildCommand(solt, command);
            controlCharacteristic.setValue(enCommand);
            getGatt().writeCharacteristic(controlCharacteristic);
        }
    }

    @Override
    protected boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
        List<BluetoothGattService> serviceList = gatt.getServices();
        if (serviceList.size() > 0) {
            for (BluetoothGattService service : serviceList) {
                // Only this service's characteristics are scanned. The connect broadcast goes out
                // when the service is found, even if a characteristic is missing afterwards.
                if (service.getUuid().toString().equals("0000fbb0-0000-1000-8000-00805f9b34fb")) {
                    Log.i(TAG,"设备连接成功");
                    connected = true;
                    Bundle connectStateBundle = new Bundle();
                    connectStateBundle.putInt("type",1);
                    connectStateBundle.putBoolean("state",connected);
                    sendStateBroadcast(connectStateBundle);
                    List<BluetoothGattCharacteristic> charaLists = service.getCharacteristics();
                    for (BluetoothGattCharacteristic character : charaLists) {
                        if (character.getUuid().toString().equals("0000fbb1-0000-1000-8000-00805f9b34fb")) {
                            // 控制特征
                            controlCharacteristic = character;
                        } else if (character.getUuid().toString().equals("0000fbb4-0000-1000-8000-00805f9b34fb")) {
                            // 通知特征
                            notifyCharacteristic = character;
                        }
                    }
                }
            }
        }
        // Both characteristics are needed. The base callback only logs this result.
        boolean isAvailable = controlCharacteristic != null && notifyCharacteristic != null;
        if (isAvailable) {
            // 注册车位锁广播，接收升降操作指令
            stateReceiver = new ReceiveParkDeviceStateBroadCast();
            IntentFilter taskFilter = new IntentFilter("com.oseay.carlock_task");
            // On API 33 and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(stateReceiver, taskFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // 低版本无 RECEIVER_NOT_EXPORTED：只收持有本应用签名级权限的发送方
                getContext().registerReceiver(stateReceiver, taskFilter,
                        getContext().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
            }
            // Other step values register the receiver but send nothing.
            if (parkLockConfig.step==0) {
                sendDeviceInfo();
            } else if (parkLockConfig.step==2) {
                //开启查询
                enableNotification();
            }
        }
        return isAvailable;
    }

    @Override
    public void destroy() {
        if (stateReceiver!=null) {
            // The receiver is removed before the base class disconnects.
            getContext().unregisterReceiver(stateReceiver);
        }
        super.destroy();
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // 获取设备响应
        if (controlCharacteristic.getUuid().toString().equals(characteristic.getUuid().toString())) {
            byte[] data = characteristic.getValue();
            if (data!=null&&data.length>0) {
                String readData = ByteUtils.toHexString(data);
            }
            // Reads back after every successful control write, so the device's reply reaches
            // onCharacteristicRead.
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * 发送配置信息
     */
    public void sendDeviceInfo() {
        if (controlCharacteristic != null) {
            // companyId and productId are encoded as fields. deviceId must be a decimal integer
            // string, or parseInt throws.
            byte[] regSendBuffer = ByteUtils.joinParts(ByteUtils.encodeField(parkLockConfig.companyId),
                    ByteUtils.encodeField(parkLockConfig.productId),
                    ByteUtils.encodeInt(Integer.parseInt(parkLockConfig.deviceId)));
            controlCharacteristic.setValue(regSendBuffer);
            BluetoothGatt mGatt = getGatt();
            if (mGatt != null) {
                mGatt.writeCharacteristic(controlCharacteristic);
            }
        }
    }

    /**
     * 开启通知能力使得可以接收设备返回数据
     */
    public void enableNotification() {
        BluetoothGatt mGatt = getGatt();
        if (mGatt != null) {
            // setCharacteristicNotification only enables local delivery. The descriptor write
            // below enables it on the device, and only if the local call succeeded.
            boolean enableNotification = mGatt.setCharacteristicNotification(notifyCharacteristic, true);
            notifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            List<BluetoothGattDescriptor> descriptorList = notifyCharacteristic.getDescriptors();
            for (BluetoothGattDescriptor descriptor : descriptorList) {
                if (enableNotification && descriptor != null && BluetoothHelper.CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                    // Notify is preferred when the characteristic supports both notify and
                    // indicate.
                    if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    }
                    mGatt.writeDescriptor(descriptor);
                }
            }
        }
    }
    /**
     *发送车锁查询指令
     */
    public void sendStatusRequest(){
        // Starts the chain: this write succeeds, the read returns "4003" with the key, the
        // direction command is written, and the "4103" reply then finishes the operation.
        getOperateCallback().onIdle();
        byte[] carlockRequestByte = hexToBytes("30034B");
        // Unlike sendCommand, there is no null check, so this needs discovery to have succeeded.
        controlCharacteristic.setValue(carlockRequestByte);
        getGatt().writeCharacteristic(controlCharacteristic);
    }

    public void sendStopCommand() {
        // direction is left unchanged, and the write is followed by a read like any other control
        // write.
        byte[] stopCommandBytes = hexToBytes("390301");
        controlCharacteristic.setValue(stopCommandBytes);
        getGatt().writeCharacteristic(controlCharacteristic);
    }


    /**
     * 接收车位锁操作指令的动态注册广播
     */

    public class ReceiveParkDeviceStateBroadCast extends BroadcastReceiver {


        @Override
        public void onReceive(Context context,Intent intent) {
            if ( "com.oseay.carlock_task".equals(intent.getAction())) {
                // 0 means DOWN, 1 means UP and 3 means stop. 2, a missing extra (-1) and any other
                // value are ignored.
                int type = intent.getIntExtra("type",-1);
                switch (type){
                    case 0:
                        direction = "DOWN";
                        sendStatusRequest();
                        break;
                    case 1:
                        direction = "UP";
                        sendStatusRequest();
                        break;
                    case 3:
                        sendStopCommand();
                        break;
                    default:
                        break;

                }
                Log.i("parklock","点击了"+type);
            }
        }
    }




}
