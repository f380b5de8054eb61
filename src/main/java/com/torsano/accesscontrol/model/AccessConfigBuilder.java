/*
 * Collects shared connection and access settings through chained setters, then builds an
 * AccessConfig whose type is always 1. Fields keep their initial values unless a setter changes
 * them. Each build call creates a new AccessConfig from the current fields and adds the
 * door-validity map and right string passed in.
 */
package com.torsano.accesscontrol.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccessConfigBuilder {

    private String[] uuid;
    private int bluetoothMinPower;
    private String did = "";
    private String xid = "";
    private String ssid = "";
    private String password = "12345678";
    private String gatewayIp = "192.168.1.200";
    private int version = 2;
    private String bluetoothName;
    private int openMode = 0;
    private int minWifiPower;
    private int port = 8000;
    private String areaId = "2015";
    private int useDevice;
    private ArrayList<BaseConfig.RssiConfig> singleConfigList;
    private List<String> compareSsidList;

    public static AccessConfigBuilder create() {
        return new AccessConfigBuilder();
    }

    /**
     * Copies each shared field onto the config as it stands; uuid, bluetoothName and
     * compareSsidList go across as null unless they were assigned.
     */
    private void setCommon(BaseConfig config) {
        config.setBluetoothName(bluetoothName);
        config.setBluetoothMinPower(bluetoothMinPower);
        config.setDid(did);
        config.setXid(xid);
        config.setSsid(ssid);
        config.setPassword(password);
        config.setGatewayIp(gatewayIp);
        config.setVersion(version);
        config.setOpenMode(openMode);
        config.setPort(port);
        config.setAreaId(areaId);
        config.setMinWifiPower(minWifiPower);
        config.setUseDevice(useDevice);
        config.setUuid(uuid);
        config.setCompareSSIDList(compareSsidList);
    }

    /**
     * ORs the bits in rather than replacing the mode: from 0, addOpenMode(4) then addOpenMode(2)
     * gives 6, and adding 4 again leaves 6.
     */
    public AccessConfigBuilder addOpenMode(int openMode) {
        this.openMode = this.openMode | openMode;
        return this;
    }

    public AccessConfigBuilder setDid(String did) {
        this.did = did;
        return this;
    }

    public AccessConfigBuilder setXid(String xid) {
        this.xid = xid;
        return this;
    }

    public AccessConfigBuilder setUseDevice(int useDevice) {
        this.useDevice = useDevice;
        return this;
    }

    public AccessConfigBuilder setAreaId(String areaId) {
        this.areaId = areaId;
        return this;
    }

    /**
     * doorsValid and right may be null; loadConfig in DeviceService passes null for both.
     */
    public AccessConfig build(HashMap<Integer, Long> doorsValid, String right) {
        AccessConfig res = new AccessConfig();
        setCommon(res);
        res.setDoorValid(doorsValid);
        res.setRight(right);
        res.setType(1);
        res.setSingleConfigList(singleConfigList);
        return res;
    }

}
