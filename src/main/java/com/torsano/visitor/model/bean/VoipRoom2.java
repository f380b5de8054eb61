/*
 * Carries one room string across Android components as a Parcelable. writeToParcel stores only
 * that string, and CREATOR rebuilds it through the protected constructor.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class VoipRoom2 implements Parcelable {
    private String room;

    public VoipRoom2() {
    }

    /**
     * Reads the single string written by writeToParcel, and a null room round-trips as null.
     */
    protected VoipRoom2(Parcel in) {
        room = in.readString();
    }

    public static final Creator<VoipRoom2> CREATOR = new Creator<VoipRoom2>() {
        @Override
        public VoipRoom2 createFromParcel(Parcel in) {
            return new VoipRoom2(in);
        }

        @Override
        public VoipRoom2[] newArray(int size) {
            return new VoipRoom2[size];
        }
    };

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(room);
    }
}
