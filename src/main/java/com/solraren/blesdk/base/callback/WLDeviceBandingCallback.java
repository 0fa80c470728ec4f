/*
 * Receives the outcome of a device binding request: a binding result on success, or an error
 * exception.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.result.WLDeviceBindingResult;

public interface WLDeviceBandingCallback {
    public void onSucceed(WLDevice device, WLDeviceBindingResult result);

    public void onError(WLDevice device, WLDeviceCallbackException e);
}
