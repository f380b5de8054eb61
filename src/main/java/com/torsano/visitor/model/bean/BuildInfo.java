/*
 * A Parcelable holder of a building code and name returned by a unit search. The parcel
 * constructor reads buildingCode and then buildingName, matching writeToParcel.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 搜索单元返回的基本信息
 */

public class BuildInfo implements Parcelable {
    private String buildingCode;
    private String buildingName;

    public BuildInfo(){

    }
    protected BuildInfo(Parcel in) {
        buildingCode = in.readString();
        buildingName = in.readString();
    }

    /**
     * Lets Android rebuild BuildInfo objects and arrays from a parcel; BuildInfoResponse relies on
     * it through createTypedArrayList.
     */
    public static final Creator<BuildInfo> CREATOR = new Creator<BuildInfo>() {
        @Override
        public BuildInfo createFromParcel(Parcel in) {
            return new BuildInfo(in);
        }

        @Override
        public BuildInfo[] newArray(int size) {
            return new BuildInfo[size];
        }
    };

    public String getBuildingCode() {
        return buildingCode;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingCode(String buildingCode) {
        this.buildingCode = buildingCode;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(buildingCode);
        dest.writeString(buildingName);
    }
}
