/*
 * A Parcelable holder for five strings used in configuration: did, xid, unitId, name and
 * generatedDeviceId. Each is written and read as a plain string in that fixed order, and any of
 * them may be null.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 配置文件需要用的字段和参数
 */

public class ClientInfo implements Parcelable {
    private String did;
    private String xid;
    private String unitId;
    private String name;
    /**
     * Set only through its setter; nothing in this class generates it.
     */
    private String generatedDeviceId;

    public ClientInfo(){

    }

    /**
     * Reads did, xid, unitId, name and generatedDeviceId in that order. A new field must be added
     * at the same position in writeToParcel; otherwise, for example, xid's value would be read
     * into unitId.
     */
    protected ClientInfo(Parcel in) {
        did = in.readString();
        xid = in.readString();
        unitId = in.readString();
        name = in.readString();
        generatedDeviceId = in.readString();
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    public String getDid() {
        return did;
    }

    public String getGeneratedDeviceId() {
        return generatedDeviceId;
    }

    public String getName() {
        return name;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getXid() {
        return xid;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setGeneratedDeviceId(String generatedDeviceId) {
        this.generatedDeviceId = generatedDeviceId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(xid);
        dest.writeString(unitId);
        dest.writeString(name);
        dest.writeString(generatedDeviceId);
    }
}
