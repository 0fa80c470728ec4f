/*
 * Tests how the page's payment bridges reach the Alipay and WeChat SDKs under Robolectric. Each
 * test calls a bridge through IndexPage.call and then checks the outcome: for Alipay, the
 * JavaScript the page gets back; for WeChat, the requests captured by the shadowed SDK send. The
 * shadow replaces the SDK's send method, so a WeChat call records its request instead of going
 * anywhere.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayTest.WeChatDoor.class)
public class PayTest {

    /**
     * WeChat's SDK sends only to the signed WeChat app, which this machine lacks: the test reads
     * each request where it enters the SDK's send.
     */
    @Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    public static class WeChatDoor {
        /**
         * Static, so every test in the class shares it; each WeChat test clears it before calling
         * the bridge.
         */
        static final List<BaseReq> sent = new ArrayList<>();

        @Implementation
        protected boolean sendReq(BaseReq req) {
            sent.add(req);
            return true;
        }
    }

    private final IndexPage app = new IndexPage();

    @Test
    public void alipayAnswersThePageWithTheSdksError() {
        // the SDK refuses a second request within 3 s of the last one (and of the start)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        app.call("aliPaySdk", "pay", "app_id=2021000000000000&biz_content=%7B%22total_amount%22%3A%220.01%22%7D&sign=x");
        // Waits up to 15 s for JavaScript that starts with the Alipay callback prefix. The
        // assertion then requires the error callback, with the SDK's error text inside its
        // double-quoted argument.
        String js = app.awaitJs("javascript:app.aliPay", 15000);
        assertTrue(js, js.startsWith("javascript:app.aliPayError_callback(\"") && js.contains("系统繁忙"));
    }

    @Test
    public void wechatOrderBecomesAPayRequest() {
        WeChatDoor.sent.clear();
        // A complete order. Each JSON key maps to one PayReq field: appid to appId, package to
        // packageValue, timestamp to timeStamp, and so on, as the assertions below check.
        app.call("weixinPaySdk", "pay", "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"123\",\"sign\":\"s1\"}");
        assertEquals(1, WeChatDoor.sent.size());
        PayReq req = (PayReq) WeChatDoor.sent.get(0);
        assertEquals("wx1", req.appId);
        assertEquals("p1", req.partnerId);
        assertEquals("pp1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("n1", req.nonceStr);
        assertEquals("123", req.timeStamp);
        assertEquals("s1", req.sign);
    }

    @Test
    public void wechatSendsNothingForAMalformedOrIncompleteOrder() {
        WeChatDoor.sent.clear();
        app.call("weixinPaySdk", "pay", "not json");
        // The same order without its sign key, so one missing field alone must stop the send. The
        // call before it covers input that is not JSON at all.
        app.call("weixinPaySdk", "pay", "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pp1\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"123\"}");
        assertEquals(0, WeChatDoor.sent.size());
    }
}
