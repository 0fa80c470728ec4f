/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {
    void onStart(SHARE_MEDIA share_media);

    void onComplete(SHARE_MEDIA share_media, int action, Map<String, String> data);

    void onError(SHARE_MEDIA share_media, int action, Throwable throwable);

    void onCancel(SHARE_MEDIA share_media, int action);
}
