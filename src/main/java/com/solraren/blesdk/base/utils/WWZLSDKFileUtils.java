/*
 * Reads and writes the SDK's UTF-8 text files in a blesdk folder on external storage. Writers
 * replace or append and log failures instead of throwing, while readers return null when a file is
 * absent or unreadable. Day files are named mac_day_key, and deleteMoreThan5dayFile parses the day
 * back out of that name to remove a device's files older than five days.
 */
package com.solraren.blesdk.base.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The SDK's log files, all in one folder on external storage, each named by the caller. A file
 * that does not exist reads as null.
 */
public class WWZLSDKFileUtils {

    /**
     * Five days in milliseconds: 5 × 86,400,000 = 432,000,000.
     */
    private static final long FIVE_DAYS = 5L * 24 * 60 * 60 * 1000;

    static File getDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "blesdk");
        // Creates the folder on every call so a first write finds it; the result of mkdirs is
        // ignored.
        dir.mkdirs();
        return dir;
    }

    private static void write(String name, String data, boolean append) {
        // With append false the file is truncated; with true data goes on its end.
        try (FileOutputStream out = new FileOutputStream(new File(getDir(), name), append)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            WLog.e("保存文件失败 " + name + " " + e.getMessage());
        }
    }

    /**
     * The context is not used; this reads the same file as findData(name).
     */
    public static String findData(String name, Context context) {
        return findData(name);
    }

    public static String findData(String name) {
        File file = new File(getDir(), name);
        try {
            // An absent file gives null rather than an exception.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            WLog.e("读取文件失败 " + name + " " + e.getMessage());
            return null;
        }
    }

    /**
     * 按天的日志文件名，如 mac_2024-03-15_sdk_connect_costTime
     */
    public static String createSDKLogFileName(String mac, String yyMMdd, String key) {
        return mac + "_" + yyMMdd + "_" + key;
    }

    public static void saveNewData(String name, String data) {
        write(name, data, false);
    }

    public static void appendData(String name, String data) {
        write(name, data, true);
    }

    public static boolean deleteFile(String name) {
        return new File(getDir(), name).delete();
    }

    public static void saveDataAccurate(String accurateName, String data) {
        write(accurateName + "_accurate", data, false);
    }

    public static void saveSectionStepData(String name, String json) {
        write(name + "_sectionStep", json, false);
    }

    public static void saveRawGaitData(String name, String json) {
        write(name + "_rawGait", json, false);
    }

    /**
     * One file per device and function with no day in its name, so each save replaces the previous
     * value.
     */
    public static void saveLastSDKLogTime(String mac, String functionName, String json) {
        write(mac + "_" + functionName + "_lastTime", json, false);
    }

    /**
     * 没有保存过时返回 ""
     */
    public static String findLastSDKLogTime(String mac, String functionName) {
        String data = findData(mac + "_" + functionName + "_lastTime");
        return data == null ? "" : data;
    }

    /**
     * 删除该设备 5 天前的按天日志文件
     */
    public static void deleteMoreThan5dayFile(String mac) {
        File[] files = getDir().listFiles();
        if (files == null) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // The day in each name is parsed as a GMT+8 date.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The cutoff is five days before the value long2ymdlong gives for now; files whose day
        // parses earlier are deleted.
        long oldest = WWZLCommonFunc.long2ymdlong(System.currentTimeMillis()) - FIVE_DAYS;
        for (File file : files) {
            String name = file.getName();
            // A name needs the mac, an underscore and the ten characters of yyyy-MM-dd; for a
            // 17-character mac, that is at least 28 characters, with the day at positions 18 to
            // 28.
            if (!name.startsWith(mac + "_") || name.length() < mac.length() + 11) {
                continue;
            }
            try {
                // A name whose ten characters after the mac are not a date throws ParseException
                // and is skipped, such as mac_functionName_lastTime.
                Date day = format.parse(name.substring(mac.length() + 1, mac.length() + 11));
                if (day.getTime() < oldest) {
                    file.delete();
                }
            } catch (ParseException e) {
                // not a day file
            }
        }
    }
}
