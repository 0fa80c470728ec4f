/*
 * Sends SDK status notices as broadcasts that share the action wwzl.sdk.notify and differ in the
 * integer code extra, so a receiver registered for that action switches on code. Codes 201 to 204
 * report device-list and UI events and carry no other data. Codes 301 to 303 report a device's
 * background data read and also carry its mac, and 302 adds a progress value. Each call builds a
 * new Intent and sends it at once through the given Context.
 */
package com.velraria.sdk.utils;

import android.content.Context;
import android.content.Intent;

/**
 * SDK推送消息
 */
public class SDKBroadcastUtil {

    // --------------- 设备 -------------------------

    /**
     * 设备列表改变
     *
     * @param context
     */
    public static void sendDeviceListChangeBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        // 201 through 204 are told apart only by this value, since these intents carry no other
        // extras.
        intent.putExtra("code", 201);
        context.sendBroadcast(intent);
    }

    /**
     * 没有设备需要更新
     *
     * @param context
     */
    public static void sendNoDeviceListBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        intent.putExtra("code", 202);
        context.sendBroadcast(intent);
    }

    /**
     * 获取设备列表异常
     *
     * @param context
     */
    public static void sendDeviceListErrorBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        intent.putExtra("code", 203);
        context.sendBroadcast(intent);
    }

    /**
     * 通知UI更新
     *
     * @param context
     */
    public static void sendNotifyUIBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        intent.putExtra("code", 204);
        context.sendBroadcast(intent);
    }

    // --------------- 后台 -------------------------

    /**
     * 开始读取后台数据
     *
     * @param context
     */
    public static void sendStartReadDeviceDataBroadcast(Context context, String mac) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        intent.putExtra("code", 301);
        // The mac extra names the device, since the code alone does not identify one.
        intent.putExtra("mac", mac);
        context.sendBroadcast(intent);
    }

    /**
     * 后台数据同步进度
     *
     * @param context
     */
    public static void sendReadDeviceDataProgressBroadcast(Context context, String mac, int progress) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        intent.putExtra("code", 302);
        // The progress value is sent as given; no range is checked here.
        intent.putExtra("progress", progress);
        intent.putExtra("mac", mac);
        context.sendBroadcast(intent);
    }

    /**
     * 后台读取数据完成
     *
     * @param context
     */
    public static void sendReadDeviceDataCompleteBroadcast(Context context, String mac) {
        Intent intent = new Intent();
        intent.setAction("wwzl.sdk.notify");
        intent.putExtra("code", 303);
        intent.putExtra("mac", mac);
        context.sendBroadcast(intent);
    }

}
