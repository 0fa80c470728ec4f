package com.velraria.sdk.listener;

/**
 * 断开设备连接
 *
 */
public interface OnDeviceDisConnectListener {
    /**
     * 错误
     * @param error                 错误码
     */
    void onError(int code, int error, String message);
    /**
     * 断开连接
     */
    void onSucceed(int code, boolean connect);
}
