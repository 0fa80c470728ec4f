/*
 * Keeps small strings in files in the app's private storage through the Context file APIs: write
 * or replace, read whole, append, delete and list. Every method is static synchronized, so calls
 * in one process serialize on the class lock. Reads and writes report failure only through
 * publicCode.wlog.
 */
package com;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class myStorage {


    /**
     * 存储本地文件
     *
     * @param filename 文件名称
     * @param str      需要保存的字符串
     * @param context  保存的上下文
     */
    public static synchronized void set(String filename, String str, Context context) {
        try {

            // MODE_PRIVATE replaces any existing content of the file; append uses MODE_APPEND
            // instead.
            FileOutputStream fout = context.openFileOutput(filename, Context.MODE_PRIVATE);
            byte[] bytes = str.getBytes();
            fout.write(bytes);
            fout.close();

        } catch (Exception e) {
            // Failures are logged and swallowed, so a caller cannot tell that nothing was written.
            publicCode.wlog("错误:" + e.getMessage());
        }
    }

    /**
     * 获取本地文件存储的内容
     */
    public static synchronized String get(String filename, Context context) {
        // The empty string is returned for a missing file and for any read error, the same as for
        // an empty file.
        String res = "";
        try {
            FileInputStream fin = context.openFileInput(filename);
            // The buffer is sized from available() and filled by a single read, then decoded as
            // UTF-8.
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer, "UTF-8");
            fin.close();
        } catch (Exception e) {

            publicCode.wlog("读取失败：" + e.getMessage());
        }

        return res;
    }


    public static synchronized void append(String filename, String content, Context context) {
        try {
            // MODE_APPEND creates the file when it is absent and otherwise writes after the
            // existing content.
            FileOutputStream fos = context.openFileOutput(filename, Context.MODE_APPEND);
            fos.write(content.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            publicCode.wlog("没有找到StorageKey:" + filename);
        } catch (IOException e) {
            publicCode.wlog("StorageAppend异常：" + e.getMessage());
        }
    }

    /**
     * 移除存储文件
     */
    public static synchronized boolean remove(String filename, Context context) {
        // Returns false when no file was deleted, for example when the name does not exist.
        return context.deleteFile(filename);
    }

    /**
     * 查询应用全部缓存的文件名称
     */
    public static synchronized String[] queryAllFile(Context context) {
        return context.fileList();
    }
}
