package com;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import anet.channel.strategy.dispatch.HttpDispatcher;

import com.galnolio.ympush.youmengPushApplication;

/**
 * The app's Application as Robolectric hosts it here (robolectric.properties), with this machine's
 * conditions set before the app starts: the push SDK sends no dispatch requests (no network here,
 * and its fallback is a fixed public address), and its own services, which this manifest does
 * not declare, can't be bound, as on a device (Robolectric would otherwise connect them with no
 * component and no binder).
 */
public class HostApplication extends youmengPushApplication {
    @Override
    public void onCreate() {
        HttpDispatcher.getInstance().setEnable(false);
        shadowOf(this).declareComponentUnbindable(new ComponentName(this, "com.taobao.accs.ChannelService"));
        shadowOf(this).declareComponentUnbindable(new ComponentName(this, "com.umeng.message.UmengIntentService"));
        super.onCreate();
    }
}
