/*
 * Tests Umeng push across the app's pages: each page registering, one page unregistering, delivery
 * of a custom message, and the broadcast sent when a notification is tapped. The test reads the
 * push singleton's private list of registered web views by reflection. It calls the Umeng
 * PushAgent's own callbacks and handlers by hand, and pumps the main looper with IndexPage.idle so
 * posted work reaches the pages before each check.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.galnolio.ympush.youmengPush;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Counts LogUtils log lines that begin with the registration prefix, one line per registration
     * logged; this is how the test observes registrations.
     */
    private static long registrations() {
        return ShadowLog.getLogsForTag("LogUtils").stream().filter(log -> log.msg.startsWith("是否友盟推送已经注册")).count();
    }

    private static String lastJs(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pagesRegisterGetMessagesAndATapIsBroadcast() throws Exception {
        IndexPage app = new IndexPage();
        // One registration already happened when IndexPage was built, so the three page calls
        // below bring the count to 4.
        assertEquals("the application registered at start", 1, registrations());
        List<WebView> pages = ReflectionHelpers.getField(youmengPush.getInstance(), "webViews");
        app.call("webViewFragment", "createPage", "index.html", "second", "", 0, 0, true, "none");
        app.call("webViewFragment", "createPage", "index.html", "third", "", 0, 0, true, "none");
        WebView second = app.webViewOf("second");
        WebView third = app.webViewOf("third");

        app.call("youmengPushSdk", "ymPushRegister", "rider-0731");
        // Calls the bridge on the given web view instead of the main page; an empty alias still
        // counts as a registration here.
        IndexPage.call(second, "youmengPushSdk", "ymPushRegister", "");
        IndexPage.call(third, "youmengPushSdk", "ymPushRegister", "");
        assertEquals(4, registrations());
        // Unregistering removes the third page from the list, while removing the main page's alias
        // leaves the main page in it, as the next two asserts check.
        IndexPage.call(third, "youmengPushSdk", "ymPushUnRegister");
        app.call("youmengPushSdk", "ymPushRemoveAlias", "rider-0731");
        assertTrue(pages.contains(app.webView) && pages.contains(second));
        assertFalse(pages.contains(third));

        // Umeng's server answers the register
        Context context = RuntimeEnvironment.getApplication();
        PushAgent agent = PushAgent.getInstance(context);
        // Simulates Umeng's server accepting the registration with a token.
        agent.getRegisterCallback().onSuccess("a-token");
        IndexPage.idle();

        agent.getMessageHandler().handleMessage(context, new UMessage(new JSONObject(
                "{\"msg_id\":\"m1\",\"display_type\":\"custom\",\"body\":{\"custom\":\"{\\\"order\\\":\\\"7'\\\"}\"},"
                        + "\"extra\":{\"extraField\":\"go-7\"}}")));
        IndexPage.idle();
        // The custom body arrives as one double-quoted JavaScript string, with its inner quotes
        // escaped and the apostrophe left as it is.
        String delivered = "javascript:app.youmengPush_receivemsg(\"{\\\"order\\\":\\\"7'\\\"}\")";
        assertEquals(delivered, app.lastJs());
        assertEquals(delivered, lastJs(second));
        // The third page unregistered, so its last JavaScript must not be this message.
        assertNotEquals(delivered, lastJs(third));

        // a tap on the notification
        UMessage tapped = new UMessage(new JSONObject(
                "{\"msg_id\":\"m2\",\"display_type\":\"notification\",\"body\":{\"after_open\":\"go_app\",\"title\":\"t\",\"text\":\"x\"},"
                        + "\"extra\":{\"extraField\":\"go-8\"}}"));
        ((UmengNotificationClickHandler) agent.getNotificationClickHandler()).launchApp(context, tapped);
        // Takes the first broadcast with action um_msg; get throws if the tap sent none, which
        // fails the test. Its um_msg extra carries the message's extraField value.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "um_msg".equals(intent.getAction())).findFirst().get();
        assertEquals("go-8", broadcast.getStringExtra("um_msg"));
    }
}
