/*
 * Exposes install checks, sharing and social login to JavaScript running in a WebView through
 * @JavascriptInterface methods. The constructor stores the context, WebView and activity it is
 * given. isInstall uses context and activity itself, and ymInit passes all three on to the youmeng
 * singleton's initUM. The share and login methods forward their string arguments to that same
 * singleton without passing these fields, so they depend on whatever state the singleton holds.
 * The result of isInstall is returned straight to the calling script as a boolean.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class youmengSdk {

    private Context context;
    private WebView webView;
    private Activity activity;

    public youmengSdk(Context context, WebView webView, Activity activity) {
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * 是否安装应用
     * weixin：微信好友
     * weixin_circle：微信朋友圈
     * qq：qq好友
     * qzone：QQ空间
     * weibo：微博
     */
    @JavascriptInterface
    public boolean isInstall(String app) {
        // Stays false unless one of the checks below confirms an install.
        boolean isInstall = false;
        SHARE_MEDIA mSharemEDIA = null;
        // TextUtils.equals treats two nulls as equal, but no key here is null, so a null app
        // matches none of these branches.
        if (TextUtils.equals("qq", app)) {
            mSharemEDIA = SHARE_MEDIA.QQ;
        } else if (TextUtils.equals("qzone", app)) {
            // "qzone" maps to the same SHARE_MEDIA.QQ as "qq", so both keys take the package
            // lookup below.
            mSharemEDIA = SHARE_MEDIA.QQ;
        } else if (TextUtils.equals("weixin", app)) {
            mSharemEDIA = SHARE_MEDIA.WEIXIN;
        } else if (TextUtils.equals("weixin_circle", app)) {
            mSharemEDIA = SHARE_MEDIA.WEIXIN_CIRCLE;
        } else if (TextUtils.equals("weibo", app)) {
            mSharemEDIA = SHARE_MEDIA.SINA;
        }
        // For the QQ keys, the app counts as installed when PackageManager knows the package
        // com.tencent.mobileqq and reports a non-empty versionName. NameNotFoundException only
        // prints the stack trace and leaves the result false.
        if (mSharemEDIA == SHARE_MEDIA.QQ || mSharemEDIA == SHARE_MEDIA.QZONE) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                String version = pi.versionName;
                isInstall = !TextUtils.isEmpty(version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Every other key, including an unknown or null app, reaches this call. An unmatched
            // key leaves mSharemEDIA null and passes it to UMShareAPI.isInstall as it is.
            isInstall = UMShareAPI.get(context).isInstall(activity, mSharemEDIA);
        }
        return isInstall;
    }

    /**
     * 初始化友盟sdk
     */
    @JavascriptInterface
    public void ymInit() {
        // Hands the WebView and activity stored at construction to initUM; no other method here
        // passes them on.
        youmeng.getInstance().initUM(context, activity, webView);
    }

    /**
     * 文字分享
     *
     * @param content 分享的文字
     */
    @JavascriptInterface
    public void ymTxtShare(String content) {
        youmeng.getInstance().txtShare(content);
    }

    /**
     * 图片分享
     * base64：图片编码
     */
    @JavascriptInterface
    public void ymImgShare(String base64) {
        // The base64 string is handed over as is, with no decoding or checking here.
        youmeng.getInstance().normalShare(base64);
    }

    /**
     * Url图文分享
     *
     * @param url       分享地址
     * @param title     标题
     * @param content   内容
     * @param thumbUrl  缩略图（base64）
     */
    @JavascriptInterface
    public void ymLinkShare(String url, String title, String content, String thumbUrl) {
        youmeng.getInstance().webShare(url, title, content, thumbUrl);
    }

    /**
     * Url图文分享
     * weixin：微信好友
     * weixin_circle：微信朋友圈
     * qq：qq好友
     * qzone：QQ空间
     * weibo：微博
     *
     * @param url          分享地址
     * @param title        标题
     * @param content      内容
     * @param thumbUrl     缩略图（base64）
     * @param platform     分享平台，如 “weixin”
     */
    @JavascriptInterface
    public void ymLinkShare(String url, String title, String content, String thumbUrl, String platform) {
        // Works like the four-argument overload, but adds a platform key from the same set of
        // names that isInstall accepts.
        youmeng.getInstance().webShare(url, title, content, thumbUrl, platform);
    }

    /**
     * 微信登录
     */
    @JavascriptInterface
    public void ymLoginWX() {
        youmeng.getInstance().wxLogin();
    }

    /**
     * QQ登录
     */
    @JavascriptInterface
    public void ymLoginQQ() {
        youmeng.getInstance().qqLogin();
    }

    /**
     * 微博登录
     */
    @JavascriptInterface
    public void ymLoginWeiBo() {
        youmeng.getInstance().weiboLogin();
    }
}
