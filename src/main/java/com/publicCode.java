/*
 * Writes info messages to the Android log under the tag "publicCode".
 */
package com;

import android.util.Log;

/**
 * 公共方法
 */
public class publicCode {

    /**
     * 输出日志
     */
    public static void wlog(String msg) {
        Log.i("publicCode", msg);
    }
}
