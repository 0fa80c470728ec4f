/*
 * Checks that starting webViewCollector leaves an "index" page that loads the bundled index.html
 * and has every bridge registered.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsIndexPageWithBridges() {
        webViewCollector activity = Robolectric.setupActivity(webViewCollector.class);
        // Drains the main looper so the index fragment's transaction has run before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        webViewFragment index = (webViewFragment) activity.getSupportFragmentManager().findFragmentByTag("index");
        assertNotNull(index);
        WebView webView = (WebView) index.getView();
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView).getLastLoadedUrl());
        // Lists each name webViewFragment registers, its own page bridge included; assertNotNull
        // reports the missing bridge by name.
        for (String bridge : new String[]{"webViewFragment", "aliPaySdk", "weixinPaySdk", "youmengSdk", "stepSdk",
                "audioManager", "gaodeSdk", "youmengPushSdk", "blueSdk"}) {
            assertNotNull(bridge, shadowOf(webView).getJavascriptInterface(bridge));
        }
    }
}
