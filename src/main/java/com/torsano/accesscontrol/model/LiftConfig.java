/*
 * Lift configuration that adds floor lists, a map from Integer keys to Integer lists and a child
 * device code to the base settings; the new fields stay null or zero until they are set.
 */
package com.torsano.accesscontrol.model;

import java.util.List;
import java.util.Map;

/**
 * 电梯配置信息
 */
public class LiftConfig extends BaseConfig {
	/**
	 * Unlike the sibling configs, this class declares no constructor, so instances get a public
	 * default constructor.
	 */
	private List<Integer> floors;
	private List<Integer> replaceFloors;
	private Map<Integer, List<Integer>> right;
	private int deviceChildCode;

	public int getDeviceChildCode() {
		return deviceChildCode;
	}

	public List<Integer> getFloors() {
		return floors;
	}

	public List<Integer> getReplaceFloors() {
		return replaceFloors;
	}

	public Map<Integer, List<Integer>> getRight() {
		return right;
	}

	public void setDeviceChildCode(int deviceChildCode) {
		this.deviceChildCode = deviceChildCode;
	}

	public LiftConfig setFloors(List<Integer> floors) {
		this.floors = floors;
		return this;
	}

	public void setReplaceFloors(List<Integer> replaceFloors) {
		this.replaceFloors = replaceFloors;
	}

	public LiftConfig setRight(Map<Integer, List<Integer>> right) {
		this.right = right;
		return this;
	}
}
