/*
 * Describes a device by an int id, a name string and an int signal strength, and moves it between
 * Android components as a Parcelable. The Parcel layout is int, string, int, and writeToParcel and
 * the protected constructor called by CREATOR share it.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class TallenoDevice implements Parcelable {
    private int deviceId;
    private String deivceName;
    /**
     * Explicitly starts at 0, the same value an int field would get anyway. A parceled copy
     * carries whatever value was last set.
     */
    private int signalStrength = 0;

    public TallenoDevice() {
    }

    /**
     * The reads must mirror the int, string, int order of writeToParcel. Reading the name with
     * readInt would consume the wrong bytes and shift every later value.
     */
    protected TallenoDevice(Parcel in) {
        deviceId = in.readInt();
        deivceName = in.readString();
        signalStrength = in.readInt();
    }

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

    public String getDeivceName() {
        return deivceName;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getSignalStrength() {
        return signalStrength;
    }

    public void setDeivceName(String deivceName) {
        this.deivceName = deivceName;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(deviceId);
        dest.writeString(deivceName);
        dest.writeInt(signalStrength);
    }
}
