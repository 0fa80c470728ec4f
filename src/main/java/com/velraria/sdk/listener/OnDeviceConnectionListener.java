package com.velraria.sdk.listener;

import com.solraren.blesdk.base.WLDevice;
import com.solraren.blesdk.base.callback.WLDeviceCallbackException;
import com.solraren.blesdk.base.callback.WLDeviceConnectCallback;

/**
 * 	设备相关操作
 * 
 */
public interface OnDeviceConnectionListener extends WLDeviceConnectCallback {
    /**
     * 扫描设备异常
     *
     * @param callback
     */
    void onScanError(WLDeviceCallbackException callback);

    /**
     * 扫描到设备
     *
     * @param device
     */
    void onScanSuccess(WLDevice device);

    /**
     * 已停止扫描
     */
    void onStop();
}
