/*
 * Gson type adapter that stores a BluetoothDevice as its address string, and on read rebuilds the
 * device by asking the default Bluetooth adapter for the remote device with that address.
 */
package com.torsano.accesscontrol.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 设备对象的JSON形式：保存蓝牙地址，读取时按地址取回设备
 */
public class BluetoothDeviceAdapter extends TypeAdapter<BluetoothDevice> {

	@Override
	public void write(JsonWriter out, BluetoothDevice device) throws IOException {
		out.value(device.getAddress());
	}

	@Override
	public BluetoothDevice read(JsonReader in) throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(in.nextString());
	}
}
