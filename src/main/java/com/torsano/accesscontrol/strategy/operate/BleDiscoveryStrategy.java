/*
 * Opens a door with a single encrypted BLE write. The characteristic is obtained either by normal
 * service discovery or, on API 23 and below, by injecting a prebuilt service into the gatt;
 * notification is then enabled and onDescriptorWrite sends the open packet. One notification
 * decides the outcome: the fixed acknowledgement leads to uploadRecord and any other value to
 * retryOpenDoor. newVersion, read once from AccessHelper, sets the timeout and decides whether the
 * connection is dropped in destroy or in onTimeout.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.AccessConfig;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.AccessHelper;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * operate the door
 *
 */

@TargetApi(18)
public class BleDiscoveryStrategy extends OpenDoorBleOperate{

    /**
     * Only a notification exactly equal to these bytes counts as success.
     */
    private final byte[] ackBytes = new byte[]{0x41,0x4f,0x50,0x45,0x4E,0x20,0x4F,0x4B};
	private AccessConfig config;

	private BluetoothGattCharacteristic writeChar;
	private BluetoothGattCharacteristic notifyChar;

	/**
	 * Evaluated once as the instance is created, before the constructor body reads it to choose
	 * the timeout.
	 */
	private boolean newVersion = AccessHelper.isNewVersion();

	public BleDiscoveryStrategy(AccessConfig config) {
		super(config);
		if(newVersion){
			setTimeout(2500);
		}else {
			setTimeout(4000);
		}
		this.config = config;
	}
	
	/**
	 * The payload is the device type, the DID, then 4 zero bytes, encrypted with the cipher seeded
	 * by key. The device type must be a decimal integer string.
	 */
	private byte[] encryptPayload( byte key){
		AccessTarget keyInfo = getCommonInfo().getTarget();
		// Seeding must happen before encrypto is called below.
		OEUtils.initSolt(key);
		byte[] type = ByteUtils.intToBytes(keyInfo.getDeviceType());
		byte[] reserved = new byte[4];
		byte[] DID = config.getDid().getBytes();
		byte[] cmdData = ByteUtils.concat(type,DID,reserved);
		byte[] cipherPkg = OEUtils.encrypto(cmdData);
		return AccessHelper.buildFrame(getCommonInfo().getTarget(),cipherPkg);
	}

	/**
	 * On API 23 and below, injects the known service and characteristics into the gatt via reflection.
	 */
	private boolean setupFakeGatt() {
		// Returns false above API 23 or if any reflection step fails. In the failure case
		// notifyChar and writeChar have already been replaced with the prebuilt objects.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fb80-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			notifyChar = new BluetoothGattCharacteristic(UUID.fromString("0000fb81-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
			writeChar = new BluetoothGattCharacteristic(UUID.fromString("0000fb83-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
			writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			// execute enables notification on writeChar right after this returns, and a freshly
			// built characteristic has no descriptors unless one is added here.
			BluetoothGattDescriptor bgd = new BluetoothGattDescriptor(BluetoothHelper.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
			writeChar.addDescriptor(bgd);

			BluetoothGatt bluetoothGatt = getGatt();
			try {
				// Sets the service's private device field, then replaces the gatt's private
				// service list with a list holding only this service, so no discovery round is
				// needed.
				Field mDeviceFiled = service.getClass().getDeclaredField("mDevice");
				mDeviceFiled.setAccessible(true);
				mDeviceFiled.set(service, getDevice());

				service.addCharacteristic(notifyChar);
				service.addCharacteristic(writeChar);

				Field gattServiceField = bluetoothGatt.getClass().getDeclaredField("mServices");
				gattServiceField.setAccessible(true);
				List<BluetoothGattService> services = new ArrayList<>();
				services.add(service);
				gattServiceField.set(bluetoothGatt, services);

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	@Override
	protected void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		
	}

	@Override
	protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt,characteristic);
		// Any other value, including an empty one, triggers a retry.
		if(Arrays.equals(characteristic.getValue(),ackBytes)){
			//成功
			uploadRecord();
		}else {
			retryOpenDoor();
		}
	}

	@Override
	protected void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

	}

	@Override
	protected void onDescriptorWrite(BluetoothGatt gatt,
			BluetoothGattDescriptor characteristic, int status) {
		super.onDescriptorWrite(gatt, characteristic, status);
		getOperateCallback().log("onDescriptorWrite");
		// Exceptions from building or writing the packet are printed and dropped, so a failure
		// here leads to no retry from this callback.
		try {
			writeOpenPacket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
		// Keeps the last matching fb81 and fb83 characteristics of service fb80. Always returns
		// true, even when writeChar was not found and notification was not enabled.
		getOperateCallback().log("end Found discovery");
		// 服务发现完毕
		List<BluetoothGattService> serviceList = getGatt().getServices();
		for (BluetoothGattService service : serviceList) {
			if (service.getUuid().toString().equals("0000fb80-0000-1000-8000-00805f9b34fb")) {
				List<BluetoothGattCharacteristic> cccList = service
						.getCharacteristics();

				for (BluetoothGattCharacteristic ccc : cccList) {
					if (ccc.getUuid().toString()
							.equals("0000fb81-0000-1000-8000-00805f9b34fb")) {
						notifyChar = ccc;
					} else if (ccc.getUuid().toString()
							.equals("0000fb83-0000-1000-8000-00805f9b34fb")) {
						writeChar = ccc;
					}
				}
			}
		}

		if (writeChar != null) {
			// 读数据通道
			getBleManager().enableNotification(writeChar, true);
		}
		return true;
	}

    @Override
    public void destroy(){
        super.destroy();

		// Only the newVersion path disconnects here; the other path disconnects and closes in
		// onTimeout instead.
		if(newVersion) {
			getBleManager().disconnect();
		}
    }

	@Override
	protected void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		getOperateCallback().log("ble data send success");
	}

	@Override
	public void onTimeout(){
		super.onTimeout();
		Log.i("haha" ,"openDoor onOverTime");
		if(!newVersion){
			// Disconnect and close on timeout only for the older path, matching destroy, which
			// skips them in that case.
			getBleManager().disconnect();
			getBleManager().close();
		}
	}

	@Override
	public void execute() {
		Log.i("haha" ,"executeOperation");
		// enableNotification runs only after the prebuilt service is injected. When both succeed,
		// super.execute is skipped; otherwise the base execute runs, with writeChar possibly
		// already set by a failed injection.
		if (setupFakeGatt() && getBleManager().enableNotification(writeChar, true)) {
			Log.i("haha" ,"executeOperation retrun");
			return;
		}else {
			super.execute();
		}
	}

	public boolean writeOpenPacket() {
		// The key comes from the target's key field, not from config.
		byte mKey = getCommonInfo().getTarget().key;
		byte[] data = encryptPayload(mKey);
		writeChar.setValue(data);
		writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		getOperateCallback().log("startWrite "+data);
		// Returns whether the gatt started the write; the door result still arrives later through
		// onCharacteristicChanged.
		boolean result = getGatt().writeCharacteristic(writeChar);
		getOperateCallback().log("result "+result);
		return result;
	}

}
