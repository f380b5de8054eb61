package com.torsano.visitor.ui.component.push;

/**
 * Where and as whom CloudPushManager connects: the push host's name and port and this device's id and
 * token, as the getuser lookup returns them.
 */
public class PushConfig {
    private String hostName;
    private int port;
    private String deviceId;
    private String token;
    private String privateKey;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
