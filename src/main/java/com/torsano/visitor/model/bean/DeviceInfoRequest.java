/*
 * A Parcelable request naming one unit and the device numbers to look up under it.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备信息请求
 */

public class DeviceInfoRequest implements Parcelable {
    String unitId;
    /**
     * May be null or empty. A null array is written with a length marker and read back as null by
     * createStringArray.
     */
    String[] deviceNos;

    public DeviceInfoRequest(){}

    protected DeviceInfoRequest(Parcel in) {
        unitId = in.readString();
        deviceNos = in.createStringArray();
    }

    public static final Creator<DeviceInfoRequest> CREATOR = new Creator<DeviceInfoRequest>() {
        @Override
        public DeviceInfoRequest createFromParcel(Parcel in) {
            return new DeviceInfoRequest(in);
        }

        @Override
        public DeviceInfoRequest[] newArray(int size) {
            return new DeviceInfoRequest[size];
        }
    };

    /**
     * Returns the array itself, not a copy, so a caller's changes show up in this request.
     */
    public String[] getDeviceNos() {
        return deviceNos;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setDeviceNos(String[] deviceNos) {
        this.deviceNos = deviceNos;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order, unitId and then the array, must match the parcel constructor.
        dest.writeString(unitId);
        dest.writeStringArray(deviceNos);
    }
}
