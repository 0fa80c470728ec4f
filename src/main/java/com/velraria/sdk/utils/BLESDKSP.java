/*
 * Wraps one private SharedPreferences file, named by cacheName, that stores strings, ints and
 * booleans by key. Each call looks the file up again through the Context. Every write commits
 * synchronously, so the calling thread waits for the disk write and a later read sees the new
 * value. Getters return a fixed or caller-given default when the key is absent, and clear is the
 * only method that can act on a file other than cacheName.
 */
package com.velraria.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BLESDKSP {
    /**
     * The preferences file used by every get and put method here; clear takes its own name
     * instead.
     */
    public static final String cacheName = "blesdkbd";

    /**
     * 添加string
     *
     * @param ctx
     * @param key
     * @param value
     */
    public static void putAsString(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // commit finishes the write before returning and reports success as a boolean, which is
        // ignored here.
        edit.commit();
    }

    /**
     * 获取string
     *
     * @param ctx
     * @param key
     * @return
     */
    public static String getAsString(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        // An absent key returns "".
        String value = sp.getString(key, "");
        return value;
    }

    /**
     * 获取int
     * @return
     */
    public static Integer getAsInt(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        // An absent key returns -1, so a stored -1 reads the same as a missing key. getInt throws
        // ClassCastException if the key holds a value of another type.
        Integer value = sp.getInt(key, -1);
        return value;
    }

    /**
     * 获取int
     * @return
     */
    public static Integer getAsInt(Context ctx, String key,int defaultVlaue) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        // The caller's default is returned only when the key is absent.
        Integer value = sp.getInt(key, defaultVlaue);
        return value;
    }

    /**
     * 添加int
     *
     * @param ctx
     * @param key
     * @param value
     */
    public static void putAsInt(Context ctx, String key, int value) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.commit();

    }

    /**
     * 得到boolean
     * @return
     */
    public static Boolean getAsBoolean(Context ctx, String key,boolean defaultVlaue) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        Boolean value = sp.getBoolean(key, defaultVlaue);
        return value;
    }

    /**
     * 获取boolean 默认false  使用前确认是否存在对应的key
     * @return
     */
    public static Boolean getAsBoolean(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        // An absent key and a stored false both return false; use the overload with a default, or
        // check contains first, to tell them apart.
        Boolean value = sp.getBoolean(key, false);
        return value;
    }

    /**
     * 保存boolean
     *
     * @param ctx
     * @param key
     * @param value
     */
    public static void putAsBoolean(Context ctx, String key, boolean value) {
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        edit.commit();

    }

    /**
     * 清除某个cacheName下的所有数据
     * @param ctx
     * @param cacheName
     */
    public static void clear(Context ctx, String cacheName) {
        // The cacheName parameter hides the field, so this clears whichever file the caller names;
        // pass BLESDKSP.cacheName to clear the file the other methods use.
        SharedPreferences sp = ctx.getSharedPreferences(cacheName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();

    }

}
