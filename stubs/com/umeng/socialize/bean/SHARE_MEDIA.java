/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize), which no package registry serves: only
 * the members the app calls, doing plain work on this device (see README).
 */
package com.umeng.socialize.bean;

/**
 * Share and sign-in platforms, each with the package of its app.
 */
public enum SHARE_MEDIA {
    WEIXIN("微信", "com.tencent.mm"),
    WEIXIN_CIRCLE("微信朋友圈", "com.tencent.mm"),
    QQ("QQ", "com.tencent.mobileqq"),
    QZONE("QQ空间", "com.tencent.mobileqq"),
    SINA("微博", "com.sina.weibo");

    private final String name;
    private final String packageName;

    SHARE_MEDIA(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
