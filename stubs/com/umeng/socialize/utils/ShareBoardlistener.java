/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.shareboard.SnsPlatform;

public interface ShareBoardlistener {
    void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media);
}
