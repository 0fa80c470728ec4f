/*
 * Wraps the Umeng share and login SDK for a WebView-based app behind one eagerly created
 * singleton. initUM stores the Context, Activity and WebView, initialises the SDK and registers
 * the platform credentials; the share and login methods read those stored fields, so initUM must
 * run first. The share methods either open a board limited to five platforms, checking on each tap
 * that the target app is installed, or share straight to one platform. The login methods clear any
 * existing authorisation, fetch the user's profile and answer the page through app.youmeng_login*
 * JavaScript callbacks on the stored WebView.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

/**
 * 友盟SDK
 */
public class youmeng {

    // 单例模式
    private static youmeng instance = new youmeng();
    /**
     * Set only by initUM; until then they are null, and UMShareAPIget skips its work.
     */
    private Context myContext;
    private Activity myActivity;
    private WebView myWebView;

    private youmeng() {
    }

    /**
     * Returns the single eagerly built instance, so whatever the most recent initUM call stored is
     * what every method uses.
     */
    public static youmeng getInstance() {
        return instance;
    }

    /**
     * 友盟初始化
     * @param context 上下文
     */
    public void initUM(Context context,Activity activity,WebView webView) {
        myContext = context;
        myActivity = activity;
        myWebView = webView;

        UMConfigure.init(context, "YOUR_UMENG_APPKEY", "umeng", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
        UMShareAPI.get(context);
        //友盟SDK调试日志模式
        UMConfigure.setLogEnabled(true);

        //不使用线程池
        QueuedWork.isUseThreadPool = false;

        // thirdLogin builds and sets an identical config before each login, so changing this one
        // alone does not change login behaviour.
        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        UMShareAPI.get(context).setShareConfig(config);


        //友盟SDK第三方登录与分享参数配置
        //微信 appid appsecret
        PlatformConfig.setWeixin("YOUR_WEIXIN_APPID", "YOUR_WEIXIN_APPSECRET");
        //QQ的id和key
        PlatformConfig.setQQZone("YOUR_QQ_APPID", "YOUR_QQ_APPKEY");
        // 新浪微博
        PlatformConfig.setSinaWeibo("YOUR_WEIBO_APPKEY", "YOUR_WEIBO_APPSECRET", "http://sns.whalecloud.com/sina2/callback");
    }

    /******************************************************** 分享 ****************************************************************/

    /**
     * 文本分享
     * @param txt 要分享的文本
     */
    public void txtShare(String txt){
        // The board's own ShareAction only displays the five platforms in setDisplayList; the tap
        // handler builds a second ShareAction that performs the share to the chosen platform,
        // reporting through umShareListener.
        ShareAction shareAction = new ShareAction(myActivity).setShareboardclickCallback(new ShareBoardlistener() {
            @Override
            public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                if (!isInstall(myActivity, share_media)){
                    // The label starts as the WeChat name, which stays for any platform the switch
                    // does not list; each of the five displayed platforms has its own case.
                    String name = "微信";
                    switch (share_media){
                        case QQ:
                        case QZONE:
                            name = "QQ";
                            break;
                        case WEIXIN:
                        case WEIXIN_CIRCLE:
                            name = "微信";
                            break;
                        case SINA:
                            name = "微博";
                            break;
                    }
                    Toast.makeText(myContext,name+"应用未安装",Toast.LENGTH_SHORT).show();
                    return;
                }
                ShareAction stringAction = new ShareAction(myActivity);
                stringAction.setPlatform(share_media)
                        .setCallback(umShareListener)
                        .withText(txt)
                        .share();
            }
        }).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
        shareAction.open();
    }

