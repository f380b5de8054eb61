/*
 * Serializable settings shared by the access-device configurations: network and Bluetooth
 * identifiers, gateway address and port, scan durations, signal thresholds and an open-mode bit
 * mask. Per-door signal thresholds live in a list of nested RssiConfig entries. getBluetoothRssi
 * and getWifiRssi look a door up in that list and fall back to the class-wide minimums when the
 * door number is negative, the list is null or no entry matches. Some setters return this so calls
 * can be chained, while others return void, so a chain has to end at a void setter.
 */
package com.torsano.accesscontrol.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 配置信息基类
 */
public class BaseConfig implements Serializable {
	/**
	 * Fixes the version of the serialized form; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -1413216434987135442L;

	private String did = "";
	private int type;
	private String xid = "";
	private String ssid = "";
	private String password = "12345678";
	private String bluetoothName;
	private String gatewayIp = "192.168.1.200";
	private int port = 8000;
	private int lastNetworkId = -1;
	private int minWifiPower;
	private int bluetoothMinPower;
	private int useDevice;
	private String areaId = "2015";
	private long time;
	private int version;
	private int triggerMode;
	/**
	 * Bit mask tested by hasOpenMode; 0 means no mode is set.
	 */
	private int openMode = 0;

	private String[] uuid;

	private int bleTotalTime = 8000;
	private int bleClickScanTime = 5000;
	private int bleShakeScanTime = 3000;
	private int bleScreenScanTime = 4000;
	private int wifiTotalTime = 7000;
	private int wifiClickScanTime = 3000;
	private int wifiShakeScanTime = 3000;
	private int wifiScreenScanTime = 3000;

	/**
	 * Public as well as exposed by a getter and setter, so callers may reach the list directly; a
	 * null list makes both per-door lookups return the minimum values.
	 */
	public ArrayList<RssiConfig> singleConfigList;
	/**
	 * Stays null until setCompareSSIDList is called, and the getter returns it as is.
	 */
	private List<String> compareSSIDList = null;
	private boolean isFromSelf = true;

	/**
	 * Package-private, so only classes in this package, including the subclasses here, can
	 * construct it directly.
	 */
	BaseConfig() {}

	public String getAreaId() {
		return areaId;
	}

	public int getBleClickScanTime() {
		return bleClickScanTime;
	}

	public int getBleScreenScanTime() {
		return bleScreenScanTime;
	}

	public int getBleShakeScanTime() {
		return bleShakeScanTime;
	}

	public int getBleTotalTime() {
		return bleTotalTime;
	}

	public int getBluetoothMinPower() {
		return bluetoothMinPower;
	}

	public String getBluetoothName() {
		return bluetoothName;
	}

	/**
	 * Scans singleConfigList in order and returns the first entry whose door number matches, so
	 * when door numbers repeat the earliest entry wins. Example: with entries for doors 1 and 2
	 * and a Bluetooth RSSI of -70 for door 2, getBluetoothRssi(2) returns -70, while
	 * getBluetoothRssi(3) or getBluetoothRssi(-1) returns bluetoothMinPower.
	 */
	public int getBluetoothRssi(int doorNo) {
		if (doorNo < 0) {
			return getBluetoothMinPower();
		} else if (singleConfigList != null) {
			for (RssiConfig config : singleConfigList) {
				if (config.getDoorNo() == doorNo) {
					return config.getBluetoothRssi();
				}
			}
		}
		return getBluetoothMinPower();
	}

	public List<String> getCompareSSIDList() {
		return compareSSIDList;
	}

	public String getDid() {
		return did;
	}

	public String getGatewayIp() {
		return gatewayIp;
	}

	public int getLastNetworkId() {
		return lastNetworkId;
	}

	public int getMinWifiPower() {
		return minWifiPower;
	}

	public int getOpenMode() {
		return openMode;
	}

	public String getPassword() {
		return password;
	}

	public int getPort() {
		return port;
	}

	public List<RssiConfig> getSingleConfigList() {
		return singleConfigList;
	}

	public String getSsid() {
		return ssid;
	}

	public long getTime() {
		return time;
	}

	public int getTriggerMode() {
		return triggerMode;
	}

	public int getType() {
		return type;
	}

	public int getUseDevice() {
		return useDevice;
	}

	public String[] getUuid() {
		return uuid;
	}

	public int getVersion() {
		return version;
	}

	public int getWifiClickScanTime() {
		return wifiClickScanTime;
	}

	/**
	 * Same lookup as getBluetoothRssi, but it reads the Wi-Fi threshold and falls back to
	 * minWifiPower.
	 */
	public int getWifiRssi(int doorNo) {
		if (doorNo < 0) {
			return getMinWifiPower();
		} else if (singleConfigList != null) {
			for (RssiConfig config : singleConfigList) {
				if (config.getDoorNo() == doorNo) {
					return config.getWifiRssi();
				}
			}
		}
		return getMinWifiPower();
	}

