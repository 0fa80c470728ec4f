package com.velraria.sdk.listener;

/**
 * 开锁
 *
 */
public interface OnDeviceOpenLockListener {

    /**
     * 错误
     * @param error                 错误码
     */
    void onError(int code, int error, String message);

    /**
     * @param code
     * @param status        锁状态
     */
    void onSucceed(int code, int status);
}
