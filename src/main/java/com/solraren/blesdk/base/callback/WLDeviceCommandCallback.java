/*
 * Generic callback for a device command, delivering a typed command result on success or an
 * exception on failure.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.result.WLDeviceCommandResult;

public interface WLDeviceCommandCallback<T extends WLDeviceCommandResult> {
    public void onSuccess(WLDevice device, T response);

    public void onError(WLDevice device, WLDeviceCallbackException e);
}
