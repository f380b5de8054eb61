/*
 * Serializable holder of settings shared by the door, elevator and park configs: identifiers,
 * Wi-Fi credentials and state, gateway address and port, a version tag and a retry count. Every
 * field starts with a default, so an unset config still gives non-null strings, port 8000 and five
 * retries.
 */
package com.torsano.accesscontrol;

import java.io.Serializable;

/**
 * 直接可用的基础配置实体
 * 
 * @see {@link DoorConfig}
 * @see {@link ElevatorConfig}
 * @see {@link ParkConfig}
 * 
 */
public class AcmConfig implements Serializable {

    /**
     * Fixed so serialized instances still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = -1413216434987135442L;

    private String did = "";
    private String xid = "";
    private String ssid = "";
    private String password = "12345678";
    private String gatewayIp = "192.168.1.200";
    /**
     * Stays -1 until setLastNetworkId stores a value.
     */
    private int lastNetworkId = -1;
    private boolean isWifiEnable;
    private String version = "r1";
    private int port = 8000;
    private int retry = 5;

    public String getDid() {
        return did;
    }

    public String getGatewayIp() {
        return gatewayIp;
    }

    public int getLastNetworkId() {
        return lastNetworkId;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    /**
     * Reads the field written by setRetry; the getter and the setter have different names.
     */
    public int getRetryCount() {
        return retry;
    }

    public String getSSID() {
        return ssid;
    }

    public String getVersion() {
        return version;
    }

    public String getXid() {
        return xid;
    }

    public boolean isWifiEnable() {
        return isWifiEnable;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setGatewayIp(String gatewayIp) {
        this.gatewayIp = gatewayIp;
    }

    public void setIsWifiEnable(boolean enabled) {
        this.isWifiEnable = enabled;
    }

    public void setLastNetworkId(int lastNetworkId) {
        this.lastNetworkId = lastNetworkId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

}
