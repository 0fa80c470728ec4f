/*
 * Thin wrappers over android.util.Log: d and writelog print only when BluetoothManage reports
 * debug logging on, while i and e always print.
 */
package com.velraria.sdk.utils;

import android.util.Log;

import com.velraria.sdk.BluetoothManage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WBleLog {

    public static void d(String tag, String msg) {
        if (BluetoothManage.getInstance().isDebugLog()) {
            Log.d(tag, msg);
        }
    }

    public static void writelog(String sstr) {
            if (BluetoothManage.getInstance().isDebugLog()) {
                Log.d("blesdklog", sstr);
            }
    }





    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Ignores the tag and only prints the stack trace.
     */
    public static synchronized void e(String tag, Exception e) {
        e.printStackTrace();
    }


    public static void writeErrorlog(String param){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        // Frame 1 is the caller of writeErrorlog, so the logged number is the calling line.
        StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
        String result = dateFormat.format(date)+"："+stackTraceElement.getLineNumber()+"行-"+param;
        Log.e("tai",result);
    }
}
