/*
 * Parcelable connection settings for intercom calls: a version number, a SIP server and port, a
 * phone server and port, a connection type and a unit id. Ports are kept as strings, so nothing
 * here checks that they are numeric or in range.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Linphone对讲连接配置信息
 */

public class LinphoneInfo implements Parcelable {
    /**
     * An int, so it defaults to 0 when unset and is written with writeInt rather than as a string.
     */
    private int version;
    private String sipServer;
    private String sipPort;
    private String phoneServer;
    private String phonePort;
    /**
     * A free-form string; this class defines no allowed values.
     */
    private String connectType;
    private String unitId;

    public LinphoneInfo(){

    }
    /**
     * Reads version as an int first, then six strings. Both the types and the order must match
     * writeToParcel, because reading a string where an int was written would misalign every later
     * field.
     */
    protected LinphoneInfo(Parcel in) {
        version = in.readInt();
        sipServer = in.readString();
        sipPort = in.readString();
        phoneServer = in.readString();
        phonePort = in.readString();
        connectType = in.readString();
        unitId = in.readString();
    }

    public static final Creator<LinphoneInfo> CREATOR = new Creator<LinphoneInfo>() {
        @Override
        public LinphoneInfo createFromParcel(Parcel in) {
            return new LinphoneInfo(in);
        }

        @Override
        public LinphoneInfo[] newArray(int size) {
            return new LinphoneInfo[size];
        }
    };

    public String getConnectType() {
        return connectType;
    }

    public String getPhonePort() {
        return phonePort;
    }

    public String getPhoneServer() {
        return phoneServer;
    }

    public String getSipPort() {
        return sipPort;
    }

    public String getSipServer() {
        return sipServer;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getVersion() {
        return version;
    }

    public void setConnectType(String connectType) {
        this.connectType = connectType;
    }

    public void setPhonePort(String phonePort) {
        this.phonePort = phonePort;
    }

    public void setPhoneServer(String phoneServer) {
        this.phoneServer = phoneServer;
    }

    public void setSipPort(String sipPort) {
        this.sipPort = sipPort;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeString(sipServer);
        dest.writeString(sipPort);
        dest.writeString(phoneServer);
        dest.writeString(phonePort);
        dest.writeString(connectType);
        dest.writeString(unitId);
    }
}
