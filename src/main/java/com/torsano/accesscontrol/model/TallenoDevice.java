/*
 * Describes one scanned Bluetooth access device: the platform device, the raw advertisement bytes,
 * signal strength and record time, plus a TallenoExtraData holding the door number, unit id and
 * key data, and a set of display strings. An instance is built either from a cached scan entry or
 * from a live scan result with its AccessTarget. It can be written to an Android Parcel, and Gson
 * serializes it with BluetoothDeviceAdapter handling the device field. getDeviceId, getFlag,
 * getName and toString dereference bluetoothDevice, so they need it to be set.
 */
package com.torsano.accesscontrol.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;
import com.torsano.accesscontrol.access.AccessTarget;
import com.torsano.accesscontrol.task.ScanCache;

/**
 * <p>描述：oeasy设备信息实体类</p>
 */

public class TallenoDevice implements Parcelable {
	//原始数据
	@JsonAdapter(BluetoothDeviceAdapter.class)
	public BluetoothDevice bluetoothDevice;
	public byte[] bluetoothData;//原始广播数据
	public int rssi;
	public long recordTime;

	/**
	 * Null after the no-argument constructor or a null cache entry, so getDeviceId needs it set
	 * before the id is built.
	 */
	public TallenoExtraData deviceData;
	private String deviceId;//address-unitId-deviceNo
	private String deviceName;
	private long timeout;
	private String buildingNo;
	private String unitNo;
	private String floorNo;
	private String roomNo;
	// 单元名称
	private String unitName;
	private String doorPublic;
	private String createPwd;
	// 楼栋名称
	private String buildingName;
	// 照片地址
	private String visitorImgUrl;
	// 门禁验证码
	private String authCode;
	// 呼叫时所需的号码
	private String inputNo;
	// 门禁名称
	private String doorName;

	public TallenoDevice() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, including recordTime before
	 * rssi; adding or moving a field requires the same change in both places, or every later value
	 * is read from the wrong slot.
	 */
	protected TallenoDevice(Parcel in) {
		bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		bluetoothData = in.createByteArray();
		recordTime = in.readLong();
		rssi = in.readInt();
		deviceData = in.readParcelable(TallenoExtraData.class.getClassLoader());
		deviceId = in.readString();
		deviceName = in.readString();
		timeout = in.readLong();
		buildingNo = in.readString();
		unitNo = in.readString();
		floorNo = in.readString();
		roomNo = in.readString();
		unitName = in.readString();
		doorPublic = in.readString();
		createPwd = in.readString();
		buildingName = in.readString();
		visitorImgUrl = in.readString();
		authCode = in.readString();
		inputNo = in.readString();
		doorName = in.readString();
	}

	/**
	 * Builds the device from a cached scan entry; leaves all fields unset when it is null.
	 *
	 * @param device cached scan entry
	 */
	public TallenoDevice(ScanCache.ScannedDevice device) {
		if (device != null) {
			bluetoothDevice = device.device;
			bluetoothData = device.data;
			recordTime = device.time;
			rssi = device.rssi;
			// Delegates to the AccessTarget-based constructor of TallenoExtraData, which tolerates
			// a null target and then keeps deviceNo at -1.
			deviceData = new TallenoExtraData(device.target);
		}
	}

