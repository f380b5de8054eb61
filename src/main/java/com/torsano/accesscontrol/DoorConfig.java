/*
 * Door settings layered on AcmConfig: access right, area id, a per-door map of long values, start
 * and end bounds and a minimum Wi-Fi power. The constructor is private, and right and areaId have
 * no setters, so they keep their defaults unless something outside these methods fills them, such
 * as Java deserialization.
 */
package com.torsano.accesscontrol;

import java.util.HashMap;

/**
 * 大门配置实体
 */
public class DoorConfig extends AcmConfig {

    private String right = "";
    private long time;
    private String areaId = "2015";
    /**
     * Null until setDoorValid runs; the setter stores the caller's map itself, not a copy.
     */
    private HashMap<Integer, Long> doorValid;
    private long start;
    private long end;
    private int minWifiPower;

    private DoorConfig() {}

    public String getAreaId() {
        return areaId;
    }

    public HashMap<Integer, Long> getDoorValid() {
        return doorValid;
    }

    public long getEnd() {
        return end;
    }

    public int getMinWifiPower() {
        return minWifiPower;
    }

    public String getRight() {
        return right;
    }

    public long getStart() {
        return start;
    }

    public long getTime() {
        return time;
    }

    public void setDoorValid(HashMap<Integer, Long> doorValid) {
        this.doorValid = doorValid;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setMinWifiPower(int minWifiPower) {
        this.minWifiPower = minWifiPower;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Includes the password but leaves out time, start, end, doorValid and minWifiPower.
        return "[SSID:" + getSSID() + ", Password:" + getPassword() + ", AreaId:" + getAreaId()
                + ", Did:" + getDid() + ", Right:" + getRight() + ", LastNetId:"
                + getLastNetworkId() + "]";
    }
}
