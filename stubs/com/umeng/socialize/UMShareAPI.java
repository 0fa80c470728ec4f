/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Installed-app checks and sign-in. Sign-in needs the platforms' servers, which can't be had
 * here: getPlatformInfo always answers onError, so no platform becomes authorized.
 */
public class UMShareAPI {
    private static UMShareAPI instance;
    private final Set<SHARE_MEDIA> authorized = EnumSet.noneOf(SHARE_MEDIA.class);
    private UMShareConfig config;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Whether the platform's app is installed on this device.
     */
    public boolean isInstall(Activity activity, SHARE_MEDIA media) {
        if (media == null) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo(media.getPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This stub stores the config but never reads it, while the Umeng SDK acts on it, for example
     * to ask for sign-in before getPlatformInfo.
     */
    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }

    /**
     * Results of the platforms' sign-in screens; none is started by this stand-in.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA media) {
        return authorized.contains(media);
    }

    public void deleteOauth(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        listener.onStart(media);
        authorized.remove(media);
        listener.onComplete(media, 1, Collections.<String, String>emptyMap());
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA media, UMAuthListener listener) {
        listener.onStart(media);
        listener.onError(media, 2, new IllegalStateException(media.getName() + " sign-in service is not available"));
    }
}
