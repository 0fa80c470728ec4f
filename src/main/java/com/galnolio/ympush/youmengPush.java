/*
 * Singleton that sets up Umeng push for the app and passes incoming push payloads to web pages.
 * registerUMPush initializes the SDK and registers the device. Only when registration succeeds
 * does it enable push, install the message and notification-click handlers, and rebind the
 * optional alias. The webViews list is the shared state: registerUMPush adds to it,
 * unregisterUMPush removes from it, and the message handlers walk it. For each view, the handlers
 * post a call to the page's app.youmengPush_receivemsg function through the handler. A
 * notification tap also sends an "um_msg" broadcast carrying the message's "extraField" extra.
 */
package com.galnolio.ympush;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.galnolio.ympush.util.LogUtils;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengCallback;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class youmengPush {
    /**
     * Pages that receive push payloads; the contains check in registerUMPush keeps each view in
     * the list once, so each payload is evaluated once per page.
     */
    private List<WebView> webViews = new ArrayList<>();
    /**
     * Created eagerly when the class loads, so the Handler field below is bound to the Looper of
     * that loading thread.
     */
    private static youmengPush instance = new youmengPush();
    private WebView myWebView;
    private Context myContext;
    private Activity myActivity;
    /**
     * All evaluateJavascript calls are posted through this handler, so they run on the Looper
     * thread it was created on rather than on the SDK's callback thread.
     */
    private Handler handler = new Handler();
    private boolean  hasRegister = false;
    private youmengPush(){

    }
    public  static youmengPush getInstance(){
        return instance;
    }

    /**
     * Any of activity, webView or alias may be null: a null view is not added, and a null or empty
     * alias skips alias binding. Each call repeats SDK init and registration, and the handlers are
     * installed again after every successful registration.
     */
    public  void  registerUMPush(Context context,Activity activity,WebView webView, final String alias){
        myContext = context;
        myActivity = activity;

        if(webView!=null && !webViews.contains(webView)){
            webViews.add(webView);
        }
        myWebView = webView;
        // Configures the SDK with app key, channel "umeng", phone device type and message secret;
        // this runs before the PushAgent is fetched and registered below.
        UMConfigure.init(context,"YOUR_UMENG_APPKEY","umeng",UMConfigure.DEVICE_TYPE_PHONE,"YOUR_UMENG_MESSAGE_SECRET");
        UMConfigure.setLogEnabled(true);
        final  PushAgent mPushAgent = PushAgent.getInstance(context);
        LogUtils.e("是否友盟推送已经注册，"+mPushAgent.isPushCheck());

        // Turns off showing push notifications while the app is in the foreground.
        mPushAgent.setNotificaitonOnForeground(false);
        mPushAgent.setResourcePackageName("com");
        // Everything below runs inside the success callback; on failure the codes are only logged,
        // and no handlers or alias are set.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {

                mPushAgent.enable(new IUmengCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtils.e("友盟开启成功-------->  ");
                    }

                    @Override
                    public void onFailure(String s, String s1) {
                        LogUtils.e("友盟开启事变：s：-------->  "+s);
                        LogUtils.e("友盟开启事变：s1：-------->  "+s1);
                    }
                });
                LogUtils.e("友盟注册成功：deviceToken：-------->  " +deviceToken);

                // Message and click handlers are installed here, so they exist only after a
                // successful registration and use the myContext set at the top of registerUMPush.
                registerNotificationClickHandler();
                if(!TextUtils.isEmpty(alias)){
                    // Re-bind the alias: remove the old binding first, then add it again
                    mPushAgent.deleteAlias(alias, "accountId", new UTrack.ICallBack() {
                        @Override
                        public void onMessage(boolean isSuccess, String message) {
                            LogUtils.e("友盟删除别名，isSuccess:"+isSuccess+",message:"+message);
                            // The add is nested in the delete callback so it runs only after the
                            // delete has finished. isSuccess is not checked, so the alias is added
                            // again even when there was nothing to delete.
                            mPushAgent.addAlias(alias, "accountId", new UTrack.ICallBack() {
                                @Override
                                public void onMessage(boolean isSuccess, String message) {
                                    LogUtils.e("友盟设置别名，isSuccess:"+isSuccess+",message:"+message);

                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, String s1) {
                LogUtils.e("友盟注册失败：-------->  " + "s:" + s + ",s1:" + s1);
            }
        });
    }

    /**
     * Deletes the alias under the same "accountId" type that registerUMPush binds it with; the
     * outcome is only logged.
     */
    public void removeUMPushAlias(Context context,String alias){
        final  PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.deleteAlias(alias, "accountId", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
                LogUtils.e("友盟删除别名，isSuccess:"+isSuccess+",message:"+message);

            }
        });
    }
    /**
     * Removing the view stops later payloads from reaching that page; the SDK registration itself
     * stays active.
     */
    public  void  unregisterUMPush(WebView webView){
        if(webViews.contains(webView)){
            webViews.remove(webView);
        }
    }

    /**
     * Reads myContext, so it relies on registerUMPush having set that field first.
     */
    private  void registerNotificationClickHandler(){
        final PushAgent mPushAgent = PushAgent.getInstance(myContext);



        mPushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public void dealWithCustomMessage(Context context, final UMessage uMessage) {
                LogUtils.e("友盟推送消息dealWithCustomMessage："+uMessage.custom+",activity:"+uMessage.activity+",url"+uMessage.url+",extra:"+uMessage.extra);

                // Custom messages with an empty custom field are dropped. Otherwise the text is
                // wrapped by JSONObject.quote into a quoted, escaped JS string literal: custom
                // {"a":1} becomes app.youmengPush_receivemsg("{\"a\":1}"). Exceptions are
                // swallowed inside each posted runnable.
                if(!TextUtils.isEmpty(uMessage.custom)){
                    for (final WebView webView:webViews) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    webView.evaluateJavascript("javascript:app.youmengPush_receivemsg("+JSONObject.quote(uMessage.custom)+")", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {


                                        }
                                    });

                                }catch (Exception ex){

                                }
                            }
                        });
                    }
                }

            }
            @Override
            public Notification getNotification(Context context, final UMessage uMessage) {

                LogUtils.e("友盟推送消息："+uMessage.custom+",activity:"+uMessage.activity+",url"+uMessage.url+",extra:"+uMessage.extra);
                if(!TextUtils.isEmpty(uMessage.custom)){
                    for (final WebView webView:webViews) {
                       handler.post(new Runnable() {
                           @Override
                           public void run() {
                               try {

                                   LogUtils.e("view是否dirty:"+webView.isAttachedToWindow());
                                   webView.evaluateJavascript("javascript:app.youmengPush_receivemsg("+JSONObject.quote(uMessage.custom)+")", new ValueCallback<String>() {
                                       @Override
                                       public void onReceiveValue(String value) {

                                       }
                                   });

                               }catch (Exception ex){

                               }
                           }
                       });
                    }
                }else  if (uMessage.extra!=null && uMessage.extra.containsKey("extraField")){
                    // The extra value goes through the same JSONObject.quote wrapping as the
                    // custom text, so the page receives it as one string argument.
                    final String json =uMessage.extra.get("extraField");
                    for (final WebView webView:webViews) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    webView.evaluateJavascript("javascript:app.youmengPush_receivemsg("+JSONObject.quote(json)+")", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {

                                        }
                                    });

                                }catch (Exception ex){

                                }
                            }
                        });
                    }
                }



                return super.getNotification(context, uMessage);
            }
        });



        // Registered on the agent after the message handler; it only takes effect once
        // registerNotificationClickHandler has run.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
            @Override
            public void openActivity(Context context, UMessage uMessage) {
                LogUtils.e("友盟推送消息打开activity："+uMessage.custom+",activity:"+uMessage.activity+",url"+uMessage.url+",after_open:"+uMessage.after_open);
                super.openActivity(context, uMessage);
            }

            @Override
            public void launchApp(Context context, UMessage uMessage) {
                LogUtils.e("友盟推送消息打开app："+uMessage.extra+",activity:"+uMessage.activity+",url"+uMessage.url+",after_open:"+uMessage.after_open);
                // Broadcast action and extra key are both "um_msg". The extra holds the
                // "extraField" value, or null when the message has no extras. It is sent before
                // super.launchApp opens the app.
                Intent broadCastIntent = new Intent();
                broadCastIntent.setAction("um_msg");
                broadCastIntent.putExtra("um_msg",uMessage.extra != null ? uMessage.extra.get("extraField") : null);
                context.sendBroadcast(broadCastIntent);
                super.launchApp(context, uMessage);
            }

            //重写父类的handleMessage方法，下面是默认的处理方法
            @Override
            public void handleMessage(Context context,final UMessage uMessage) {
                // Calls the default handling first, then logs.
                super.handleMessage(context, uMessage);
                LogUtils.e("友盟推送消息："+uMessage.custom+",activity:"+uMessage.activity+",url"+uMessage.url+",after_open:"+uMessage.after_open);


            }
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                LogUtils.e("友盟推送消息："+uMessage.custom+",activity:"+uMessage.activity+",url"+uMessage.url+",after_open:"+uMessage.after_open);
            }
        };
       // use  your  own  notification handler
        mPushAgent.setNotificationClickHandler(notificationClickHandler);
    }
}
