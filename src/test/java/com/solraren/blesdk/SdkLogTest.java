/*
 * Writes the SDK's battery, connect and function-call logs in a Robolectric app context and reads
 * them back. It checks which files the readers report, and which ones deletion and the five-day
 * purge remove. It also covers per-device last-read times, the mapping of error codes with its
 * broadcast, preference defaults and the progress broadcast. Each test writes under its own device
 * id, M1 to M8.
 */
package com.solraren.blesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.solraren.blesdk.base.SDKLogBean;
import com.solraren.blesdk.base.utils.SaveLogUtils;
import com.solraren.blesdk.base.utils.WWZLCommonFunc;
import com.solraren.blesdk.base.utils.WWZLSDKFileUtils;
import com.velraria.sdk.BluetoothManage;
import com.velraria.sdk.utils.BLESDKSP;
import com.velraria.sdk.utils.CommonBLEFunc;
import com.velraria.sdk.utils.ErrorCodeUtil;
import com.velraria.sdk.utils.SDKBroadcastUtil;
import com.velraria.sdk.utils.SDKSaveLogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {
    /**
     * One day in milliseconds, used to place records whole days before now.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void batteryLogsReadBackAsRecordsWithTheirFile() {
        SaveLogUtils.saveBatteryLog("M1", 80, context);
        SaveLogUtils.saveBatteryLog("M1", 79, context);
        SDKLogBean bean = SaveLogUtils.getBatterySDKLogBean("M1");
        // Both readings land in one record array in the order written, so 79 sits at index 1.
        assertEquals(2, bean.getLogJSONArray().size());
        assertEquals(79, bean.getLogJSONArray().getJSONObject(1).getIntValue("battery"));
        // All battery readings of a device share one undated file, which is why the five-day purge
        // in filesOlderThanFiveDaysAreDeleted leaves it alone.
        assertEquals(List.of("M1_sdk_battery"), bean.getLogFileNameList());
        SaveLogUtils.deleteHasReadSDKFile(bean.getLogFileNameList());
        // Once its files are deleted, the reader gives null rather than an empty array.
        assertEquals(null, SaveLogUtils.getBatteryLogJSONArray("M1"));
    }

    @Test
    public void connectLogsOfTheLastDaysAreCollectedAndTheReadFilesDeleted() {
        long now = System.currentTimeMillis();
        // Marks the connect log as last read three days ago, which is before both records written
        // below.
        SaveLogUtils.saveLastReadSDKLogTime("M2", SaveLogUtils.SDK_CONNECT, new Date(now - 3 * DAY));
        SaveLogUtils.saveConnectLog("M2", now - 2 * DAY - 5000, now - 2 * DAY, 5000, -60, SaveLogUtils.CONNECT_SUCCESS, context);
        // Each record goes to the file of its own day, which gives M2 two day files.
        SaveLogUtils.saveConnectLog("M2", now - DAY - 3000, now - DAY, 3000, -70, SaveLogUtils.CONNECT_FAIL, context);

        SDKLogBean bean = SaveLogUtils.getConnectSDKLogBean("M2", 10);
        JSONArray days = bean.getLogJSONArray();
        // There is one entry per day, oldest first, each with its deviceDate and a connectLog
        // array of that day's records.
        assertEquals(2, days.size());
        assertEquals(WWZLCommonFunc.long2yy(now - 2 * DAY), days.getJSONObject(0).getString("deviceDate"));
        assertEquals(-70, days.getJSONObject(1).getJSONArray("connectLog").getJSONObject(0).getIntValue("rssi"));
        // the newest day read may still grow, so it is kept
        String twoDaysAgo = WWZLSDKFileUtils.createSDKLogFileName("M2", WWZLCommonFunc.long2yy(now - 2 * DAY), SaveLogUtils.SDK_CONNECT);
        String yesterday = WWZLSDKFileUtils.createSDKLogFileName("M2", WWZLCommonFunc.long2yy(now - DAY), SaveLogUtils.SDK_CONNECT);
        assertTrue(bean.getLogFileNameList().contains(twoDaysAgo));
        assertFalse(bean.getLogFileNameList().contains(yesterday));

        SaveLogUtils.deleteHasReadSDKFile(bean.getLogFileNameList());
        // After deletion the file from two days ago is gone, while yesterday's file, which was
        // never listed, can still be read.
        assertEquals(null, WWZLSDKFileUtils.findData(twoDaysAgo));
        assertTrue(WWZLSDKFileUtils.findData(yesterday, context) != null);
    }

    @Test
    public void filesOlderThanFiveDaysAreDeleted() {
        long now = System.currentTimeMillis();
        SaveLogUtils.saveConnectLog("M3", now - 7 * DAY, now - 7 * DAY, 1, -1, SaveLogUtils.CONNECT_SUCCESS, context);
        SaveLogUtils.saveConnectLog("M3", now - DAY, now - DAY, 1, -1, SaveLogUtils.CONNECT_SUCCESS, context);
        SaveLogUtils.saveBatteryLog("M3", 50, context);
        // Removes the connect file from seven days ago but keeps yesterday's; the undated battery
        // file is not touched.
        SaveLogUtils.deleteMoreThan5dayLogFileAndReSetLastTime("M3", SaveLogUtils.SDK_CONNECT);
        assertEquals(null, WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName("M3", WWZLCommonFunc.long2yy(now - 7 * DAY), SaveLogUtils.SDK_CONNECT)));
        assertTrue(WWZLSDKFileUtils.findData(WWZLSDKFileUtils.createSDKLogFileName("M3", WWZLCommonFunc.long2yy(now - DAY), SaveLogUtils.SDK_CONNECT)) != null);
        assertTrue("not a day file", SaveLogUtils.getBatteryLogJSONArray("M3") != null);
    }

    @Test
    public void functionCallsWrittenByBluetoothManageReadBack() {
        BluetoothManage.getInstance().saveFunctionCallLog("M4", "openLock", 1, "true", "");
        BluetoothManage.getInstance().saveFunctionCallLog("M4", "disconnect", 0, "", "DEVICE_NOT_EXISTS");
        // Function calls are read back by day, using the date text long2yy gives, in the order
        // they were saved. A day with no calls gives null.
        JSONArray calls = SDKSaveLogUtils.getFunction("M4", CommonBLEFunc.long2yy(System.currentTimeMillis()));
        assertEquals(2, calls.size());
        assertEquals("openLock", calls.getJSONObject(0).getString("functionName"));
        assertEquals("DEVICE_NOT_EXISTS", calls.getJSONObject(1).getString("errorMsg"));
        assertEquals(null, SDKSaveLogUtils.getFunction("M4", "2000-01-01"));
    }

    @Test
    public void lastReadTimeRoundTripsAsThatDay() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        day.clear();
        day.set(2024, Calendar.MARCH, 15);
        // Saving 10:00 on 15 March 2024 in GMT+8 reads back as the midnight that starts that day
        // in GMT+8, so only the day is kept.
        SDKSaveLogUtils.saveLastReadFunctionLogTime("M5", new Date(day.getTimeInMillis() + 10 * 3600 * 1000L));
        assertEquals(day.getTimeInMillis(), SDKSaveLogUtils.getLastReadFunctionLogTime("M5"));
        // M6 was never saved, so the getter falls back to about the current time, with 5 seconds
        // of slack allowed.
        long first = SDKSaveLogUtils.getLastReadFunctionLogTime("M6");
        assertTrue("a device never read starts from now", Math.abs(first - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void timeoutMapsTo701AndTellsTheIndexPage() {
        // Code 400 becomes 701 and also sends a broadcast. The last recorded broadcast must be
        // indexReceiver carrying the mac, while 502 passes through unchanged.
        assertEquals(701, ErrorCodeUtil.getErrorCode(context, "M7", 400));
        Intent sent = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals("indexReceiver", sent.getAction());
        assertEquals("M7", sent.getStringExtra("mac"));
        assertEquals(502, ErrorCodeUtil.getErrorCode(context, "M7", 502));
    }

    @Test
    public void dateHelpersPreferencesAndSdkBroadcasts() {
        long afternoon = CommonBLEFunc.str2long("2021-03-05 15:30:00");
        // getDay cuts 15:30 back to the midnight that starts the same day. long2yyhh writes the
        // time in the same text form that str2long reads.
        assertEquals(CommonBLEFunc.str2long("2021-03-05 00:00:00"), CommonBLEFunc.getDay(afternoon));
        assertEquals("2021-03-05 15:30:00", WWZLCommonFunc.long2yyhh(afternoon));
        assertEquals("unparseable text is the epoch", 0, CommonBLEFunc.date2long("yesterday"));

        // Missing keys give an empty string or -1. Clearing the store named by cacheName drops the
        // M8 put just before it.
        assertEquals("", BLESDKSP.getAsString(context, "mac"));
        assertEquals(Integer.valueOf(-1), BLESDKSP.getAsInt(context, "count"));
        BLESDKSP.putAsString(context, "mac", "M8");
        BLESDKSP.clear(context, BLESDKSP.cacheName);
        assertEquals("", BLESDKSP.getAsString(context, "mac"));

        // A read-progress broadcast goes out as wwzl.sdk.notify with code 302 and the given
        // progress, here 40.
        SDKBroadcastUtil.sendReadDeviceDataProgressBroadcast(context, "M8", 40);
        Intent sent = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals("wwzl.sdk.notify", sent.getAction());
        assertEquals(302, sent.getIntExtra("code", 0));
        assertEquals(40, sent.getIntExtra("progress", 0));
    }
}
