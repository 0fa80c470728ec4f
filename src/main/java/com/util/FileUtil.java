/*
 * Gives the path of the clipImage folder under external storage without creating it.
 */
package com.util;

import android.os.Environment;

import java.io.File;

public class FileUtil {

    /**
     * 裁剪图片的保存目录（外部存储下，目录本身由调用方创建）
     */
    public static String getDefalutSaveDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "clipImage").getAbsolutePath();
    }
}
