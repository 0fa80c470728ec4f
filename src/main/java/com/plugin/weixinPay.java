/*
 * Turns an order JSON string from the page into a PayReq and sends it through the WeChat SDK,
 * using one shared instance. All fields are read before any SDK call, so an order missing a key is
 * logged and never reaches registerApp or sendReq.
 */
package com.plugin;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信支付（单例）：解析 JS 传来的 APP 支付订单 JSON，组装 PayReq 交给微信 SDK
 */
public class weixinPay {
    private static weixinPay instance = new weixinPay();

    private weixinPay() {
    }

    public static weixinPay getInstance() {
        return instance;
    }

    /**
     * @param parameter 订单：appid, partnerid, prepayid, package, noncestr, timestamp, sign
     */
    public void pay(Activity activity, String parameter) {
        PayReq req = new PayReq();
        try {
            JSONObject order = new JSONObject(parameter);
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = order.getString("prepayid");
            req.packageValue = order.getString("package");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
        } catch (JSONException | NullPointerException e) {
            Log.e("weixinPay", "支付参数错误：" + e.getMessage());
            return;
        }
        // The API is created and registered with the order's own appid.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
        api.registerApp(req.appId);
        // Logs only the boolean from sendReq; the payment outcome is not returned here.
        Log.i("weixinPay", "sendReq：" + api.sendReq(req));
    }
}
