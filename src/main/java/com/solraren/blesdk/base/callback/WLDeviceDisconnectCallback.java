/*
 * Reports the end of a disconnect request: plain success or an error.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;

public interface WLDeviceDisconnectCallback {
    public void onSucceed(WLDevice device);

    public void onError(WLDevice device, WLDeviceCallbackException e);
}
