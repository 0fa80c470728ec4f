/*
 * Reports the outcome of a time sync command: plain success or an error.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;

public interface WLDeviceSyncTimeCommandCallback {
    public void onSuccess(WLDevice device);

    public void onError(WLDevice device, WLDeviceCallbackException e);
}
