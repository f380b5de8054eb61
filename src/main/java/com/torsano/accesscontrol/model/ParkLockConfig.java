/*
 * Configuration that adds public device, company and product fields, read and written directly
 * with no accessors.
 */
package com.torsano.accesscontrol.model;

/**
 * 蓝牙地锁配置信息
 */

public class ParkLockConfig extends BaseConfig {
	public String deviceId;
	public String telphone;
	public String flag;
	public int step;
	public String macCode;
	public int productSerilId;
	public int productId;
	public int companyId;

	ParkLockConfig() {}

}
