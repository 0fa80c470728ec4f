/*
 * Wraps android.util.Log; d and writelog output appears only while WWZLBLEManager reports debug
 * logging on, while i and e print regardless.
 */
package com.solraren.blesdk.base.utils;

import android.util.Log;

import com.solraren.blesdk.base.WWZLBLEManager;

public class WLog {
    public static void d(String tag, String msg) {
        if (WWZLBLEManager.getInstance().isDebugLog())
            Log.d(tag, msg);
    }

    public static void writelog(String info) {
        if (WWZLBLEManager.getInstance().isDebugLog())
            Log.d("wlsdklog", info);
    }


    public static void i(String tag, String msg) {
        // Info and error output is always logged.
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg) {
        Log.e("wlsdklog", msg);
    }

    /**
     * Goes through printStackTrace, so the trace reaches standard error rather than Log.
     */
    public synchronized static void e(String tag, Exception e) {
        e.printStackTrace();
    }
}
