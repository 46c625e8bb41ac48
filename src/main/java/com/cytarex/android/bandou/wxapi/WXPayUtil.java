/*
 * Copies the given order fields unchanged into a PayReq and sends it through the API object from
 * WXApiUtil. The outcome arrives later through WXPayEntryActivity's broadcast, not as a return
 * value.
 */
package com.cytarex.android.bandou.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Sends a WeChat pay request; WeChat answers through WXPayEntryActivity.
 */
public class WXPayUtil {

    public static void wxPayrequest(Context context, String appId, String partnerId, String prepayId,
                                    String packageValue, String nonceStr, String timeStamp, String sign) {
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        WXApiUtil.getIWXAPI(context).sendReq(req);
    }
}
