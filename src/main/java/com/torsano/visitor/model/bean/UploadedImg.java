/*
 * Pairs a device id with an image URL, both strings, and passes the pair between Android
 * components as a Parcelable laid out as deviceId followed by imgUrl.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadedImg implements Parcelable {
    private String deviceId;
    private String imgUrl;

    public UploadedImg() {
    }

    /**
     * Reads deviceId first and imgUrl second, mirroring writeToParcel. Reversed reads would swap
     * the two values without any error.
     */
    protected UploadedImg(Parcel in) {
        deviceId = in.readString();
        imgUrl = in.readString();
    }

    public static final Creator<UploadedImg> CREATOR = new Creator<UploadedImg>() {
        @Override
        public UploadedImg createFromParcel(Parcel in) {
            return new UploadedImg(in);
        }

        @Override
        public UploadedImg[] newArray(int size) {
            return new UploadedImg[size];
        }
    };

    public String getDeviceId() {
        return deviceId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(imgUrl);
    }
}
