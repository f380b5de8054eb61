/*
 * A Parcelable description of a device and its location: building, unit, floor and room numbers,
 * device and sub-device numbers, the identifiers unitId, did and deviceId, and a display name. All
 * ten values are strings, so numbers such as the floor are stored as text and are neither checked
 * nor parsed here.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息返回
 */
public class DeviceInfo implements Parcelable {
    private String unitId;

    private String buildingNo;//楼栋号

    private String unitNo;//楼栋单元号

    private String floorNo;//楼层号

    private String roomNo;//房间号

    private String deviceNo;//设备号

    private String childDeviceNo;//子设备号

    /**
     * did and deviceId are separate fields carried independently; this class does not relate them.
     */
    private String did;

    private String deviceId;

    private String deviceName;

    public DeviceInfo() {
    }

    /**
     * Reads the ten strings in the order unitId, buildingNo, unitNo, floorNo, roomNo, deviceNo,
     * childDeviceNo, did, deviceId, deviceName, which must mirror writeToParcel exactly. Because
     * every field is a string, swapping two writes would quietly swap their values on the
     * receiving side with no error.
     */
    protected DeviceInfo(Parcel in) {
        unitId = in.readString();
        buildingNo = in.readString();
        unitNo = in.readString();
        floorNo = in.readString();
        roomNo = in.readString();
        deviceNo = in.readString();
        childDeviceNo = in.readString();
        did = in.readString();
        deviceId = in.readString();
        deviceName = in.readString();
    }

    /**
     * Used by the Android framework and by Parcel helpers to rebuild single objects and arrays.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    public String getBuildingNo() {
        return buildingNo;
    }

    public String getChildDeviceNo() {
        return childDeviceNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getDid() {
        return did;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setBuildingNo(String buildingNo) {
        this.buildingNo = buildingNo;
    }

    public void setChildDeviceNo(String childDeviceNo) {
        this.childDeviceNo = childDeviceNo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(unitId);
        dest.writeString(buildingNo);
        dest.writeString(unitNo);
        dest.writeString(floorNo);
        dest.writeString(roomNo);
        dest.writeString(deviceNo);
        dest.writeString(childDeviceNo);
        dest.writeString(did);
        dest.writeString(deviceId);
        dest.writeString(deviceName);
    }
}
