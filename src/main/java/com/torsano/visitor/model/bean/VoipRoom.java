/*
 * Holds nine strings about a room, among them room, deviceId, isOpen, unitId and telephone. It is
 * only Serializable, so it moves through Java serialization rather than an Android Parcel. Fields
 * are matched by name when it is read back, so reordering them is harmless but renaming one loses
 * its value.
 */
package com.torsano.visitor.model.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so changing fields or methods alters the computed id and breaks
 * reading of earlier serialized copies.
 */
public class VoipRoom implements Serializable {
    /**
     * room is public while the rest are private. getRoom and setRoom give the same access through
     * methods.
     */
    public String room;
    private String deviceId;
    /**
     * Kept as text, so callers have to compare strings. No conversion to boolean happens here.
     */
    private String isOpen;
    private String image;
    private String doorCode;
    private String osType;
    private String unitId;
    private String roomCode;
    private String telephone;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDoorCode() {
        return doorCode;
    }

    public String getImage() {
        return image;
    }

    public String getIsOpen() {
        return isOpen;
    }

    public String getOsType() {
        return osType;
    }

    public String getRoom() {
        return room;
    }

    public String getRoomCode() {
        return roomCode;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDoorCode(String doorCode) {
        this.doorCode = doorCode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsOpen(String isOpen) {
        this.isOpen = isOpen;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
