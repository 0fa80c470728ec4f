package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.galnolio.ympush.youmengPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static long registrations() {
        return ShadowLog.getLogsForTag("LogUtils").stream().filter(log -> log.msg.startsWith("是否友盟推送已经注册")).count();
    }

    @Test
    public void registersAtStartAndFromThePage() {
        IndexPage app = new IndexPage();
        assertEquals("the application registered at start", 1, registrations());
        List<WebView> pages = ReflectionHelpers.getField(youmengPush.getInstance(), "webViews");

        app.call("youmengPushSdk", "ymPushRegister", "u1");
        assertEquals(2, registrations());
        assertTrue(pages.contains(app.webView));
        app.call("youmengPushSdk", "ymPushRemoveAlias", "u1");
        app.call("youmengPushSdk", "ymPushUnRegister");
        assertFalse(pages.contains(app.webView));
    }
}
