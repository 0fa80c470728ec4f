/*
 * Keeps per-device records for a Bluetooth SDK, keyed by MAC: the date function logs were last
 * read, a data call time, and an appended list of connection events. getFunctionLogBean reads the
 * last-read date, creating it as today on first use. It then loads one stored function-log file
 * per day from that date up to today and bundles the entries with a list of file names.
 * deleteHasReadFunctionFileAndReSetLastTime deletes such a list and moves the last-read date to
 * today, so the next collection starts there. Storage and date conversion go through SDKFileUtils
 * and CommonBLEFunc.
 */
package com.velraria.sdk.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solraren.blesdk.base.SDKLogBean;
import com.solraren.blesdk.base.utils.WLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SDKSaveLogUtils {

    /**
     * 86,400,000 ms; the product fits in int before it is widened to long.
     */
    private final static long ONE_DAY = 24 * 60 * 60 * 1000;


    /**
     * Prefixes [ and replaces the last character with ], so the stored text must end with one
     * separator character: {"a":1},{"b":2}, becomes [{"a":1},{"b":2}]. Returns null when nothing
     * is stored for that device and date.
     */
    public static JSONArray getFunction(String Mac, String deviceDate) {
        JSONArray functionJsonArray = null;
        String functionData = SDKFileUtils.findFunctionData(Mac, deviceDate);
        if (functionData != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            String substring = functionData;
            stringBuilder.append(substring);
            int length = stringBuilder.length();
            functionData = stringBuilder.replace(length - 1, length, "]").toString();
            functionJsonArray = (JSONArray) JSONArray.parse(functionData);
        }
        return functionJsonArray;
    }

    public static void saveLastReadFunctionLogTime(String macName, Date date) {
        JSONObject timeObject = new JSONObject();
        timeObject.put("lastTime", CommonBLEFunc.date2ymd(date));
        SDKFileUtils.saveLastFunctionLogTime(macName, timeObject.toJSONString());
    }

    /**
     * On first use for a MAC nothing is stored, so today is saved and the current instant is
     * returned; later calls return the stored day converted by date2long.
     */
    public static long getLastReadFunctionLogTime(String macName) {
        String lastTime = "";
        long returnTime = 0;
        String lastTimeData = SDKFileUtils.findLastFunctionLogTime(macName);
        if (!lastTimeData.equals("")) {
            JSONObject lastTimeJson = JSONObject.parseObject(lastTimeData);
            lastTime = lastTimeJson.getString("lastTime");
            WBleLog.writelog("时间读取");
            returnTime = CommonBLEFunc.date2long(lastTime);
        } else {
            saveLastReadFunctionLogTime(macName, new Date());
            returnTime = System.currentTimeMillis();
            WBleLog.writelog("时间新增");
        }

        return returnTime;
    }

    /**
     * 删除本次读取后文件，和重置保存时间为今天
     */
    public static void deleteHasReadFunctionFileAndReSetLastTime(String Mac, List<String> updateFileList) {
        // An empty list changes nothing, including the stored last-read time.
        if (updateFileList.size() > 0) {
            for (String fileName : updateFileList) {
                SDKFileUtils.deleteFunctionFile(fileName);
            }
            SDKSaveLogUtils.saveLastReadFunctionLogTime(Mac, new Date());
        }
    }

    /**
     * Same deletion, but the last-read time is left unchanged.
     */
    public static void deleteHasReadFunctionFile( List<String> updateFileList) {
        if (updateFileList.size() > 0) {
            for (String fileName : updateFileList) {
                SDKFileUtils.deleteFunctionFile(fileName);
            }
        }
    }


    /**
     * 获取包含事件实体类
     */
    public static SDKLogBean getFunctionLogBean(String Mac, int deviceSupplier) {
        long lastReadTime = getLastReadFunctionLogTime(Mac);
        WBleLog.writelog("functionLog最后时间 " + CommonBLEFunc.long2yy(lastReadTime));
        // Whole days since the last read, plus one for the current day: a last read 2.5 days ago
        // gives (int) 2.5 + 1 = 3, so offsets of 0, 1 and 2 days from lastReadTime are scanned.
        // Reading on the same day gives 1.
        int day = (int) ((System.currentTimeMillis() - lastReadTime) / ONE_DAY) + 1;
        WBleLog.writelog("day  " + day);
        JSONArray functionLogJSONArray = new JSONArray();
        List<String> updateFileList = new ArrayList<>();
        for (int i = 0; i < day; i++) {
            long longDeviceDate = i * ONE_DAY + lastReadTime;
            String yyDeviceDate = CommonBLEFunc.long2yy(longDeviceDate);
            WBleLog.writelog(yyDeviceDate);
            String filename = SDKFileUtils.createFunctionLogFileName(Mac, yyDeviceDate);
            // Every day except the newest is listed for deletion, so the current day's file is
            // read but kept.
            if (i != day - 1) {
                updateFileList.add(filename);
            }
            JSONArray functionLogStr = SDKSaveLogUtils.getFunction(Mac, yyDeviceDate);
            // Days without stored data add no entry, yet their file names stay in the delete list.
            if (functionLogStr != null) {
                JSONObject functionLogJSONObject = new JSONObject();
                functionLogJSONObject.put("deviceMac", Mac);
                functionLogJSONObject.put("deviceDate", yyDeviceDate);
                functionLogJSONObject.put("deviceSupplier", deviceSupplier);
                functionLogJSONObject.put("functionLog", functionLogStr);
                functionLogJSONArray.add(functionLogJSONObject);
            }
        }
        return new SDKLogBean(Mac, "functionLog", functionLogJSONArray, updateFileList);
    }

    public static void saveDeviceDataCallTime(String macName, String calltime) {
        JSONObject timeObject = new JSONObject();
        timeObject.put("callTime", calltime);
        SDKFileUtils.saveCompoundDeviceDataCallTime(macName, timeObject.toJSONString());
    }

    /**
     * Returns the stored call time, or on first use stores and returns the current time. Only the
     * first 10 characters are converted by date2long, and substring throws if the text is shorter.
     */
    public static long getDeviceDataCallTime(String macName) {
        long returnTime = 0;
        String returnStr = "";
        String lastTimeData = SDKFileUtils.findCompoundDeviceDataCallTime(macName);
        if (!lastTimeData.equals("")) {
            JSONObject lastTimeJson = JSONObject.parseObject(lastTimeData);
            returnStr = lastTimeJson.getString("callTime");
            WBleLog.writelog("callTime读取");
        } else {
            returnStr = CommonBLEFunc.long2yyhh(System.currentTimeMillis());
            saveDeviceDataCallTime(macName, returnStr);
            WBleLog.writelog("callTime新增");
        }
        returnTime = CommonBLEFunc.date2long(returnStr.substring(0, 10));
        return returnTime;
    }

    /**
     * Read-append-write: the whole array stored under handConnectLog is parsed, the new entry
     * appended and the array written back. dataTime is in epoch milliseconds. If parsing throws,
     * the error is logged and this entry is not saved.
     */
    public static void saveConnectLogNew(Context context, int terminalType, String accountId, String Mac,
                                         String deviceName, int rssi, int connectState, int deviceSupplier) {

        String string = SDKFileUtils.findData("handConnectLog", context);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("terminalId", terminalType);
        jsonObject.put("accountId", accountId);
        jsonObject.put("deviceName", deviceName);
        jsonObject.put("rssi", rssi);
        jsonObject.put("status", connectState);
        jsonObject.put("deviceMac", Mac);
        jsonObject.put("deviceSupplier", deviceSupplier);
        jsonObject.put("dataTime", System.currentTimeMillis());
        try {
            JSONArray jsArr;
            if (string != null) {
                jsArr = JSONObject.parseArray(string);
            } else {
                jsArr = new JSONArray();
            }
            jsArr.add(jsonObject);
            SDKFileUtils.saveNewData(jsArr.toJSONString(), context, "handConnectLog");
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }
}
