/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.File;

/**
 * An image given as a bitmap, or as text: a URL or path, or base64 data.
 */
public class UMImage {
    private final String source;
    private final Bitmap bitmap;
    private UMImage thumb;

    public UMImage(Context context, String source) {
        this.source = source;
        this.bitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.source = null;
        this.bitmap = bitmap;
    }

    /**
     * This stub only stores the thumbnail and share() never sends it, while the Umeng SDK shares
     * it with the image.
     */
    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /**
     * The image as a Uri when it was given as a URL or the path of a file, else null.
     */
    public Uri asUri() {
        if (source != null && source.contains("://")) {
            return Uri.parse(source);
        }
        return source != null && new File(source).isFile() ? Uri.fromFile(new File(source)) : null;
    }

    /**
     * The image as a bitmap, decoding base64 text; null when it can't be decoded.
     */
    public Bitmap asBitmap() {
        if (bitmap != null || source == null) {
            return bitmap;
        }
        try {
            byte[] data = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
