package com;

import android.content.Intent;
import android.content.ServiceConnection;

import anet.channel.strategy.dispatch.HttpDispatcher;

import com.galnolio.ympush.youmengPushApplication;

/**
 * The app's Application as Robolectric hosts it here (robolectric.properties), with this machine's
 * conditions set before the app starts: the push SDK sends no dispatch requests (no network here,
 * and its fallback is a fixed public address), and a bind finds only a service that this
 * manifest declares, as on a device: Robolectric would otherwise connect any other (the push
 * SDK's ChannelService, UmengIntentService and the rest that its library manifest declares,
 * which is not merged here) with no component and no binder.
 */
public class HostApplication extends youmengPushApplication {
    @Override
    public void onCreate() {
        // Disabled before super.onCreate, since the push SDK starts there.
        HttpDispatcher.getInstance().setEnable(false);
        super.onCreate();
    }

    /** The push SDK binds on the application context, so each of its binds comes through here. */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // A service this manifest does not declare resolves to null. The bind then fails as on a
        // device, without reaching the platform.
        return getPackageManager().resolveService(service, 0) != null && super.bindService(service, conn, flags);
    }
}
