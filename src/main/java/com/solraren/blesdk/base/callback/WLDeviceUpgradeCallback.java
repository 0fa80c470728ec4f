/*
 * Tracks a device upgrade: progress as current size and percent, then success or an error.
 */
package com.solraren.blesdk.base.callback;

import com.solraren.blesdk.base.WLDevice;

public interface WLDeviceUpgradeCallback {
    public void onSuccess(WLDevice device);

    public void onError(WLDevice device, WLDeviceCallbackException e);

    public void onProgress(WLDevice device, int currentSize, float percent);
}
