/*
 * Exposes one JavaScript-callable pay method that passes the page's parameter string unchanged,
 * together with the stored Activity, to weixinPay.getInstance().pay.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class weixinPaySdk{

    private Context context;
    private WebView webView;
    private Activity activity;

    public weixinPaySdk(Context context,WebView webView,Activity activity){
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    /**
    * 调用微信SDK支付
    */
    @JavascriptInterface
    public void pay(String parameter){
        weixinPay.getInstance().pay(activity,parameter);
    }
}
