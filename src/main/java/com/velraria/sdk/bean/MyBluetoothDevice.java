/*
 * Pairs an Android BluetoothDevice with an integer signal reading taken when the device was found,
 * as a plain mutable holder that checks nothing.
 */
package com.velraria.sdk.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 记录蓝牙设备的AD原始RSSI
 *
 */
public class MyBluetoothDevice {

	private BluetoothDevice bluetoothDevice;
	
	/**
	 * Holds the raw value given to the constructor or setter; nothing here converts or limits it.
	 */
	private int  oldRssi;

	public MyBluetoothDevice(BluetoothDevice bluetoothDevice, int oldRssi) {
		super();
		this.bluetoothDevice = bluetoothDevice;
		this.oldRssi = oldRssi;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public int getOldRssi() {
		return oldRssi;
	}

	public void setOldRssi(int oldRssi) {
		this.oldRssi = oldRssi;
	}
	
	
}
