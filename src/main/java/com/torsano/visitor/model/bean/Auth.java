/*
 * Holds a device ID, an authorization code and an expiry value as a Parcelable so it can pass
 * between Android components. The parcel constructor reads the fields in the exact order that
 * writeToParcel writes them.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 访客授权信息
 */
public class Auth implements Parcelable {

    private String deviceId;
    private String authCode;
    /**
     * Defaults to 0 when never set, and that 0 is what gets written to a parcel.
     */
    private long expireTime;

    public Auth(){}

    protected Auth(Parcel in) {
        deviceId = in.readString();
        authCode = in.readString();
        expireTime = in.readLong();
    }

    public static final Creator<Auth> CREATOR = new Creator<Auth>() {
        @Override
        public Auth createFromParcel(Parcel in) {
            return new Auth(in);
        }

        @Override
        public Auth[] newArray(int size) {
            return new Auth[size];
        }
    };

    public String getAuthCode() {
        return authCode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(authCode);
        dest.writeLong(expireTime);
    }
}
