package com.solraren.blesdk.base;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.solraren.blesdk.base.callback.WLDeviceManagerScanCallback;

/**
 * Finds devices: a timed scan of all advertisers, or a scan for one address.
 */
public interface WLDeviceManager {

    void init(Context context);

    void scan(int timeout, WLDeviceManagerScanCallback callback);

    void stop();

    /**
     * Wraps a device a scan has already seen; the address forms look for it first.
     */
    void instance(BluetoothDevice device, int rssi, WLDeviceManagerScanCallback cb);

    void instance(String address, WLDeviceManagerScanCallback cb);

    /**
     * timeout bounds that search.
     */
    void instance(String address, int timeout, WLDeviceManagerScanCallback cb);

    boolean isEnable();

    void enable();

    boolean isScanning();
}
