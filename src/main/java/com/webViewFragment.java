/*
 * Builds a full-size WebView page with margins taken from its arguments, registers the page bridge
 * and the plugin bridges, and loads pageUrl. JavaScript calls on PageBridge arrive off the UI
 * thread and are posted to a main-thread handler, which calls the ResultListener the host set. A
 * local "setPrarm" broadcast passes data to the page whose tag matches curTag by calling
 * app.setPrarm in its JavaScript. The receiver is registered in onCreate and removed in onDestroy,
 * so it lives as long as the fragment rather than its view.
 */
package com;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnolio.gaode.gaodeSdk;
import com.galnolio.ympush.youmengPushSdk;
import com.plugin.aliPaySdk;
import com.plugin.audioManager;
import com.plugin.stepSdk;
import com.plugin.weixinPaySdk;
import com.plugin.youmengSdk;
import com.velraria.sdk.blueSdk;

import org.json.JSONObject;

/**
 * One page of the stack: a WebView that loads pageUrl and carries the app's JavaScript bridges,
 * each named by its class name. The page asks the stack for changes through the
 * "webViewFragment" bridge, which hands them to the ResultListener on the UI thread.
 */
public class webViewFragment extends Fragment {

    /**
     * Page-stack operations that the host implements; PageBridge invokes every one of them on the
     * UI thread.
     */
    public interface ResultListener {
        void navigateTo(String pageUrl, String pageTag, String JsonParam, String animationType);

        void removePage(String pageTag, String animationType);

        void hidePage(String pageTag, String animationType);

        void backPage();

        void createPage(String pageUrl, String pageTag, String JsonParam, int top, int bottom, boolean isShow, String animationType);

        void closeAllpage(String otherTag);

        void closeApp();
    }

    /**
     * Must be set before the page calls any stack method, because PageBridge calls it directly.
     */
    private ResultListener resultListener;
    private WebView webView;
    /**
     * Main-looper handler that PageBridge posts to, moving JavaScript calls onto the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 返回键广播，只处理当前页面（curTag）的
     */
    private final BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // webView is null until onCreateView runs, so an earlier broadcast is dropped; the tag
            // check keeps other pages from taking the data.
            if (webView != null && TextUtils.equals(getTag(), intent.getStringExtra("curTag"))) {
                // JSONObject.quote turns the data into a quoted, escaped string literal, so quotes
                // or newlines in it can't break the script.
                webView.evaluateJavascript("javascript:app.setPrarm(" + JSONObject.quote(intent.getStringExtra("data")) + ")", null);
            }
        }
    };

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(backReceiver, new IntentFilter("setPrarm"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = requireActivity();
        Bundle bundle = requireArguments();
        webView = new WebView(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // getInt returns 0 for a missing key, so a page without these arguments fills its
        // container.
        params.topMargin = bundle.getInt("pageTop");
        params.bottomMargin = bundle.getInt("pageBottom");
        webView.setLayoutParams(params);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        // Each bridge is exposed to JavaScript under its class name; the tests check these exact
        // names.
        webView.addJavascriptInterface(new PageBridge(), "webViewFragment");
        webView.addJavascriptInterface(new aliPaySdk(activity, webView, activity), "aliPaySdk");
        webView.addJavascriptInterface(new weixinPaySdk(activity, webView, activity), "weixinPaySdk");
        webView.addJavascriptInterface(new youmengSdk(activity, webView, activity), "youmengSdk");
        webView.addJavascriptInterface(new stepSdk(activity, webView, activity), "stepSdk");
        webView.addJavascriptInterface(new audioManager(activity, webView, activity), "audioManager");
        webView.addJavascriptInterface(new gaodeSdk(activity, webView, activity), "gaodeSdk");
        webView.addJavascriptInterface(new youmengPushSdk(activity, webView, activity), "youmengPushSdk");
        // BluetoothManage casts its context to Activity
        webView.addJavascriptInterface(new blueSdk(activity, webView), "blueSdk");

        // Loaded after every bridge is added, so the page's scripts can find them from the first
        // load.
        webView.loadUrl(bundle.getString("pageUrl"));
        return webView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the page.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(backReceiver);
        super.onDestroy();
    }

    /**
     * 页面栈操作，JS 调用在其它线程，转到 UI 线程执行
     */
    private class PageBridge {

        /**
         * Answered on the JavaScript thread without posting, since it only reads the param
         * argument; requireArguments throws if the fragment has no arguments.
         */
        @JavascriptInterface
        public String getParam() {
            return requireArguments().getString("param");
        }

        @JavascriptInterface
        public void navigateTo(String pageUrl, String pageTag, String JsonParam, String animationType) {
            // Posting returns control to JavaScript at once, and the navigation then runs later on
            // the UI thread.
            handler.post(() -> resultListener.navigateTo(pageUrl, pageTag, JsonParam, animationType));
        }

        @JavascriptInterface
        public void removePage(String pageTag, String animationType) {
            handler.post(() -> resultListener.removePage(pageTag, animationType));
        }

        @JavascriptInterface
        public void hidePage(String pageTag, String animationType) {
            handler.post(() -> resultListener.hidePage(pageTag, animationType));
        }

        @JavascriptInterface
        public void backPage() {
            handler.post(() -> resultListener.backPage());
        }

        @JavascriptInterface
        public void createPage(String pageUrl, String pageTag, String JsonParam, int top, int bottom, boolean isShow, String animationType) {
            handler.post(() -> resultListener.createPage(pageUrl, pageTag, JsonParam, top, bottom, isShow, animationType));
        }

        @JavascriptInterface
        public void closeAllpage(String otherTag) {
            handler.post(() -> resultListener.closeAllpage(otherTag));
        }

        @JavascriptInterface
        public void closeApp() {
            handler.post(() -> resultListener.closeApp());
        }
    }
}