	public int getWifiScreenScanTime() {
		return wifiScreenScanTime;
	}

	public int getWifiShakeScanTime() {
		return wifiShakeScanTime;
	}

	public int getWifiTotalTime() {
		return wifiTotalTime;
	}

	public String getXid() {
		return xid;
	}

	/**
	 * True when the argument shares at least one set bit with the stored mask. Example: with a
	 * stored mask of 5 (binary 101), hasOpenMode(4) is true and hasOpenMode(2) is false, while
	 * hasOpenMode(0) is always false.
	 */
	public boolean hasOpenMode(int openMode) {
		return (this.openMode & openMode) > 0;
	}

	public boolean isFromSelf() {
		return isFromSelf;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public BaseConfig setBleClickScanTime(int bleClickScanTime) {
		this.bleClickScanTime = bleClickScanTime;
		return this;
	}

	public BaseConfig setBleScreenScanTime(int bleScreenScanTime) {
		this.bleScreenScanTime = bleScreenScanTime;
		return this;
	}

	public BaseConfig setBleShakeScanTime(int bleShakeScanTime) {
		this.bleShakeScanTime = bleShakeScanTime;
		return this;
	}

	public BaseConfig setBleTotalTime(int bleTotalTime) {
		this.bleTotalTime = bleTotalTime;
		return this;
	}

	public void setBluetoothMinPower(int bluetoothMinPower) {
		this.bluetoothMinPower = bluetoothMinPower;
	}

	public void setBluetoothName(String bluetoothName) {
		this.bluetoothName = bluetoothName;
	}

	public void setCompareSSIDList(List<String> compareSSIDList) {
		this.compareSSIDList = compareSSIDList;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setFromSelf(boolean fromSelf) {
		isFromSelf = fromSelf;
	}

	public void setGatewayIp(String gatewayIp) {
		this.gatewayIp = gatewayIp;
	}

	public void setLastNetworkId(int lastNetworkId) {
		this.lastNetworkId = lastNetworkId;
	}

	public void setMinWifiPower(int minWifiPower) {
		this.minWifiPower = minWifiPower;
	}

	public void setOpenMode(int openMode) {
		this.openMode = openMode;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Writes the same field as setSsid; both setters exist side by side.
	 */
	public void setSSID(String ssid) {
		this.ssid = ssid;
	}

	/**
	 * Takes an ArrayList, although the getter exposes the same object as a List.
	 */
	public void setSingleConfigList(ArrayList<RssiConfig> singleConfigList) {
		this.singleConfigList = singleConfigList;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setTriggerMode(int triggerMode) {
		this.triggerMode = triggerMode;
	}

	public BaseConfig setType(int type) {
		this.type = type;
		return this;
	}

	public BaseConfig setUseDevice(int useDevice) {
		this.useDevice = useDevice;
		return this;
	}

	public void setUuid(String[] uuid) {
		this.uuid = uuid;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public BaseConfig setWifiClickScanTime(int wifiClickScanTime) {
		this.wifiClickScanTime = wifiClickScanTime;
		return this;
	}

	public BaseConfig setWifiScreenScanTime(int wifiScreenScanTime) {
		this.wifiScreenScanTime = wifiScreenScanTime;
		return this;
	}

	public BaseConfig setWifiShakeScanTime(int wifiShakeScanTime) {
		this.wifiShakeScanTime = wifiShakeScanTime;
		return this;
	}

	public BaseConfig setWifiTotalTime(int wifiTotalTime) {
		this.wifiTotalTime = wifiTotalTime;
		return this;
	}

	public void setXid(String xid) {
		this.xid = xid;
	}

	/**
	 * One door's signal thresholds, keyed by door number and consulted by the per-door lookups of
	 * the enclosing class; useLevel starts at 1 and is only stored and returned here.
	 */
	public static class RssiConfig implements Serializable {
		private int doorNo;
		private int wifiRssi;
		private int bluetoothRssi;
		private int useLevel = 1;

		public int getBluetoothRssi() {
			return bluetoothRssi;
		}

		public int getDoorNo() {
			return doorNo;
		}

		public int getUseLevel() {
			return useLevel;
		}

		public int getWifiRssi() {
			return wifiRssi;
		}

		public void setBluetoothRssi(int bluetoothRssi) {
			this.bluetoothRssi = bluetoothRssi;
		}

		public void setDoorNo(int doorNo) {
			this.doorNo = doorNo;
		}

		public void setUseLevel(int useLevel) {
			this.useLevel = useLevel;
		}

		public void setWifiRssi(int wifiRssi) {
			this.wifiRssi = wifiRssi;
		}
	}
}
