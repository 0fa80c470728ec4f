/*
 * Receives event data for a device, typed by the chosen event result subclass.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.result.WLDeviceEventResult;

public interface WLDeviceEventCallback<T extends WLDeviceEventResult> {
    public void onData(WLDevice device, T data);
}
