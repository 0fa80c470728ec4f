/*
 * Pairs a scanned BluetoothDevice with its RSSI. getName asks the device object itself, so it
 * needs a non-null device.
 */
package com.solraren.blesdk.base;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by a scan, with its signal strength.
 */
public class WLDeviceScanResult {

    private BluetoothDevice bluetoothDevice;

    private int rssi;

    public WLDeviceScanResult(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public int getRssi() {
        return rssi;
    }
}
