/*
 * Runs a three-step exchange with a lift controller over one BLE characteristic.
 * onServicesDiscovered finds the write characteristic and enables notification on it,
 * onDescriptorWrite sends the first framed packet, and onCharacteristicChanged advances a step
 * counter as each expected reply arrives, sending the second packet after the first reply. The
 * counter starts at firstStep and only moves forward; a reply that matches nothing expected at the
 * current step is ignored. keyInfo must be set by attach before the first packet is built, and the
 * opened flag set by the final reply decides what vibrateAndReport reports.
 */
package com.torsano.accesscontrol.strategy.operate;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.talleno.OEUtils;
import com.torsano.accesscontrol.AccessControlManager;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.model.LiftConfig;
import com.torsano.accesscontrol.task.ScanCache;
import com.torsano.accesscontrol.task.TaskHost;
import com.torsano.accesscontrol.util.ByteUtils;
import com.torsano.accesscontrol.wifi.AccessHelper;

import java.util.Arrays;
import java.util.List;

@TargetApi(18)
public class BleBopenStrategy extends OpenDoorBleOperate {
	
	/**
	 * Set in attach from the session cache; supplies the key for both packets and the device
	 * number for the second.
	 */
	private AccessTarget keyInfo;
	private LiftConfig config;
	/**
	 * Found in onServicesDiscovered; notification is enabled on this same characteristic that
	 * packets are written to.
	 */
	private BluetoothGattCharacteristic writeChar;
	
	/**
	 * These final fields have literal initialisers, so they are constant variables and can serve
	 * as case labels in the switch on step.
	 */
	private final int firstStep = 2;
	private final int secondStep = 3;
	private final int thirdStep = 4;
	private int step;
	
	private final byte[] handshakeA = new byte[]{0x42, 0x44, 0x4f, 0x4b, 0x31};// BDOK1
	private final byte[] handshakeB = new byte[]{0x42, 0x44, 0x4f, 0x4b, 0x32};// BDOK2
	private final byte[] openCmd = new byte[]{0x42,0x4f,0x50,0x45,0x4E,0x20,0x4F,0x4B}; // BOPEN OK
	private final byte[] ec1Cmd = new byte[]{0x45,0x43,0x31}; 
	private final byte[] ec2Cmd = new byte[]{0x45,0x43,0x32};
	private final byte[] fadedCmd = new byte[]{0x42,0x4F,0x50,0x45,0x4E,0x20,0x46,0x41,0x49,0x4C,0x44}; // BOPEN FAILD
	/**
	 * Set only when the final reply equals openCmd; read by vibrateAndReport.
	 */
	private boolean opened = false;
	
	public BleBopenStrategy(LiftConfig config) {
		super(config);
		step = firstStep;
		this.config = config;
	}
	
	/**
	 * Appends one byte holding the low 8 bits of the sum of all bytes. Example: {0x01, 0x03, 0x0A}
	 * sums to 14, giving 0x0E; a byte such as 0x88 counts as -120, but after the cast the result
	 * equals the unsigned sum mod 256.
	 */
	private byte[] addChecksum(byte[] pkg){
	    int i,checksum = 0;
		for (i = 0; i < pkg.length; i++){
			checksum += pkg[i];
		}
		byte[] checkByte = new byte[]{(byte) checksum};
		return ByteUtils.concat(pkg,checkByte);
	}

	private void sendFirstPacket(){
		if(isDestroyed()){
			return;
		}

		// Seeds OEUtils with the target's key before encrypto; the second packet seeds it again
		// with the same key.
		OEUtils.initSolt(keyInfo.getKey());
		getOperateCallback().log("write first pkg");
		byte[] pcba = new byte[]{0x01,0x03,0x0A};
		byte[] did = config.getDid().getBytes();
		// The area id must be a decimal integer string, otherwise Integer.parseInt throws here
		// before anything is written.
		byte[] areaId = ByteUtils.intToBytes(Integer.parseInt(config.getAreaId()));
		// The checksum covers the three marker bytes, the DID and the area id; the checksummed
		// block is passed through OEUtils.encrypto and then wrapped by AccessHelper.buildFrame for
		// the target.
		byte[] crcData = addChecksum(ByteUtils.concat(pcba,did,areaId));
		byte[] cipherPkg = OEUtils.encrypto(crcData);
		byte[] writeData = AccessHelper.buildFrame(getCommonInfo().getTarget(),cipherPkg);
		writeChar.setValue(writeData);
		writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		getGatt().writeCharacteristic(writeChar);
	}

