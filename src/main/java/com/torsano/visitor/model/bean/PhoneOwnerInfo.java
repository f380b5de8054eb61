/*
 * Adds a room number string and an int version, which defaults to 0, to what it inherits from
 * BaseModel, with a plain getter and setter for each.
 */
package com.torsano.visitor.model.bean;

public class PhoneOwnerInfo extends BaseModel {
    private String roomNo;
    private int version;

    public String getRoomNo() {
        return roomNo;
    }

    public int getVersion() {
        return version;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
