/*
 * Reports whether a connection attempt to a device succeeded, with a connect result, or failed
 * with an error.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.result.WLDeviceConnectResult;

public interface WLDeviceConnectCallback {
    public void onSucceed(WLDevice device, WLDeviceConnectResult result);

    public void onError(WLDevice device, WLDeviceCallbackException e);
}
