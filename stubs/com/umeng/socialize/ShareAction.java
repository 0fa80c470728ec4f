/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * A share: open() shows the board of platforms to choose from; share() hands the content to the
 * platform's app with ACTION_SEND.
 */
public class ShareAction {
    private final Activity activity;
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private String text;
    private UMImage image;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener boardListener) {
        this.boardListener = boardListener;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        this.displayList = displayList;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    /**
     * Shows the share board: the display list's platforms by name.
     */
    public void open() {
        String[] names = new String[displayList.length];
        for (int i = 0; i < displayList.length; i++) {
            names[i] = displayList[i].getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(names, (dialog, which) -> {
                    if (boardListener != null) {
                        boardListener.onclick(new SnsPlatform(displayList[which]), displayList[which]);
                    }
                })
                .show();
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(platform.getPackageName()).setType("text/plain");
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (image != null) {
            Uri uri = image.asUri();
            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent.putExtra("image", image.asBitmap());
            }
            intent.setType("image/*");
        }
        if (web != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, web.title);
            intent.putExtra(Intent.EXTRA_TEXT, (web.description == null ? "" : web.description + "\n") + web.url);
            if (web.thumb != null) {
                Uri thumb = web.thumb.asUri();
                intent.putExtra("thumb", thumb != null ? thumb : web.thumb.asBitmap());
            }
        }
        if (!UMShareAPI.get(activity).isInstall(activity, platform)) {
            if (callback != null) {
                callback.onError(platform, new IllegalStateException(platform.getName() + " is not installed"));
            }
            return;
        }
        if (callback != null) {
            callback.onStart(platform);
        }
        activity.startActivity(intent);
        // Unlike the Umeng SDK, which calls onResult only after the platform reports the share
        // done, this stub calls it as soon as the platform's app starts.
        if (callback != null) {
            callback.onResult(platform);
        }
    }
}
