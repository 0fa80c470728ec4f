/*
 * JavaScript bridge that runs an Alipay payment for the order string the page passes in. payV2
 * blocks, so it runs on a new thread. The result is then posted back through the handler to the
 * page as either app.aliPaySuccess_callback or app.aliPayError_callback.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

import java.util.Map;

public class aliPaySdk {
    private Context context;
    private WebView webView;
    private Activity activity;
    private Handler handler;
    public aliPaySdk(Context context, WebView webView, Activity activity){
        this.context = context;
        this.webView = webView;
        this.activity = activity;
        // The Handler binds to the constructing thread's Looper; results are posted through it so
        // evaluateJavascript is not called from the pay thread.
        this.handler = new Handler();
    }

    @JavascriptInterface
    public void pay(final String info){

        final Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            Map<String, String> result = alipay.payV2(info, true);

            // Only resultStatus "9000" counts as success. TextUtils.equals is null-safe, so a
            // missing status takes the error path.
            if (TextUtils.equals(result.get("resultStatus"), "9000")) {
                handler.post(()-> {
                    webView.evaluateJavascript("javascript:app.aliPaySuccess_callback(" + JSONObject.quote(result.get("result")) + ")", value -> {
                    });
                });
            }else{
                // Error text is result followed by memo with no separator, so "x" and "y" give
                // "xy". Missing keys are skipped, and if both are absent the page receives an
                // empty string.
                final StringBuffer sb = new StringBuffer();
                if  (result.containsKey("result"))  {
                    sb.append(result.get("result"));
                }
                if  (result.containsKey("memo"))  {
                    sb.append(result.get("memo"));
                }

                handler.post(()-> {
                    webView.evaluateJavascript("javascript:app.aliPayError_callback(" + JSONObject.quote(sb.toString()) + ")", value -> {
                    });
                });
            }
        };

        // A new thread is started for every pay call; nothing prevents two payments from running
        // at once.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
