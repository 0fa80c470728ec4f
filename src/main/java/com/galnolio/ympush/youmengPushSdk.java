/*
 * JavaScript bridge that a WebView page calls to register, unregister or remove an alias in the
 * youmengPush singleton. JavascriptInterface methods are invoked on a WebView background thread.
 * Each method therefore posts its work to a handler created in the constructor. Registering passes
 * this bridge's WebView, which adds the page to the singleton's list of receivers.
 */
package com.galnolio.ympush;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

public class youmengPushSdk {
    private   WebView webView;
    private   Context context;
    private   Activity activity;
    private  Handler handler;
    /**
     * The Handler binds to the constructing thread's Looper, so the bridge must be created on a
     * thread that has one.
     */
    public youmengPushSdk(Context context, WebView webView, Activity activity){
        this.context = context;
        this.webView = webView;
        this.activity = activity;
        this.handler = new Handler();
    }
    @android.webkit.JavascriptInterface
    public void  ymPushRemoveAlias(final  String alias){
        handler.post(new Runnable() {
            @Override
            public void run() {
                youmengPush.getInstance().removeUMPushAlias(context,alias);
            }
        });

    }

    @android.webkit.JavascriptInterface
    public void  ymPushRegister(final  String alias){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This adds the bridge's WebView to the singleton's receiver list, and a non-empty
                // alias is deleted and then re-added.
                youmengPush.getInstance().registerUMPush(context,activity,webView,alias);

            }
        });

    }

    @android.webkit.JavascriptInterface
    public void  ymPushUnRegister(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removes only this bridge's WebView; the push registration and any alias binding
                // are left in place.
                youmengPush.getInstance().unregisterUMPush(webView);
            }
        });

    }


}
