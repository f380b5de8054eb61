/*
 * Holds one access event as a Serializable value: which device and sub-device acted, its type,
 * signal strength, open time and floors, plus trigger, result and contact details. Some fields are
 * public and some private. Setters for the identity and device fields return the record so they
 * can be chained, while the other setters return nothing.
 */
package com.torsano.accesscontrol.model;

import java.io.Serializable;
import java.util.List;

public class Record implements Serializable{
    /**
     * The fields from xid through rssi are public, so callers can change them directly as well as
     * through their setters, and both routes write the same field.
     */
    public String  xid;
    public String  unitId;
    public int deviceNo;  //设备号
    public List<Integer> floorNums;
    public long openTime; //开门时间
    public int deviceType; //设备类型
    public int deviceChildNo; //子设备号
    public int rssi; //信号强度
    private int triggerType;
    private String flag; //方式标记
    private String telphone;
    private String endTime;
    private String operateType;
    private String parkLockId;
    private int type;
    //失败原因
    private int resultCause;
    /**
     * Starts as true, so a record counts as self-triggered unless setFromSelf(false) is called.
     */
    private boolean isFromSelf=true;


    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public String getUnitId() {
        return unitId;
    }

    /**
     * Returns this so calls such as setXid(...).setDeviceNo(...).setOpenTime(...) can be chained;
     * void setters such as setFlag cannot sit inside such a chain.
     */
    public Record setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    public String getParkLockId() {
        return parkLockId;
    }

    public void setParkLockId(String parkLockId) {
        this.parkLockId = parkLockId;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getTelphone() {
        return telphone;
    }

    public void setTelphone(String telphone) {
        this.telphone = telphone;
    }

    public String getXid() {
        return xid;
    }

    public Record setXid(String xid) {
        this.xid = xid;
        return this;
    }

    public int getDeviceChildNo() {
        return deviceChildNo;
    }

    public Record setDeviceChildNo(int deviceChildNo) {
        this.deviceChildNo = deviceChildNo;
        return this;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public Record setDeviceType(int deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    public int getResultCause() {
        return resultCause;
    }

    public void setResultCause(int resultCause) {
        this.resultCause = resultCause;
    }

    public boolean isFromSelf() {
        return isFromSelf;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public int getDeviceNo() {
        return deviceNo;
    }

    public Record setDeviceNo(int deviceNo) {
        this.deviceNo = deviceNo;
        return this;
    }

    public List<Integer> getFloorNums() {
        return floorNums;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show through
     * getFloorNums.
     */
    public Record setFloorNums(List<Integer> floorNums) {
        this.floorNums = floorNums;
        return this;
    }

    public long getOpenTime() {
        return openTime;
    }

    public Record setOpenTime(long openTime) {
        this.openTime = openTime;
        return this;
    }

    public Record setFromSelf(boolean fromSelf) {
        this.isFromSelf = fromSelf;
        return this;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
