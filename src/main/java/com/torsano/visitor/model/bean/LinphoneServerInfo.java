/*
 * Holds seven string fields (result code, description, VoIP server ip, port and connection type,
 * unitId and version) and passes them between Android components as a Parcelable. Callers fill an
 * instance through the setters. CREATOR rebuilds an instance through the protected Parcel
 * constructor. The Parcel format is purely positional, so writeToParcel and that constructor must
 * list the fields in the same order.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class LinphoneServerInfo implements Parcelable {
    private String code;
    private String desc;
    private String voipserverip;
    private String voipserverport;
    private String voipservercontype;
    private String unitId;
    private String version;

    public LinphoneServerInfo() {
    }

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them. The Parcel carries
     * no field names, so swapping two reads would silently put values into the wrong fields
     * instead of failing.
     */
    protected LinphoneServerInfo(Parcel in) {
        code = in.readString();
        desc = in.readString();
        voipserverip = in.readString();
        voipserverport = in.readString();
        voipservercontype = in.readString();
        unitId = in.readString();
        version = in.readString();
    }

    /**
     * The Android framework uses this to unparcel instances and to allocate typed arrays. It has
     * to stay a public static final field named CREATOR for Parcel to find it.
     */
    public static final Creator<LinphoneServerInfo> CREATOR = new Creator<LinphoneServerInfo>() {
        @Override
        public LinphoneServerInfo createFromParcel(Parcel in) {
            return new LinphoneServerInfo(in);
        }

        @Override
        public LinphoneServerInfo[] newArray(int size) {
            return new LinphoneServerInfo[size];
        }
    };

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getVersion() {
        return version;
    }

    public String getVoipservercontype() {
        return voipservercontype;
    }

    public String getVoipserverip() {
        return voipserverip;
    }

    public String getVoipserverport() {
        return voipserverport;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVoipservercontype(String voipservercontype) {
        this.voipservercontype = voipservercontype;
    }

    public void setVoipserverip(String voipserverip) {
        this.voipserverip = voipserverip;
    }

    public void setVoipserverport(String voipserverport) {
        this.voipserverport = voipserverport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes code, desc, ip, port, connection type, unitId, then version, and ignores flags. A
     * null field is written as a null string and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(desc);
        dest.writeString(voipserverip);
        dest.writeString(voipserverport);
        dest.writeString(voipservercontype);
        dest.writeString(unitId);
        dest.writeString(version);
    }
}
