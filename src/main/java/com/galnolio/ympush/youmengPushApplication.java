/*
 * Registers Umeng push when the app process starts, with no activity, WebView or alias.
 */
package com.galnolio.ympush;

import android.app.Application;

public class youmengPushApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        youmengPush.getInstance().registerUMPush(getApplicationContext(),null,null,null);
    }
}
