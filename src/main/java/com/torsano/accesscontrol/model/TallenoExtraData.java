/*
 * Extra data for one access device: the target Bluetooth device, a door number and a child device
 * number that both default to -1, a unit id, device type and key bytes, and a protocol flag. It is
 * filled from an AccessTarget, from explicit values or from a Parcel, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.torsano.accesscontrol.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;

import com.torsano.accesscontrol.access.AccessTarget;

/**
 * <p>oeasy设备的附加数据。</p>
 */
public class TallenoExtraData implements Parcelable {

	/**
	 * Gson reads and writes this field through BluetoothDeviceAdapter.
	 */
	@JsonAdapter(BluetoothDeviceAdapter.class)
	private BluetoothDevice target;
	/**
	 * 通道号
	 */
	private int deviceNo = -1;
	/**
	 * 子设备号
	 */
	private int childDeviceNo = -1;
	/**
	 * 小区编号
	 */
	private String unitId;
	/**
	 * Public primitives that default to zero and are boxed by the getters, so getDeviceType and
	 * getKey never return null; the Byte setters unbox, so they need a non-null argument.
	 */
	public byte deviceType;
	public byte key;
	/**
	 * 是否为新协议
	 */
	private boolean isNewProtocol;

	public TallenoExtraData() {
	}

	/**
	 * Reads in the order written: deviceNo, childDeviceNo, unitId, key, deviceType, target, then
	 * the protocol flag as one byte, where only 1 means true.
	 */
	protected TallenoExtraData(Parcel in) {
		deviceNo = in.readInt();
		childDeviceNo = in.readInt();
		unitId = in.readString();
		key = in.readByte();
		deviceType = in.readByte();
		target = in.readParcelable(BluetoothDevice.class.getClassLoader());
		isNewProtocol = in.readByte() == 1;
	}

	public static final Creator<TallenoExtraData> CREATOR = new Creator<TallenoExtraData>() {
		@Override
		public TallenoExtraData createFromParcel(Parcel in) {
			return new TallenoExtraData(in);
		}

		@Override
		public TallenoExtraData[] newArray(int size) {
			return new TallenoExtraData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(deviceNo);
		dest.writeInt(childDeviceNo);
		dest.writeString(unitId);
		dest.writeByte(key);
		dest.writeByte(deviceType);
		dest.writeParcelable(target, flags);
		dest.writeByte((byte) (isNewProtocol ? 1 : 0));
	}

	/**
	 * Leaves deviceType and key at zero; callers that know them set them afterwards.
	 */
	public TallenoExtraData(BluetoothDevice target, int deviceNo, int childDeviceNo, String unitId, boolean isNewProtocol) {
		this.target = target;
		this.deviceNo = deviceNo;
		this.childDeviceNo = childDeviceNo;
		this.unitId = unitId;
		this.isNewProtocol = isNewProtocol;
	}

	/**
	 * 从accessTarget复制小区Id，通道号，子设备号，deviceType&Key；为null时保持默认值
	 *
	 * @param accessTarget source of the device data
	 */
	public TallenoExtraData(AccessTarget accessTarget) {
		if (accessTarget != null) {
			// The target must be a BluetoothDevice, or the cast fails.
			target = (BluetoothDevice) accessTarget.getTarget();
			deviceNo = accessTarget.getDeviceNo();
			childDeviceNo = accessTarget.getChildDeviceNo();
			unitId = accessTarget.getUnitId();
			// key and deviceType stay zero when the target reports none, and isNewProtocol copies
			// hasKey.
			if (accessTarget.getKey() != null) {
				key = accessTarget.getKey();
			}
			if (accessTarget.getDeviceType() != null) {
				deviceType = accessTarget.getDeviceType();
			}
			isNewProtocol = accessTarget.hasKey();
		}
	}

	public int getChildDeviceNo() {
		return childDeviceNo;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public Byte getDeviceType() {
		return deviceType;
	}

	public Byte getKey() {
		return key;
	}

	public BluetoothDevice getTarget() {
		return target;
	}

	public String getUnitId() {
		return unitId;
	}

	public boolean isNewProtocol() {
		return isNewProtocol;
	}

	public void setChildDeviceNo(int childDeviceNo) {
		this.childDeviceNo = childDeviceNo;
	}

	public void setDeviceNo(int deviceNo) {
		this.deviceNo = deviceNo;
	}

	public void setDeviceType(Byte deviceType) {
		this.deviceType = deviceType;
	}

	public void setKey(Byte key) {
		this.key = key;
	}

	public void setNewProtocol(boolean newProtocol) {
		isNewProtocol = newProtocol;
	}

	public void setTarget(BluetoothDevice target) {
		this.target = target;
	}

	public void setUnitId(String unitId) {
		this.unitId = unitId;
	}

}
