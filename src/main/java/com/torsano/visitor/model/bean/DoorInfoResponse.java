/*
 * A Parcelable description of a door station within a building unit: the unit id and name, the
 * door station code and name, and two flags for whether it is public and whether passwords can be
 * generated. The flags are held as strings, so their accepted values come from whatever produces
 * them, not from this class.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 楼栋单元信息返回
 */
public class DoorInfoResponse implements Parcelable {
    private String unitId;

    private String unitName;//单元名字

    private String doorCode;//门口机设备号

    private String doorName;//门口机名字

    private String doorPublic;//门口机是否公共

    private String createPwd;//是否可生成密码

    public DoorInfoResponse() {
    }

    /**
     * Reads the six strings in the same order writeToParcel writes them: unitId, unitName,
     * doorCode, doorName, doorPublic, createPwd.
     */
    protected DoorInfoResponse(Parcel in) {
        unitId = in.readString();
        unitName = in.readString();
        doorCode = in.readString();
        doorName = in.readString();
        doorPublic = in.readString();
        createPwd = in.readString();
    }

    public static final Creator<DoorInfoResponse> CREATOR = new Creator<DoorInfoResponse>() {
        @Override
        public DoorInfoResponse createFromParcel(Parcel in) {
            return new DoorInfoResponse(in);
        }

        @Override
        public DoorInfoResponse[] newArray(int size) {
            return new DoorInfoResponse[size];
        }
    };

    /**
     * Returns the raw string, which callers must interpret themselves; it is null if never set.
     */
    public String getCreatePwd() {
        return createPwd;
    }

    public String getDoorCode() {
        return doorCode;
    }

    public String getDoorName() {
        return doorName;
    }

    public String getDoorPublic() {
        return doorPublic;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setCreatePwd(String createPwd) {
        this.createPwd = createPwd;
    }

    public void setDoorCode(String doorCode) {
        this.doorCode = doorCode;
    }

    public void setDoorName(String doorName) {
        this.doorName = doorName;
    }

    public void setDoorPublic(String doorPublic) {
        this.doorPublic = doorPublic;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(unitId);
        dest.writeString(unitName);
        dest.writeString(doorCode);
        dest.writeString(doorName);
        dest.writeString(doorPublic);
        dest.writeString(createPwd);
    }
}