	private void sendSecondPacket(){
		if(isDestroyed()){
			return;
		}
		OEUtils.clean();
		OEUtils.initSolt(keyInfo.getKey());
		getOperateCallback().log("write second pkg");
		byte[] pcba = new byte[]{0x02,0x03};
		byte[] reserved = new byte[3];
		int deviceNo = keyInfo.getDeviceNo();
		// The cast keeps the low 16 bits, so device numbers above 32767 wrap; for example 40000
		// becomes -25536.
		byte[] deviceNoBytes = ByteUtils.shortToBytes((short) deviceNo);
		// Always 8 floor bytes. Unused slots stay 0, floors past the eighth are not sent, and each
		// floor keeps only its low byte.
		byte[] floors = new byte[8];
		// A non-null replacement list wins and is also written back into config as its floors;
		// otherwise the configured floors are used.
		List<Integer> floorList = config.getReplaceFloors();
		if (floorList == null){
			floorList = config.getFloors();//默认楼层
		}else {
			config.setFloors(floorList);
		}
		for(int i=0; i<floorList.size() && i<floors.length; i++){
			floors[i] = (byte)(int) floorList.get(i);
		}
		byte[] crcData = addChecksum(ByteUtils.concat(pcba,deviceNoBytes,floors));
		// The three zero reserved bytes go after the checksum, so they are not counted in it but
		// are still passed to encrypto.
		byte[] fullPkg = ByteUtils.concat(crcData,reserved);
		writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		byte[] cipherPkg = OEUtils.encrypto(fullPkg);
		byte[] writeData = AccessHelper.buildFrame(getCommonInfo().getTarget(),cipherPkg);
		writeChar.setValue(writeData);
		boolean result = getGatt().writeCharacteristic(writeChar);
		getOperateCallback().log("hahaha writeSecondPkg result "+result);
	}
	
	@Override
	protected void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

	}

	@Override
	protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		// 读取回复指令
		getOperateCallback().log("onCharacteristicChanged " + characteristic.getUuid().toString());
		String getUUID = characteristic.getUuid().toString();
		TaskHost callback = getOperateCallback();
		byte[] getData = characteristic.getValue();
		// A null value means no reply was read: the door open is retried and result code 7 is
		// reported.
		if (getData != null && getData.length >= 0) {
			final StringBuilder stringBuilder = new StringBuilder(getData.length);
			for (Byte byteChar : getData) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			callback.log("getData " + stringBuilder.toString() + "  step: " + step);
			// Each step accepts only its own replies. An error reply (ec1Cmd, ec2Cmd or fadedCmd)
			// goes straight to uploadRecord with opened still false, and any other value leaves
			// step unchanged.
			switch (step) {
				case firstStep:
					if(Arrays.equals(characteristic.getValue(),handshakeA)){
						// Moves to secondStep before sending, so the reply to the second packet is
						// checked against handshakeB.
						step = secondStep;
						sendSecondPacket();
					}else if (Arrays.equals(characteristic.getValue(),ec1Cmd)){
						//直接上传记录
						uploadRecord();
					}
					break;
				case secondStep:
					if(Arrays.equals(characteristic.getValue(),handshakeB)){
						// Nothing is written at this step; the thirdStep case then waits for
						// openCmd or fadedCmd.
						step = thirdStep;
					}else if (Arrays.equals(characteristic.getValue(),ec2Cmd)){
						//直接上传记录
						uploadRecord();
					}
					break;
				case thirdStep:
					if(Arrays.equals(characteristic.getValue(),openCmd)){
						opened = true;
						//直接上传记录
						uploadRecord();
					}else if (Arrays.equals(characteristic.getValue(),fadedCmd)){
						//直接上传记录
						uploadRecord();
					}
					break;
			}
		}else {
			callback.log("read FAILED "+getUUID);
			retryOpenDoor();
			reportResult(7);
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
		// The first packet is sent from this callback whatever the status, and writeChar must
		// already be set by onServicesDiscovered.
		sendFirstPacket();
	}

	@Override
	public void attach(TaskHost session) {
		super.attach(session);
		// Must run before onDescriptorWrite, since both send methods read keyInfo.
		keyInfo = session.getCache().getTarget();
	}

	@Override
	protected boolean onServicesDiscovered(BluetoothGatt gatt, int status) {
		// Scans service fb80 for characteristic fb83; if several match, the last one found is
		// kept. Returns false when none is found, without enabling notification.
		List<BluetoothGattService> serviceList = getGatt().getServices();
		for (BluetoothGattService service : serviceList) {
			if (service.getUuid().toString().equals("0000fb80-0000-1000-8000-00805f9b34fb")) {
				List<BluetoothGattCharacteristic> cccList = service.getCharacteristics();
				for (BluetoothGattCharacteristic ccc : cccList) {
					if (ccc.getUuid().toString().equals("0000fb83-0000-1000-8000-00805f9b34fb")) {
						writeChar = ccc;
					}
				}
			}
		}
		if (writeChar != null) {
			// 读数据通道
			getBleManager().enableNotification(writeChar, true);
			return true;
		} else {
			return false;
		}
	}

    @Override
    public void destroy(){
        super.destroy();

        // Disconnects only after the base teardown has run.
        getBleManager().disconnect();
    }

	@Override
	protected void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {

	}


	@Override
	protected void vibrateAndReport(){
		TaskHost callback = getOperateCallback();
		// 结果通知上层
		if (opened) {
			// On success the device in the scan cache is set from the target, action 6 is sent and
			// result code 1 reported; on failure action 6 is sent without a result report.
			AccessControlManager.notifyOpenElevatorResult(getOperateCallback(), config, true);
			ScanCache scanCache = getCommonInfo();
			// The target's inner object must be a BluetoothDevice here, otherwise the cast throws
			// ClassCastException.
			scanCache.setDevice((BluetoothDevice) scanCache.getTarget().getTarget());
			callback.sendAction(6);
			reportResult(1);
		} else {
			AccessControlManager.notifyOpenElevatorResult(getOperateCallback(), config, false);
			callback.sendAction(6);
		}
	}
}
