/*
 * Elevator settings layered on AcmConfig: right, area id, time, codes, floors, signal strength, a
 * per-device minimum Wi-Fi power list, and device and child-device codes. Unlike the door and park
 * configs it keeps the implicit public constructor, and every field has both a getter and a
 * setter.
 */
package com.torsano.accesscontrol;

import java.util.ArrayList;
import java.util.List;

/**
 * 电梯配置实体
 */
public class ElevatorConfig extends AcmConfig {

    private String right = "";
    private String areaId = "2015";
    private long time;
    /**
     * sscodes and floors start as empty lists, so callers can iterate them before any setter runs;
     * minWifiPowerList stays null until set.
     */
    private List<String> sscodes = new ArrayList<String>();
    private List<Integer> floors = new ArrayList<>();
    private int rssi;
    private List<Integer> minWifiPowerList;
    private int deviceCode;//设备码
    private int deviceChildCode;//子设备码

    public String getAreaId() {
        return areaId;
    }

    /**
     * getFloor and setFloor work on the floors field and pass the live list, so changes made
     * through either reference show up in the config.
     */
    public List<Integer> getFloor() {
        return floors;
    }

    public List<Integer> getMinWifiPowerList() {
        return minWifiPowerList;
    }

    public String getRight() {
        return right;
    }

    public int getRssi() {
        return rssi;
    }

    public List<String> getSscodes() {
        return sscodes;
    }

    public long getTime() {
        return time;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setFloor(List<Integer> floorId) {
        this.floors = floorId;
    }

    public void setMinWifiPowerList(List<Integer> minWifiPowerList) {
        this.minWifiPowerList = minWifiPowerList;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setSscodes(List<String> sscodes) {
        this.sscodes = sscodes;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(int deviceCode) {
        this.deviceCode = deviceCode;
    }

    public int getDeviceChildCode() {
        return deviceChildCode;
    }

    public void setDeviceChildCode(int deviceChildCode) {
        this.deviceChildCode = deviceChildCode;
    }
}