    /**
     * 图片分享
     * @param imgBase64 图片数据
     */
    public void normalShare(String imgBase64){
        // One string builds both the image and its thumbnail; the share text added in the tap
        // handler is fixed rather than taken from the caller.
        UMImage image_uri = new UMImage(myContext, imgBase64);
        UMImage thumb = new UMImage(myContext, imgBase64);
        image_uri.setThumb(thumb);
        ShareAction shareAction = new ShareAction(myActivity)
                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        // Same install check and toast as txtShare.
                        if (!isInstall(myActivity, share_media)){
                           String name = "微信";
                           switch (share_media){
                               case QQ:
                               case QZONE:
                                   name = "QQ";
                                   break;
                               case WEIXIN:
                               case WEIXIN_CIRCLE:
                                   name = "微信";
                                   break;
                               case SINA:
                                   name = "微博";
                                   break;
                           }
                            Toast.makeText(myContext,name+"应用未安装",Toast.LENGTH_SHORT).show();
                            return;
                       }
                        ShareAction stringAction = new ShareAction(myActivity);
                        stringAction.withMedia(image_uri)
                                .setPlatform(share_media)
                                .setCallback(umShareListener)
                                .withText("分享的文本内容")
                                .share();
                    }
                })
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
        shareAction.open();
    }

    /**
     * 网页分享，用此方法
     * @param httpUrl 需要分享的web链接
     * @param title   web链接标题
     * @param con     web链接内容
     * @param imgBase64 缩略图数据或assets路径
     */
    public void webShare(String httpUrl,
                         String title,
                         String con,
                         String imgBase64) {
        UMWeb umWeb = new UMWeb(httpUrl);
        umWeb.setTitle(title);
        if (imgBase64.startsWith("file:///android_asset")){
            Bitmap gcjBitmap = getImageFromAssetsFile(myContext, imgBase64);
            // If the asset cannot be read, the bitmap is null and is passed on as it is.
            UMImage thumb =  new UMImage(myContext, gcjBitmap);
            umWeb.setThumb(thumb);  //缩略图
        }else {
            UMImage thumb =  new UMImage(myContext, imgBase64);
            umWeb.setThumb(thumb);  //缩略图
        }
        umWeb.setDescription(con);//描述
        ShareAction shareAction = new ShareAction(myActivity)
                .setShareboardclickCallback(new ShareBoardlistener() {
                    @Override
                    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                        // Same install check and toast as txtShare; the UMWeb built above is
                        // captured and reused for whichever platform is tapped.
                        if (!isInstall(myActivity, share_media)){
                            String name = "微信";
                            switch (share_media){
                                case QQ:
                                case QZONE:
                                    name = "QQ";
                                    break;
                                case WEIXIN:
                                case WEIXIN_CIRCLE:
                                    name = "微信";
                                    break;
                                case SINA:
                                    name = "微博";
                                    break;
                            }
                            Toast.makeText(myContext,name+"应用未安装",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        new ShareAction(myActivity).withMedia(umWeb)
                                .setPlatform(share_media)
                                .setCallback(umShareListener)
                                .share();
                    }
                })
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
        shareAction.open();
    }

    /**
     * 网页分享到指定平台
     *
     * @param type 平台：weixin、weixin_circle、qq、qzone、weibo，默认微信
     */
    public void webShare(String httpUrl,
                         String title,
                         String con,
                         String imgBase64,
                         String type) {
        UMWeb umWeb = new UMWeb(httpUrl);
        umWeb.setTitle(title);
        if (imgBase64.startsWith("file:///android_asset")){
            Bitmap gcjBitmap = getImageFromAssetsFile(myContext, imgBase64);
            UMImage thumb =  new UMImage(myContext, gcjBitmap);
            umWeb.setThumb(thumb);  //缩略图
        }else {
            UMImage thumb =  new UMImage(myContext, imgBase64);
            umWeb.setThumb(thumb);  //缩略图
        }
        umWeb.setDescription(con);//描述
        // WEIXIN is the default, so a null, empty or unrecognised type shares to WeChat;
        // TextUtils.equals accepts null. For example, type "weibo" maps to SINA.
        SHARE_MEDIA media = SHARE_MEDIA.WEIXIN;
        if (TextUtils.equals(type,"weixin")){
            media = SHARE_MEDIA.WEIXIN;
        }else if (TextUtils.equals(type,"weixin_circle")){
            media = SHARE_MEDIA.WEIXIN_CIRCLE;
        }else if (TextUtils.equals(type,"qq")){
            media = SHARE_MEDIA.QQ;
        }else if (TextUtils.equals(type,"qzone")){
            media = SHARE_MEDIA.QZONE;
        }else if (TextUtils.equals(type,"weibo")){
            media = SHARE_MEDIA.SINA;
        }
        // Unlike the board methods, this shares straight to the chosen platform, with no install
        // check and a listener whose callbacks are all empty, so neither the user nor the page
        // learns the outcome.
        new ShareAction(myActivity).setCallback(new UMShareListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onResult(SHARE_MEDIA share_media) {
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
            }
        }).setPlatform(media)
                .withMedia(umWeb)
                .share();
    }

    /**
     * 从assets读取本地图片
     */
    private Bitmap getImageFromAssetsFile(Context context, String imgPath) {
        // Returns null if opening the asset fails; BitmapFactory.decodeStream also yields null for
        // data it cannot decode.
        Bitmap image = null;
        AssetManager am = context.getAssets();
        try {
            // AssetManager.open takes a path relative to the assets root, hence the prefix
            // removal.
            InputStream is = am.open(imgPath.replace("file:///android_asset/",""));
            image = BitmapFactory.decodeStream(is);
            is.close();
        }catch (IOException e){
            e.printStackTrace();
        }
        return image;
    }

    /**
     * 分享回调函数
     */
    public UMShareListener umShareListener = new UMShareListener() {

        // Shared by txtShare, normalShare and the first webShare; it only shows toasts and sends
        // nothing to the page.
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(myContext, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // The error toast names the platform and includes the throwable's message.
            Toast.makeText(myContext,share_media.getName()+"分享出错:"+ throwable.getMessage(), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(myContext, "分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 将onActivityResult转交给友盟
     */
    public void UMShareAPIget(int requestCode, int resultCode, Intent data){
        // Calls made before initUM are ignored because myContext is still null.
        if (myContext != null){
            UMShareAPI.get(myContext).onActivityResult(requestCode, resultCode, data);
        }
    }

    /***************************************************************** 登录 ********************************************************************************/

    public void wxLogin(){
        // wxLogin, qqLogin and weiboLogin only choose the platform; thirdLogin and authorization
        // do the work.
        thirdLogin(SHARE_MEDIA.WEIXIN);
    }

    public void qqLogin(){
        thirdLogin(SHARE_MEDIA.QQ);
    }

    public void weiboLogin(){
        thirdLogin(SHARE_MEDIA.SINA);
    }

    /**
     * 三方登录
     */
    private void thirdLogin(final SHARE_MEDIA media){
        //获取个人信息接口需要开启用户授权
        UMShareConfig config = new UMShareConfig();
        // Same config that initUM sets, applied again on every login call.
        config.isNeedAuthOnGetUserInfo(true);
        UMShareAPI umShareAPI = UMShareAPI.get(myContext);
        umShareAPI.setShareConfig(config);
        // An existing authorisation is deleted first so getPlatformInfo always runs a fresh login;
        // if the delete fails or is cancelled, no login follows and H5 gets the error or cancel
        // callback.
        boolean authorize = umShareAPI.isAuthorize(myActivity, media);
        if (authorize){
            //已授权时先删除授权，再重新授权
            umShareAPI.deleteOauth(myActivity, media, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    // The login starts only after the old authorisation is removed, and uses the
                    // captured media rather than the platform the SDK reports.
                    authorization(media);
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    // The int the SDK passes is sent as a quoted string; for example, 2 becomes
                    // app.youmeng_loginErrorCallBack('2').
                    myWebView.evaluateJavascript("javascript:app.youmeng_loginErrorCallBack('"+i+"')", null);
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {
                    myWebView.evaluateJavascript("javascript:app.youmeng_loginCancelCallBack()", null);
                }
            });
        }else {
            authorization(media);
        }
    }

    /**
     * 授权认证
     *
     * @param media 登录的平台
     */
    private void authorization(final SHARE_MEDIA media) {
        // If the platform app is not installed, nothing happens: no profile request, no toast and
        // no JavaScript callback.
        if (isInstall(myActivity, media)) {
            UMShareAPI mShareAPI = UMShareAPI.get(myContext);
            mShareAPI.getPlatformInfo(myActivity, media, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                    Log.e("Umeng","onStart授权开始: ");
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

                    // These two keys are removed from the SDK's map before the rest becomes JSON,
                    // so the page never receives them.
                    map.remove("status");
                    map.remove("insecurity");
                    // The JSON text is then passed through JSONObject.quote, so the page gets the
                    // JSON as one escaped string argument rather than an object and must parse it.
                    JSONObject jsonObj = new JSONObject(map);

                    //给H5回调
                    myWebView.evaluateJavascript("javascript:app.youmeng_loginSucessCallBack("+JSONObject.quote(jsonObj.toString())+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    Log.e("Umeng","onComplete授权成功: ");
                    Log.d("Umeng","第三方登录  uid         " + map.get("uid"));
                    Log.d("Umeng","第三方登录  name        " + map.get("name"));
                    Log.d("Umeng","第三方登录  gender      " + map.get("gender"));
                    Log.d("Umeng","第三方登录  iconurl     " + map.get("iconurl"));
                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    //给H5回调
                    myWebView.evaluateJavascript("javascript:app.youmeng_loginErrorCallBack('"+i+"')", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    Log.e("Umeng","onError授权异常: ");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {
                    //给H5回调
                    myWebView.evaluateJavascript("javascript:app.youmeng_loginCancelCallBack()", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                        }
                    });
                    Log.e("Umeng","onCancel授权取消: ");
                }
            });
        }
    }


    /**
     * 判断是否安装了应用，QQ和QZONE通过QQ的包信息判断
     */
    private boolean isInstall(Activity activity, SHARE_MEDIA umShareMedia) {
        // QQ and QZONE are checked by looking up the QQ app's package directly: the app counts as
        // installed when the package is found with a non-empty versionName, and a
        // NameNotFoundException gives false. Other platforms use the SDK's own check.
        if (umShareMedia == SHARE_MEDIA.QQ || umShareMedia == SHARE_MEDIA.QZONE) {
            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                String versionName = pi.versionName;
                return !TextUtils.isEmpty(versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return UMShareAPI.get(activity).isInstall(activity, umShareMedia);
        }
    }

}
