/*
 * Park settings layered on AcmConfig that add a plate string and a signal strength. The private
 * constructor blocks new ParkConfig() elsewhere, and toString prints the plate along with the
 * Wi-Fi credentials and did.
 */
package com.torsano.accesscontrol;

public class ParkConfig extends AcmConfig {

    private String plate = "";
    private int rssi;
    
    private ParkConfig() {}

    public String getPlate() {
        return plate;
    }

    public int getRssi() {
        return rssi;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return "[SSID:" + getSSID() + ", Password:" + getPassword() + ", Did:" + getDid()
                + ", Plate:" + getPlate() + "]";
    }
}
