/*
 * Stores BLE SDK timing and diagnostic records as JSON arrays in local files and returns them
 * grouped by day. Each save method reads the file's text through WWZLSDKFileUtils.findData, parses
 * it as a JSONArray or starts an empty one, appends one JSONObject and writes the whole array back
 * with saveNewData. Connect, transmission and packet-loss records get one file per MAC, day and
 * key. Read-info, open-service and battery records share one undated file per MAC. getSDKLogBean
 * walks from the stored last-read time to now, gathers each day's array and lists files that
 * deleteHasReadSDKFileAndReSetLastTime can later remove.
 */
package com.solraren.blesdk.base.utils;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solraren.blesdk.base.SDKLogBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 这个类主要是保存sdk的本次操作，耗时情况，并保存到本地， 如连接，导入数据，丢包率
 */

public class SaveLogUtils {
    /**
     * These three keys serve as the suffix in createSDKLogFileName for day-split files, as the
     * functionName that getSDKLogBean switches on, and as the key under which the last-read time
     * is stored.
     */
    public static final String SDK_CONNECT = "sdk_connect_costTime";//连接
    public static final String SDK_DATA_TRANSMISSION = "sdk_data_transmission_costTime";//数据传输
    public static final String SDK_LOSS_PACKAGE = "sdk_loss_package";//丢包率
    /**
     * The private keys start with an underscore and are appended directly to the MAC, giving one
     * undated file per device that grows until its delete method removes it.
     */
    private static final String SDK_BATTERY = "_sdk_battery";//电量
    private static final String SDK_OPEN_SERVICE = "_sdk_open_service_costTime";//开启uuid(耗时的过程)
    private static final String SDK_READ_INFO = "_sdk_read_info_costTime";//读取版本号，型号，电量，耗时的过程

    /**
     * 86,400,000 milliseconds; getSDKLogBean uses it both to count whole elapsed days and to step
     * from one day's file name to the next.
     */
    private static final long ONE_DAY = 1000L * 60 * 60 * 24;

    /**
     * Values for the type field written by saveConnectLog.
     */
    public static final int CONNECT_SUCCESS = 1;//成功
    public static final int CONNECT_FAIL = 2;//失败
    public static final int DISCONNECT = 3;//断开


