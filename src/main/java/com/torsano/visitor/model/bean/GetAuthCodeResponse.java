/*
 * A Parcelable wrapper around the single string returned when an authorization code is requested.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 获取授权码的返回
 */

public class GetAuthCodeResponse implements Parcelable {
    /**
     * Holds the whole payload. Its format is not parsed here, and it stays null until it is set or
     * read from a parcel.
     */
    String data;

    public GetAuthCodeResponse(){}
    protected GetAuthCodeResponse(Parcel in) {
        data = in.readString();
    }

    public static final Creator<GetAuthCodeResponse> CREATOR = new Creator<GetAuthCodeResponse>() {
        @Override
        public GetAuthCodeResponse createFromParcel(Parcel in) {
            return new GetAuthCodeResponse(in);
        }

        @Override
        public GetAuthCodeResponse[] newArray(int size) {
            return new GetAuthCodeResponse[size];
        }
    };

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }
}