	/**
	 * Builds the device from a scan result; the record time is the current time.
	 *
	 * @param device       bluetooth device
	 * @param rawData      bluetooth data
	 * @param rssi         rssi
	 * @param accessTarget source of the extra device data
	 */
	public TallenoDevice(BluetoothDevice device, byte[] rawData, int rssi, AccessTarget accessTarget) {
		// accessTarget is dereferenced without a check, so it must be non-null, and its target
		// must be a BluetoothDevice for the cast below to succeed.
		bluetoothData = rawData;
		bluetoothDevice = device;
		this.rssi = rssi;
		recordTime = System.currentTimeMillis();
		// Built with the five-argument constructor, which leaves deviceType and key at zero; the
		// two checks below copy them only when the target supplies them, and isNewProtocol follows
		// hasKey.
		deviceData = new TallenoExtraData(
				(BluetoothDevice) accessTarget.getTarget()
				, accessTarget.getDeviceNo()
				, accessTarget.getChildDeviceNo()
				, accessTarget.getUnitId()
				, accessTarget.hasKey());
		if (accessTarget.getDeviceType() != null) {
			deviceData.setDeviceType(accessTarget.getDeviceType().byteValue());
		}
		if (accessTarget.getKey() != null) {
			deviceData.setKey(accessTarget.getKey().byteValue());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(bluetoothDevice, flags);
		dest.writeByteArray(bluetoothData);
		dest.writeLong(recordTime);
		dest.writeInt(rssi);
		dest.writeParcelable(deviceData, flags);
		// The string fields follow the declaration order of the class, starting at deviceId; any
		// new field must sit at the same position in the reading constructor.
		dest.writeString(deviceId);
		dest.writeString(deviceName);
		dest.writeLong(timeout);
		dest.writeString(buildingNo);
		dest.writeString(unitNo);
		dest.writeString(floorNo);
		dest.writeString(roomNo);
		dest.writeString(unitName);
		dest.writeString(doorPublic);
		dest.writeString(createPwd);
		dest.writeString(buildingName);
		dest.writeString(visitorImgUrl);
		dest.writeString(authCode);
		dest.writeString(inputNo);
		dest.writeString(doorName);
	}

	/**
	 * Used by the Android framework to rebuild instances from a Parcel; newArray only allocates an
	 * array of nulls.
	 */
	public static final Creator<TallenoDevice> CREATOR = new Creator<TallenoDevice>() {
		@Override
		public TallenoDevice createFromParcel(Parcel in) {
			return new TallenoDevice(in);
		}

		@Override
		public TallenoDevice[] newArray(int size) {
			return new TallenoDevice[size];
		}
	};

	public String getAuthCode() {
		return authCode;
	}

	public byte[] getBluetoothData() {
		return bluetoothData;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public String getBuildingName() {
		return buildingName;
	}

	public String getBuildingNo() {
		return buildingNo;
	}

	public String getCreatePwd() {
		return createPwd;
	}

	public TallenoExtraData getDeviceData() {
		return deviceData;
	}

	/**
	 * Returns the device id; when none is set it is built as address-unitId-deviceNo.
	 *
	 * @return device id
	 */
	public String getDeviceId() {
		// Builds the id only when none is stored and caches it in the field, so later calls return
		// the same text even if the device data changes; setting an empty id makes the next call
		// rebuild it. Example: a unit id of 12 and a device number of 3 give "<address>-12-3", and
		// a null unit id appears as "null".
		if (TextUtils.isEmpty(deviceId)) {
			deviceId = bluetoothDevice.getAddress() + "-" + deviceData.getUnitId() + "-" + deviceData.getDeviceNo();
		}
		return deviceId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * 返回deviceData.deviceNo，没有deviceData时返回-1
	 *
	 * @return device number
	 */
	public int getDeviceNo() {
		return deviceData != null ? deviceData.getDeviceNo() : -1;
	}

	public String getDoorName() {
		return doorName;
	}

	public String getDoorPublic() {
		return doorPublic;
	}

	/**
	 * @return bluetooth address
	 */
	public String getFlag() {
		// Uses the Bluetooth address as the flag, the same value that starts the generated device
		// id.
		return bluetoothDevice.getAddress();
	}

	public String getFloorNo() {
		return floorNo;
	}

	public String getInputNo() {
		return inputNo;
	}

	public String getName() {
		// Reads the name from the platform device on each call; nothing is cached in deviceName.
		return bluetoothDevice.getName();
	}

	public long getRecordTime() {
		return recordTime;
	}

	public String getRoomNo() {
		return roomNo;
	}

	public int getRssi() {
		return rssi;
	}

	/**
	 * Alias of getRecordTime; both return the scan record time.
	 */
	public long getTime() {
		return recordTime;
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * 返回deviceData.unitId，没有deviceData时返回null
	 *
	 * @return unit id
	 */
	public String getUnitId() {
		return deviceData != null ? deviceData.getUnitId() : null;
	}

	public String getUnitName() {
		return unitName;
	}

	public String getUnitNo() {
		return unitNo;
	}

	public String getVisitorImgUrl() {
		return visitorImgUrl;
	}

	public boolean isPhoneNo() {
		// True only for a non-empty number of exactly 11 characters; the characters themselves are
		// not checked, so "12345678901" and "abcdefghijk" both pass.
		return !TextUtils.isEmpty(inputNo) && inputNo.length() == 11;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setBluetoothData(byte[] bluetoothData) {
		this.bluetoothData = bluetoothData;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public void setBuildingName(String buildingName) {
		this.buildingName = buildingName;
	}

	public void setBuildingNo(String buildingNo) {
		this.buildingNo = buildingNo;
	}

	public void setCreatePwd(String createPwd) {
		this.createPwd = createPwd;
	}

	public void setDeviceData(TallenoExtraData deviceData) {
		this.deviceData = deviceData;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDoorName(String doorName) {
		this.doorName = doorName;
	}

	public void setDoorPublic(String doorPublic) {
		this.doorPublic = doorPublic;
	}

	public void setFloorNo(String floorNo) {
		this.floorNo = floorNo;
	}

	public void setInputNo(String inputNo) {
		this.inputNo = inputNo;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public void setRoomNo(String roomNo) {
		this.roomNo = roomNo;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public void setUnitNo(String unitNo) {
		this.unitNo = unitNo;
	}

	public void setVisitorImgUrl(String visitorImgUrl) {
		this.visitorImgUrl = visitorImgUrl;
	}

	@Override
	public String toString() {
		// Ends with a newline so that concatenated devices print one per line.
		return (bluetoothDevice.getAddress() + "  time:" + recordTime + "  rssi:" + rssi + "\n");
	}
}