    /**
     * 保存连接日志，type:1成功，2失败
     * {
     * "startTime": "2018-12-11 18:25:45",
     * "mac": "...",
     * "costTime": 10759,
     * "type": 2,
     * "endTime": "2018-12-11 18:25:56"
     * "rssi":-80
     * }
     */
    public static void saveConnectLog(String mac, long connectTime, long connectSuccessTime, long costTime, int rssi, int type, Context context) {
        // The day part of the file name comes from connectSuccessTime, not the call time, so a
        // connection ending after midnight lands in the later day's file.
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(connectSuccessTime), SDK_CONNECT), context);
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("startTime", WWZLCommonFunc.long2yyhh(connectTime));
        js.put("endTime", WWZLCommonFunc.long2yyhh(connectSuccessTime));
        js.put("costTime", costTime);
        js.put("type", type);
        js.put("rssi", rssi);
        // Read, append and rewrite: the new record is added to the whole existing array and the
        // full array replaces the file contents.
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(connectSuccessTime), SDK_CONNECT), jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 保存数据的耗时日志（毫秒），记录日志为yy文件夹下多个json记录
     * {
     * "deviceTime": "2018-12-07 14:55:51",
     * "subTime": 56,   计算耗时时间
     * "mac": "...",
     * "parsingTime": 58,
     * "callTime": "2018-12-07 14:55:51",
     * "transmissionTime": 17 ,传输耗时时间
     * "dataByteSize": 20,
     * key:  sport,history,touch.... 此类
     * }
     */
    public static void saveDataCostTimeLog(String mac, String key, Date deviceTime, int dataSize, long transmissionTime, long subTime, long parsingTime) {
        // The file's day comes from the current time, not from deviceTime, so records for older
        // device data still go into today's file.
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(System.currentTimeMillis()), SDK_DATA_TRANSMISSION));
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("key", key);
        js.put("deviceTime", WWZLCommonFunc.date2ymd(deviceTime));
        js.put("dataByteSize", dataSize);
        js.put("transmissionTime", transmissionTime);
        js.put("subTime", subTime);
        js.put("parsingTime", parsingTime);
        js.put("callTime", WWZLCommonFunc.long2yyhh(System.currentTimeMillis()));
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(System.currentTimeMillis()), SDK_DATA_TRANSMISSION), jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 保存数据的耗时日志（毫秒），记录日志为yy文件夹下多个json记录
     * {
     * "startDeviceTime": "2018-12-07 14:55:51",
     * "endDeviceTime": "2018-12-07 14:55:51",
     * "subTime": 56,   计算耗时时间
     * "mac": "...",
     * "parsingTime": 58,
     * "callTime": "2018-12-07 14:55:51",
     * "transmissionTime": 17 ,传输耗时时间
     * "dataByteSize": 20,
     * key:  sport,history,touch.... 此类
     * }
     */
    public static void saveDataCostTimeLog(String mac, String key, Date startDeviceTime, Date endDeviceTime, int dataSize, long transmissionTime, long subTime, long parsingTime) {
        // Writes to the same daily file as the single-date overload, so one transmission file can
        // hold records with either deviceTime or startDeviceTime and endDeviceTime.
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(System.currentTimeMillis()), SDK_DATA_TRANSMISSION));
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("key", key);
        js.put("startDeviceTime", WWZLCommonFunc.date2ymd(startDeviceTime));
        js.put("endDeviceTime", WWZLCommonFunc.date2ymd(endDeviceTime));
        js.put("dataByteSize", dataSize);
        js.put("transmissionTime", transmissionTime);
        js.put("subTime", subTime);
        js.put("parsingTime", parsingTime);
        js.put("callTime", WWZLCommonFunc.long2yyhh(System.currentTimeMillis()));
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(System.currentTimeMillis()), SDK_DATA_TRANSMISSION), jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 丢包率的记录
     */
    public static void saveLossPackageLog(String mac, String key, Date deviceTime, int dataSize, List<Integer> lossIndexes) {
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(System.currentTimeMillis()), SDK_LOSS_PACKAGE));
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("key", key);
        js.put("deviceTime", WWZLCommonFunc.date2ymd(deviceTime));
        js.put("dataByteSize", dataSize);
        // lossIndexes must not be null: size() runs before the try block, so a null list throws
        // out of this method and nothing is saved.
        js.put("lossSize", lossIndexes.size());
        js.put("lossIndexList", lossIndexes);
        js.put("callTime", WWZLCommonFunc.long2yyhh(System.currentTimeMillis()));
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(System.currentTimeMillis()), SDK_LOSS_PACKAGE), jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 读取info的耗时日志记录（毫秒），记录日志为mac文件夹下多个json记录
     */
    public static void saveReadInfoLog(String mac, long costTime, Context context) {
        // Uses an undated file named by MAC plus suffix, so every call appends to the same array;
        // getReadInfoLogJSONArray reads it back and deleteReadInfoLogFile removes it.
        String data = WWZLSDKFileUtils.findData(mac + SDK_READ_INFO, context);
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("costTime", costTime);
        js.put("callTime", WWZLCommonFunc.long2yyhh(System.currentTimeMillis()));
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(mac + SDK_READ_INFO, jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 开启uuid的耗时日志记录（毫秒），记录日志为mac文件夹下多个json记录
     */
    public static void saveOpenServiceLog(String mac, long costTime, Context context) {
        // Same append pattern as saveReadInfoLog, in a separate undated per-MAC file.
        String data = WWZLSDKFileUtils.findData(mac + SDK_OPEN_SERVICE, context);
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("costTime", costTime);
        js.put("callTime", WWZLCommonFunc.long2yyhh(System.currentTimeMillis()));
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(mac + SDK_OPEN_SERVICE, jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 手环电量发生变化记录
     */
    public static void saveBatteryLog(String mac, int battery, Context context) {
        // One entry per call, so the file holds the battery history in call order until
        // deleteBatteryLogFile removes it.
        String data = WWZLSDKFileUtils.findData(mac + SDK_BATTERY, context);
        JSONObject js = new JSONObject();
        js.put("mac", mac);
        js.put("battery", battery);
        js.put("callTime", WWZLCommonFunc.long2yyhh(System.currentTimeMillis()));
        try {
            JSONArray jsArr;
            if (data != null)
                jsArr = JSONObject.parseArray(data);
            else
                jsArr = new JSONArray();
            jsArr.add(js);
            WWZLSDKFileUtils.saveNewData(mac + SDK_BATTERY, jsArr.toJSONString());
        } catch (Exception e) {
            WLog.e("json 解析异常" + e.getMessage());
        }
    }

    /**
     * 返回mac yyMMdd 文件下JSONArray
     */
    private static JSONArray getConnectLogJSONArray(String mac, String yyMMdd) {
        // Returns null both when the file is missing and when its text fails to parse, so
        // getSDKLogBean skips that day in either case.
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, yyMMdd, SDK_CONNECT));
        if (data != null) {
            try {
                return JSONObject.parseArray(data);
            } catch (Exception e) {
                WLog.e("json 解析异常" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 返回mac yyMMdd 文件下JSONArray
     */
    private static JSONArray getDataCostTimeLogJSONArray(String mac, String yyMMdd) {
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, yyMMdd, SDK_DATA_TRANSMISSION));
        if (data != null) {
            try {
                return JSONObject.parseArray(data);
            } catch (Exception e) {
                WLog.e("json 解析异常" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 返回mac yyMMdd 文件下JSONArray
     */
    private static JSONArray getLossPackageLogJSONArray(String mac, String yyMMdd) {
        String data = WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName(mac, yyMMdd, SDK_LOSS_PACKAGE));
        if (data != null) {
            try {
                return JSONObject.parseArray(data);
            } catch (Exception e) {
                WLog.e("json 解析异常" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 返回mac文件夹下JSONArray
     */
    public static JSONArray getReadInfoLogJSONArray(String mac) {
        // Returns the whole undated file with no date filtering, or null if it is absent or
        // unparsable.
        String data = WWZLSDKFileUtils.findData(mac + SDK_READ_INFO);
        if (data != null) {
            try {
                return JSONObject.parseArray(data);
            } catch (Exception e) {
                WLog.e("json 解析异常" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 返回mac文件夹下JSONArray
     */
    public static JSONArray getOpenServiceLogJSONArray(String mac) {
        String data = WWZLSDKFileUtils.findData(mac + SDK_OPEN_SERVICE);
        if (data != null) {
            try {
                return JSONObject.parseArray(data);
            } catch (Exception e) {
                WLog.e("json 解析异常" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * 返回mac文件夹下JSONArray,电量变化记录
     */
    public static JSONArray getBatteryLogJSONArray(String mac) {
        String data = WWZLSDKFileUtils.findData(mac + SDK_BATTERY);
        if (data != null) {
            try {
                return JSONObject.parseArray(data);
            } catch (Exception e) {
                WLog.e("json 解析异常" + e.getMessage());
            }
        }
        return null;
    }


    /**
     * 删除 mac yyMMdd下的文件
     */
    public static boolean deleteConnectLogFile(String mac, String yyMMdd) {
        // Passes on whatever boolean deleteFile reports for that day's connect file.
        return WWZLSDKFileUtils.deleteFile(WWZLSDKFileUtils.createSDKLogFileName(mac, yyMMdd, SDK_CONNECT));
    }

    /**
     * 删除 mac yyMMdd下的文件，为data_cost日志
     */
    public static boolean deleteDataCostTimeLogFile(String mac, String yyMMdd) {
        return WWZLSDKFileUtils.deleteFile(WWZLSDKFileUtils.createSDKLogFileName(mac, yyMMdd, SDK_DATA_TRANSMISSION));
    }

    /**
     * 删除 mac yyMMdd下的文件，为丢包日志
     */
    public static boolean deleteLossPackageLogFile(String mac, String yyMMdd) {
        return WWZLSDKFileUtils.deleteFile(WWZLSDKFileUtils.createSDKLogFileName(mac, yyMMdd, SDK_LOSS_PACKAGE));
    }

    /**
     * 删除 mac文件夹下的文件
     */
    public static boolean deleteReadInfoLogFile(String mac) {
        return WWZLSDKFileUtils.deleteFile(mac + SDK_READ_INFO);
    }

    /**
     * 删除 mac文件夹下的文件
     */
    public static boolean deleteOpenServiceLogFile(String mac) {
        return WWZLSDKFileUtils.deleteFile(mac + SDK_OPEN_SERVICE);
    }

    /**
     * 删除 mac文件夹下的文件
     */
    public static boolean deleteBatteryLogFile(String mac) {
        return WWZLSDKFileUtils.deleteFile(mac + SDK_BATTERY);
    }


    /**
     * 保存原始的数据
     */
    public static void saveDataAccurateLog(String data, String accurateName) {
        // Passes accurateName first and data second to saveDataAccurate, the reverse of this
        // method's parameter order.
        WWZLSDKFileUtils.saveDataAccurate(accurateName, data);
    }

    /**
     * 保存该日期下的 分段步数原始数据
     */
    public static void saveOriginalSectionStepData(String mac, Date deviceDate, List<String> originalSectionStepList) {
        // No read-append step here: each call writes its own record under a name built from MAC,
        // formatted call time and formatted device date.
        JSONObject js = new JSONObject();
        String deviceDateString = WWZLCommonFunc.date2ymd(deviceDate);
        js.put("mac", mac);
        js.put("deviceTime", deviceDateString);
        js.put("originalSectionStepList", originalSectionStepList);
        String callDate = WWZLCommonFunc.long2yyhh(System.currentTimeMillis());
        js.put("callTime", callDate);
        WWZLSDKFileUtils.saveSectionStepData(mac + "_" + callDate + "_" + deviceDateString, js.toJSONString());
    }

    /**
     * Map-based variant of saveOriginalSectionStepData.
     */
    public static void saveOriginalSectionStepDataMap(String mac, Date deviceDate, Map<Integer, String> originalSectionStepMap) {
        JSONObject js = new JSONObject();
        String deviceDateString = WWZLCommonFunc.date2ymd(deviceDate);
        js.put("mac", mac);
        js.put("deviceTime", deviceDateString);
        js.put("originalSectionStepMap", originalSectionStepMap);
        String callDate = WWZLCommonFunc.long2yyhh(System.currentTimeMillis());
        js.put("callTime", callDate);
        // The trailing "_map" keeps this record's name apart from the list variant's name for the
        // same MAC, call time and device date.
        WWZLSDKFileUtils.saveSectionStepData(mac + "_" + callDate + "_" + deviceDateString + "_map", js.toJSONString());
    }

    /**
     * 保存该日期下的 频率原始数据
     */
    public static void saveOriginalRawGaitData(String mac, Date deviceDate, List<String> originalRawGaitDataList) {
        JSONObject js = new JSONObject();
        String deviceDateString = WWZLCommonFunc.date2ymd(deviceDate);
        js.put("mac", mac);
        js.put("deviceTime", deviceDateString);
        js.put("originalRawGaitList", originalRawGaitDataList);
        // The list must not be null, since size() is called directly and nothing catches the
        // exception.
        js.put("originalRawGaitSize", originalRawGaitDataList.size());
        String callDate = WWZLCommonFunc.long2yyhh(System.currentTimeMillis());
        js.put("callTime", callDate);
        WWZLSDKFileUtils.saveRawGaitData(mac + "_" + callDate + "_" + deviceDateString, js.toJSONString());
    }


    /**
     * 保存对外的最后读取时间
     */
    public static void saveLastReadSDKLogTime(String mac, String functionName, Date deviceDate) {
        // Only the lastTime field is kept, formatted by date2ymd; getLastReadSDKLogTime parses it
        // back with date2long, so the stored precision is whatever that format holds.
        JSONObject js = new JSONObject();
        String deviceDateString = WWZLCommonFunc.date2ymd(deviceDate);
        js.put("lastTime", deviceDateString);
        WWZLSDKFileUtils.saveLastSDKLogTime(mac, functionName, js.toJSONString());
    }

    /**
     * 获取对外的最后读取时间
     */
    public static long getLastReadSDKLogTime(String mac, String functionName) {
        String lastReadSDKLogTimeJS = WWZLSDKFileUtils.findLastSDKLogTime(mac, functionName);
        // An empty string means no stored time for this MAC and function. The first call stores
        // now and returns now, so getSDKLogBean then counts zero elapsed days.
        if (!lastReadSDKLogTimeJS.equals("")) {
            JSONObject jsonObject = JSONObject.parseObject(lastReadSDKLogTimeJS);
            String lastReadSDKLogTime = jsonObject.getString("lastTime");
            WLog.writelog("时间读取");
            return WWZLCommonFunc.date2long(lastReadSDKLogTime);
        } else {
            saveLastReadSDKLogTime(mac, functionName, new Date());
            WLog.writelog("时间新增");
            return System.currentTimeMillis();
        }
    }

    /**
     * 获取连接日志bean
     */
    public static SDKLogBean getConnectSDKLogBean(String mac, int deviceSupplier) {
        // The two-argument overloads pass false, so they do not add the extra day that
        // isUploadCurrenDay adds in getSDKLogBean.
        return getSDKLogBean(mac, deviceSupplier, SDK_CONNECT, false);
    }

    /**
     * 获取传输日志bean
     */
    public static SDKLogBean getTransmissionSDKLogBean(String mac, int deviceSupplier) {
        return getSDKLogBean(mac, deviceSupplier, SDK_DATA_TRANSMISSION, false);
    }

    /**
     * 获取丢包日志bean
     */
    public static SDKLogBean getLossPackageSDKLogBean(String mac, int deviceSupplier) {
        return getSDKLogBean(mac, deviceSupplier, SDK_LOSS_PACKAGE, false);
    }

    /**
     * 获取连接日志bean
     */
    public static SDKLogBean getConnectSDKLogBean(String mac, int deviceSupplier, boolean isUploadCurrenDay) {
        return getSDKLogBean(mac, deviceSupplier, SDK_CONNECT, isUploadCurrenDay);
    }

    /**
     * 获取传输日志bean
     */
    public static SDKLogBean getTransmissionSDKLogBean(String mac, int deviceSupplier, boolean isUploadCurrenDay) {
        return getSDKLogBean(mac, deviceSupplier, SDK_DATA_TRANSMISSION, isUploadCurrenDay);
    }

    /**
     * 获取丢包日志bean
     */
    public static SDKLogBean getLossPackageSDKLogBean(String mac, int deviceSupplier, boolean isUploadCurrenDay) {
        return getSDKLogBean(mac, deviceSupplier, SDK_LOSS_PACKAGE, isUploadCurrenDay);
    }

    /**
     * 获取电量变化日志bean
     */
    public static SDKLogBean getBatterySDKLogBean(String mac) {
        // Unlike the dated logs, this reads the whole battery file with no date window; the array
        // is null if the file is missing or unparsable, and the single file name lets
        // deleteHasReadSDKFile remove it.
        SDKLogBean sdkLogBean = new SDKLogBean(mac, SDK_BATTERY);
        JSONArray batteryLogJSONArray = getBatteryLogJSONArray(mac);
        sdkLogBean.setLogJSONArray(batteryLogJSONArray);
        ArrayList<String> name = new ArrayList<>();
        name.add(mac + SDK_BATTERY);
        sdkLogBean.setLogFileNameList(name);
        sdkLogBean.setFunctionName(SDK_BATTERY);
        return sdkLogBean;
    }

    /**
     * 第三方读取日志，保存最后日期为当前日期，删除所有已读文件
     */
    public static void deleteHasReadSDKFileAndReSetLastTime(String mac, String functionName, List<String> logFileNameList) {
        // The last-read time is reset only when at least one name is given. If getSDKLogBean
        // covered one day, its list is empty, so neither deletion nor reset happens.
        if (logFileNameList.size() > 0) {
            for (String fileName : logFileNameList) {
                WWZLSDKFileUtils.deleteFile(fileName);
            }
            saveLastReadSDKLogTime(mac, functionName, new Date());
        }
    }

    /**
     * Deletes the listed files without touching the stored last-read time.
     */
    public static void deleteHasReadSDKFile(List<String> logFileNameList) {
        if (logFileNameList.size() > 0) {
            for (String fileName : logFileNameList) {
                WWZLSDKFileUtils.deleteFile(fileName);
            }
        }
    }

    /**
     * 超过五天日志清理
     */
    public static void deleteMoreThan5dayLogFileAndReSetLastTime(String mac, String functionName) {
        // The new last-read time is saved before deleteMoreThan5dayFile runs for this MAC.
        saveLastReadSDKLogTime(mac, functionName, new Date());//重新保存日期
        WWZLSDKFileUtils.deleteMoreThan5dayFile(mac);
    }


    /**
     * 获取自上次读取以来的日志
     */
    private static SDKLogBean getSDKLogBean(String mac, int deviceSupplier, String functionName, boolean isUploadCurrenDay) {
        // If no time was stored, this also stores the current time as a side effect.
        long lastReadSDKLogTime = getLastReadSDKLogTime(mac, functionName);
        WLog.writelog("最后时间 " + WWZLCommonFunc.long2yy(lastReadSDKLogTime));
        // Integer division keeps only whole days. Example: last read 2.5 days ago gives
        // 216,000,000 / 86,400,000 = 2.
        long timestamp = (System.currentTimeMillis() - lastReadSDKLogTime) / ONE_DAY;
        int day = (int) timestamp;
        // Adds one more day so the day holding the current time is included. In the example, day
        // becomes 3 and covers the last-read day plus the next two.
        if (isUploadCurrenDay)
            day = day + 1;
        WLog.writelog("day  " + day);
        JSONArray jsonArray = new JSONArray();
        List<String> deleteFileNameList = new ArrayList<>();//要删除的文件名称
        // Day i's file is dated lastReadSDKLogTime plus i days. With day 0, for a read less than a
        // day ago and no extra day, the loop is skipped and the bean is empty.
        for (int i = 0; i < day; i++) {
            long timeLong = lastReadSDKLogTime + ONE_DAY * i;
            String yyMMdd = WWZLCommonFunc.long2yy(timeLong);
            WLog.writelog(yyMMdd);
            String fileName = WWZLSDKFileUtils.createSDKLogFileName(mac, WWZLCommonFunc.long2yy(timeLong), functionName);
            // The last iterated day is kept out of the delete list. With day 3, files for i 0 and
            // 1 are listed and i 2 stays.
            if (i != day - 1) {//防止最后一天的被删除
                deleteFileNameList.add(fileName);
            }

            switch (functionName) {
                case SDK_CONNECT:
                    JSONArray connectLogJSONArray = getConnectLogJSONArray(mac, yyMMdd);
                    // A null array is left out of the result, but the day's file name was already
                    // added to the delete list above.
                    if (connectLogJSONArray != null) {
                        JSONObject js = new JSONObject();
                        js.put("deviceMac", mac);
                        js.put("deviceDate", yyMMdd);
                        js.put("deviceSupplier", deviceSupplier);
                        js.put("connectLog", connectLogJSONArray);
                        jsonArray.add(js);
                    }
                    break;
                case SDK_DATA_TRANSMISSION:
                    JSONArray dataCostTimeLogJSONArray = getDataCostTimeLogJSONArray(mac, yyMMdd);
                    if (dataCostTimeLogJSONArray != null) {
                        JSONObject js = new JSONObject();
                        js.put("deviceMac", mac);
                        js.put("deviceDate", yyMMdd);
                        js.put("deviceSupplier", deviceSupplier);
                        js.put("consumeLog", dataCostTimeLogJSONArray);
                        jsonArray.add(js);
                    }
                    break;
                case SDK_LOSS_PACKAGE:
                    JSONArray lossPackageLogJSONArray = getLossPackageLogJSONArray(mac, yyMMdd);
                    if (lossPackageLogJSONArray != null) {
                        JSONObject js = new JSONObject();
                        js.put("deviceMac", mac);
                        js.put("deviceDate", yyMMdd);
                        js.put("deviceSupplier", deviceSupplier);
                        js.put("lossLog", lossPackageLogJSONArray);
                        jsonArray.add(js);
                    }
                    break;
            }
        }
        // Only writes each listed name to the debug log; the list itself is not changed.
        for (int i = 0; i < deleteFileNameList.size(); i++) {
            WLog.writelog("name " + deleteFileNameList.get(i));
        }

        // Deletion is left to the caller: the bean carries the per-day entries and the file names
        // that deleteHasReadSDKFileAndReSetLastTime or deleteHasReadSDKFile can remove.
        return new SDKLogBean(mac, functionName, jsonArray, deleteFileNameList);
    }


}
