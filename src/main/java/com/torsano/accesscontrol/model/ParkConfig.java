/*
 * Parking configuration that adds a plate string, empty by default, with a chainable setter.
 */
package com.torsano.accesscontrol.model;

/**
 * 停车场配置信息
 */
public class ParkConfig extends BaseConfig {
	private String plate = "";

	ParkConfig() {}

	public String getPlate() {
		return plate;
	}

	public ParkConfig setPlate(String plate) {
		this.plate = plate;
		return this;
	}
}
