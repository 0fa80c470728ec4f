/*
 * Writes error messages to the Android log under the fixed tag "LogUtils".
 */
package com.util;

import android.util.Log;

public class LogUtils {

    public static void e(String msg) {
        Log.e("LogUtils", msg);
    }
}
