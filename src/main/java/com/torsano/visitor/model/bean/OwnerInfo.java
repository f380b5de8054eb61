/*
 * Holds an owner entry as strings for name, device ids and a room address, plus two int counters,
 * and passes it between Android components as a Parcelable. generateRoomNo joins the address
 * fields into one underscore-separated key, padding each missing part with "00" so that part never
 * drops its segment. The Parcel constructor and writeToParcel share one positional field order,
 * and the two must change together.
 */
package com.torsano.visitor.model.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class OwnerInfo implements Parcelable {
    private String name;
    private String unitId;
    private String buildingNo;
    private String unitNo;
    private String floorNo;
    private String roomNo;
    private String deviceNo;
    private String childDeviceNo;
    private String did;
    private String deviceId;
    private String deviceName;
    /**
     * version and order are ints, so an unset value is 0. They travel with writeInt/readInt
     * between deviceName and padNo.
     */
    private int version;
    private int order;
    private String padNo;
    private String ipv4;
    private String inputNo;
    private String serverRoomNo;

    public OwnerInfo() {
    }

    /**
     * Reads eleven strings, two ints, then four strings, matching writeToParcel field for field.
     * Keep both in step when fields change.
     */
    protected OwnerInfo(Parcel in) {
        name = in.readString();
        unitId = in.readString();
        buildingNo = in.readString();
        unitNo = in.readString();
        floorNo = in.readString();
        roomNo = in.readString();
        deviceNo = in.readString();
        childDeviceNo = in.readString();
        did = in.readString();
        deviceId = in.readString();
        deviceName = in.readString();
        version = in.readInt();
        order = in.readInt();
        padNo = in.readString();
        ipv4 = in.readString();
        inputNo = in.readString();
        serverRoomNo = in.readString();
    }

    /**
     * The framework finds this through the public static final CREATOR field. It rebuilds an entry
     * through the protected Parcel constructor.
     */
    public static final Creator<OwnerInfo> CREATOR = new Creator<OwnerInfo>() {
        @Override
        public OwnerInfo createFromParcel(Parcel in) {
            return new OwnerInfo(in);
        }

        @Override
        public OwnerInfo[] newArray(int size) {
            return new OwnerInfo[size];
        }
    };

    /**
     * Builds a key from unitId, buildingNo, unitNo, floorNo, roomNo and deviceNo, and turns an
     * empty or null part into "00". A unitId that already holds "_" is copied whole. Any other
     * unitId is split after its first two characters, so that branch needs at least two characters
     * or substring throws StringIndexOutOfBoundsException. Example: unitId "0102", buildingNo "3",
     * unitNo "", floorNo "5", roomNo "501", deviceNo null gives "01_02_3_00_5_501_00".
     */
    public String generateRoomNo() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(unitId)) {
            if (unitId.indexOf("_") > -1) {
                sb.append(unitId).append("_");
            } else {
                sb.append(unitId.substring(0, 2)).append("_").append(unitId.substring(2)).append("_");
            }
        } else {
            // An empty unitId fills both of the two segments that the split branch would produce.
            sb.append("00_00_");
        }
        if (!TextUtils.isEmpty(buildingNo)) {
            sb.append(buildingNo).append("_");
        } else {
            sb.append("00_");
        }

        if (!TextUtils.isEmpty(unitNo)) {
            sb.append(unitNo).append("_");
        } else {
            sb.append("00_");
        }

        if (!TextUtils.isEmpty(floorNo)) {
            sb.append(floorNo).append("_");
        } else {
            sb.append("00_");
        }

        if (!TextUtils.isEmpty(roomNo)) {
            sb.append(roomNo).append("_");
        } else {
            sb.append("00_");
        }

        if (!TextUtils.isEmpty(deviceNo)) {
            // The device segment comes last, so unlike the others it gets no trailing underscore.
            sb.append(deviceNo);
        } else {
            sb.append("00");
        }
        return sb.toString();
    }

    public String getBuildingNo() {
        return buildingNo;
    }

    public String getChildDeviceNo() {
        return childDeviceNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getDid() {
        return did;
    }

    public String getFloorNo() {
        return floorNo;
    }

    public String getInputNo() {
        return inputNo;
    }

    public String getIpv4() {
        return ipv4;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public String getPadNo() {
        return padNo;
    }

    public String getRoomNo() {
        return roomNo;
    }

    public String getServerRoomNo() {
        return serverRoomNo;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public int getVersion() {
        return version;
    }

    public void setBuildingNo(String buildingNo) {
        this.buildingNo = buildingNo;
    }

    public void setChildDeviceNo(String childDeviceNo) {
        this.childDeviceNo = childDeviceNo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setFloorNo(String floorNo) {
        this.floorNo = floorNo;
    }

    public void setInputNo(String inputNo) {
        this.inputNo = inputNo;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPadNo(String padNo) {
        this.padNo = padNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public void setServerRoomNo(String serverRoomNo) {
        this.serverRoomNo = serverRoomNo;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings may be null and read back as null. The two ints always travel as plain values, so
     * the read side never sees a missing version or order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(unitId);
        dest.writeString(buildingNo);
        dest.writeString(unitNo);
        dest.writeString(floorNo);
        dest.writeString(roomNo);
        dest.writeString(deviceNo);
        dest.writeString(childDeviceNo);
        dest.writeString(did);
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeInt(version);
        dest.writeInt(order);
        dest.writeString(padNo);
        dest.writeString(ipv4);
        dest.writeString(inputNo);
        dest.writeString(serverRoomNo);
    }
}
