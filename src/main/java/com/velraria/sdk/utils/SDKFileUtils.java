/*
 * Names function-log files as mac_day_functionLog and passes every read, append, delete and
 * last-time save to WWZLSDKFileUtils, so all of these files share its blesdk folder.
 */
package com.velraria.sdk.utils;

import android.content.Context;

import com.solraren.blesdk.base.utils.WWZLSDKFileUtils;

/**
 * Function-call logs and their read times, kept with the SDK's other log files (WWZLSDKFileUtils).
 */
public class SDKFileUtils {

    /**
     * 按天的函数调用日志文件名，如 mac_2024-03-15_functionLog
     */
    public static String createFunctionLogFileName(String mac, String yyyyMMdd) {
        return WWZLSDKFileUtils.createSDKLogFileName(mac, yyyyMMdd, "functionLog");
    }

    /**
     * 追加到当天的日志文件
     */
    public static void saveFunctionDataLog(String content, String fileFullName) {
        WWZLSDKFileUtils.appendData(fileFullName, content);
    }

    /**
     * deviceDate must be in the same form used when the file was created; otherwise the name won't
     * match and the result is null.
     */
    public static String findFunctionData(String mac, String deviceDate) {
        return WWZLSDKFileUtils.findData(createFunctionLogFileName(mac, deviceDate));
    }

    public static void saveLastFunctionLogTime(String mac, String json) {
        WWZLSDKFileUtils.saveLastSDKLogTime(mac, "functionLog", json);
    }

    public static String findLastFunctionLogTime(String mac) {
        return WWZLSDKFileUtils.findLastSDKLogTime(mac, "functionLog");
    }

    public static void deleteFunctionFile(String fileName) {
        WWZLSDKFileUtils.deleteFile(fileName);
    }

    /**
     * Stored as a last-time file under the function name dataCallTime, so in
     * mac_dataCallTime_lastTime.
     */
    public static void saveCompoundDeviceDataCallTime(String mac, String json) {
        WWZLSDKFileUtils.saveLastSDKLogTime(mac, "dataCallTime", json);
    }

    public static String findCompoundDeviceDataCallTime(String mac) {
        return WWZLSDKFileUtils.findLastSDKLogTime(mac, "dataCallTime");
    }

    /**
     * The context is passed on but not used.
     */
    public static String findData(String name, Context context) {
        return WWZLSDKFileUtils.findData(name, context);
    }

    /**
     * The argument order differs from WWZLSDKFileUtils.saveNewData, with data first and name last;
     * the context is not used.
     */
    public static void saveNewData(String data, Context context, String name) {
        WWZLSDKFileUtils.saveNewData(name, data);
    }
}
