/*
 * Carries a single account string, set through the setter or rebuilt from a Parcel. The Parcel
 * holds just that one string: writeToParcel writes it and the protected constructor reads it back
 * through CREATOR.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RegisterResponse implements Parcelable {
    private String account;
    public RegisterResponse() {
    }

    protected RegisterResponse(Parcel in) {
        account = in.readString();
    }

    public static final Creator<RegisterResponse> CREATOR = new Creator<RegisterResponse>() {
        @Override
        public RegisterResponse createFromParcel(Parcel in) {
            return new RegisterResponse(in);
        }

        @Override
        public RegisterResponse[] newArray(int size) {
            return new RegisterResponse[size];
        }
    };

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(account);
    }
}
