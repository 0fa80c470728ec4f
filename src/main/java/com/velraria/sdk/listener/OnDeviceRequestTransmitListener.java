package com.velraria.sdk.listener;

/**
 * 发送消息
 *
 */
public interface OnDeviceRequestTransmitListener {
    /**
     * @param requestCode
     * @param code
     * @param message
     */
    void onError(int requestCode, int code, String message);

    /**
     *
     * @param requestCode
     * @param str
     */
    void onSucceed(int requestCode, String str);

}
