/*
 * Receives each scan result while scanning, plus a stop notice or an error; no device is passed.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDeviceScanResult;

public interface WLDeviceManagerScanCallback {
    public void onStop();

    public void onScanning(WLDeviceScanResult result);

    public void onError(WLDeviceCallbackException e);
}
