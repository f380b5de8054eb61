/*
 * Holds door access settings on top of the shared base configuration: a map from Integer keys to
 * Long values and a right string that starts empty, set through chainable setters.
 */
package com.torsano.accesscontrol.model;

import java.util.HashMap;

/**
 * 门禁配置信息
 */
public class AccessConfig extends BaseConfig {
	private HashMap<Integer, Long> doorValid;
	private String right = "";

	AccessConfig() {}

	public HashMap<Integer, Long> getDoorValid() {
		return doorValid;
	}

	public String getRight() {
		return right;
	}

	public AccessConfig setDoorValid(HashMap<Integer, Long> doorValid) {
		this.doorValid = doorValid;
		return this;
	}

	public AccessConfig setRight(String right) {
		this.right = right;
		return this;
	}
}
