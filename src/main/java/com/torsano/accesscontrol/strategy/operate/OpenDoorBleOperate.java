/*
 * Door-opening version of the same BLE pattern. attach() binds to the shared BluetoothHelper,
 * execute() requests service discovery, and an internal callback routes GATT events to abstract
 * hooks. Failed discovery, an early disconnect, exhausted write retries and the timeout all call
 * retryOpenDoor and report a code. That method sends action 0, or action 7 plus a user notice once
 * the configured total BLE time is used up. Subclasses report success through uploadRecord, which
 * sets uploaded so a later disconnect is no longer treated as a failure.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.strategy.BaseStrategy;
import com.torsano.accesscontrol.model.BaseConfig;
import com.torsano.accesscontrol.task.OperateControl;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.wifi.BluetoothHelper;

/**
 * BLE开门任务实现
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class OpenDoorBleOperate implements OperateControl {
	private TaskHost callback;

	public OpenDoorBleOperate(BaseConfig config) {
		this.config = config;
	}

	protected void reportResult(int msg) {
		callback.reportResult(msg);
	}

	private BluetoothGatt gatt;

	/**
	 * retrying is never reset, so retryOpenDoor acts at most once per instance. timedOut makes
	 * checkTimeout fire once. uploaded stops disconnect reporting, and destroyed is exposed
	 * through isDestroyed.
	 */
	private boolean retrying = false, timedOut = false, uploaded = false, destroyed = false,
			disconnected = false;
	private int timeoutMillis = 5000;
	private long startTime;
	private BluetoothHelper bleManager;

	/**
	 * 连接状态变化
	 */
	protected abstract void onConnectionStateChange(BluetoothGatt gatt, int status,
													int newState);


	/**
	 * 接收到数据
	 */
	protected void onCharacteristicChanged(BluetoothGatt gatt,
										   BluetoothGattCharacteristic characteristic) {

	}

	/**
	 * 读取特征成功后的处理
	 */
	protected abstract void onCharacteristicRead(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic, int status);

	/**
	 * 描述符写入
	 */
	protected void onDescriptorWrite(BluetoothGatt gatt,
									 BluetoothGattDescriptor descriptor, int status) {

	}

	private BluetoothDevice device;
	private BluetoothHelper.Callback gattCallback = new BluetoothHelper.Callback() {
		// Failed reads and writes share one budget of five resends. After that, a failed write
		// calls retryOpenDoor and then reports 3.
		private void retryWrite(BluetoothGattCharacteristic characteristic) {
			callback.log("retryWriteInfo");
			if (retryCount-- > 0) {
				gatt.writeCharacteristic(characteristic);
			} else {
				retryOpenDoor();
				reportResult(3);
			}
		}

		// A read that runs out of retries sends action 7 directly rather than going through
		// retryOpenDoor, so the elapsed-time check is skipped.
		private void retryRead(BluetoothGattCharacteristic characteristic) {
			if (retryCount-- > 0) {
				callback.log("read retry " + characteristic.getUuid().toString());
				gatt.readCharacteristic(characteristic);
			} else {
				callback.sendAction(7);
				callback.log("read FAILED " + characteristic.getUuid().toString());
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			boolean isSeviceSuccess = OpenDoorBleOperate.this.onServicesDiscovered(gatt, status);//  处理发现服务的动作
			callback.log("onServicesDiscovered hasReadSuccessful " + isSeviceSuccess);
			// A false result from the subclass counts as failed discovery: retry first, then
			// report 5.
			if(!isSeviceSuccess){
				retryOpenDoor();
				callback.log("onServicesDiscovered failed " + status);
				reportResult(5);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			OpenDoorBleOperate.this.onConnectionStateChange(gatt, status, newState);
			//状态连接故障，上传状态
			if ((newState == BluetoothGatt.STATE_DISCONNECTED)
					&& !uploaded) {
				callback.log("state disconnected");
				disconnected = true;
				retryOpenDoor();
				reportResult(2);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			OpenDoorBleOperate.this.onCharacteristicChanged(gatt, characteristic);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
					  int status) {
			callback.log("onCharacteristicWrite: " + status);
			// Only successful writes reach the subclass; their bytes are logged in the form "0A FF
			// ".
			if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] writeBuffer = characteristic.getValue();
				if (writeBuffer != null && writeBuffer.length > 0) {
					int len = writeBuffer.length;
					StringBuilder builder = new StringBuilder(len);
					for (byte aWriteBuffer : writeBuffer) {
						builder.append(String.format("%02X ", aWriteBuffer));
					}
					callback.log("writeData " + builder.toString());
				}
				OpenDoorBleOperate.this.onCharacteristicWrite(gatt, characteristic, status);
			} else {
				retryWrite(characteristic);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
					  int status) {
			OpenDoorBleOperate.this.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
					  int status) {
			String uuid = characteristic.getUuid().toString();
			callback.log("onCharacteristicRead: " + uuid + "  " + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				OpenDoorBleOperate.this.onCharacteristicRead(gatt, characteristic, status);
			} else {
				retryRead(characteristic);
			}
		}
	};
	private BaseConfig config;

	@Override
	public void attach(TaskHost callback) {
		this.callback = callback;
		bleManager = BluetoothHelper.getInstance(callback.getContext());
		startTime = System.currentTimeMillis();
		gatt = bleManager.getGatt();
		device = (BluetoothDevice) callback.getCache().getTarget().getTarget();
		bleManager.addCallback(gattCallback);
	}

	@Override
	public boolean checkTimeout() {
		// Fires once, when more than timeoutMillis (default 5000) have passed since attach(). It
		// closes the helper without a separate disconnect, reports 5, then calls retryOpenDoor.
		// The return value is false on every path.
		if (!timedOut && startTime != 0 && (System.currentTimeMillis() - startTime > timeoutMillis)) {
			timedOut = true;
			callback.log("bluet open door overTime");
			bleManager.close();
			reportResult(5);
			retryOpenDoor();
		}
		return false;
	}

	/**
	 * 处理发现支持的服务
	 */
	protected abstract boolean onServicesDiscovered(BluetoothGatt gatt, int status);

	@Override
	public void destroy() {
		callback.log("openDoorBleOperate destroyed");
		destroyed = true;
		// Unlike the base class, this closes the helper after disconnecting instead of clearing
		// it.
		bleManager.disconnect();
		bleManager.close();
	}

	public void setTimeout(int timeout) {
		timeoutMillis = timeout;
	}

	/**
	 * 写入特征成功后的处理
	 */
	protected abstract void onCharacteristicWrite(BluetoothGatt gatt,
												 BluetoothGattCharacteristic characteristic, int status);

	@Override
	public void onTimeout() {
		callback.log("operate overTime");
		callback.notifyUser(AccessControlManager.Notice.PLEASE_RETRY_AFTER_NEAR_THE_DOOR);
	}

	private int retryCount = 5;

	/**
	 * 连接后开始发现服务，服务发现的结果由 onServicesDiscovered 处理
	 */
	@Override
	public void execute() {
		if (!bleManager.discoverServices()) {
			retryDiscovery();
		}
	}

	@Override
	public void retryDiscovery() {
		// Unlike the base class, there is no delay here. A lost link goes straight to
		// retryOpenDoor, and a live link only logs.
		if (!isConnected()) {
			callback.log("discover retry");
			retryOpenDoor();
		} else {
			callback.log("Operate start discover ");
		}
	}

	protected void uploadRecord() {
		// Set before reporting, so a disconnect caused by the flush below is not reported as 2.
		uploaded = true;
		callback.log("uploadRecord");
		vibrateAndReport();
		bleManager.flush();

	}

	protected void vibrateAndReport() {
		// Sends action 6 and the vibrate notice, then reports 1.
		callback.sendAction(6);
		callback.notifyUser(AccessControlManager.Notice.VIBRATE);
		reportResult(1);
	}

	public boolean isConnected() {
		return bleManager.isConnected();
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void retryOpenDoor() {
		if (!retrying) {
			retrying = true;
			callback.log("open door retry");
			// The comparison is >=, so equal values count as used up. With getBleTotalTime 10000,
			// an elapsed 12000 sends action 7 and runs onTimeout, while an elapsed 4000 sends
			// action 0.
			if (callback.getElapsedTime() >= config.getBleTotalTime()) {
				callback.sendAction(7);
				onTimeout();
			} else {
				callback.sendAction(0);
			}
		}
	}

	protected TaskHost getOperateCallback() {
		return callback;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public BluetoothHelper getBleManager() {
		return bleManager;
	}

	public BaseStrategy getCallbackHelper() {
		return callback.getNotifier();
	}

	/**
	 * 获取缓存的信息
	 */
	public ScanCache getCommonInfo() {
		return callback.getCache();
	}

	public BluetoothDevice getDevice() {
		return device;
	}

}
