/*
 * Holds the WeChat SDK settings as mutable public statics and hands out one process-wide IWXAPI,
 * created and registered on first use. The entry activity and any caller share this instance, and
 * the broadcast action names are the channel through which SDK results reach the rest of the app.
 */
package com.cytarex.android.bandou.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXApiUtil {

    /**
     * Non-final, so these can be set at startup; they must be non-null before the first getIWXAPI
     * call or it throws.
     */
    public static String IWXAPI_APP_ID = "YOUR_WX_APP_ID";
    public static String IWXAPI_APP_SECRET = "YOUR_WX_APP_SECRET";
    public static String WX_PARTNER_ID = "YOUR_WX_PARTNER_ID";
    public static String WX_PARENT_KEY = "YOUR_WX_PARTNER_KEY";
    public static String WX_NOTIFY_URL = "http://www.baidu.com/";

    public static final String URL_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    public static final String URL_USERINFO = "https://api.weixin.qq.com/sns/userinfo";

    public static final String WX_LOGIN_BROADCAST_ACTION = "WX_LOGIN_BROADCAST_ACTION";
    public static final String WX_SHARE_BROADCAST_ACTION = "WX_SHARE_BROADCAST_ACTION";
    public static final String WX_PAY_BROADCAST_ACTION = "WX_PAY_BROADCAST_ACTION";

    /**
     * Cached after the first successful call; later calls return it regardless of the context they
     * pass.
     */
    private static IWXAPI mWeixinAPI;

    public static IWXAPI getIWXAPI(Context context) {
        // The null checks run on every call, even when an instance is already cached.
        if (context != null && IWXAPI_APP_ID != null && IWXAPI_APP_SECRET != null) {
            if (mWeixinAPI == null) {
                // Creation and registerApp happen only once, so changing IWXAPI_APP_ID afterwards
                // has no effect on the cached instance.
                mWeixinAPI = WXAPIFactory.createWXAPI(context, IWXAPI_APP_ID, true);
                mWeixinAPI.registerApp(IWXAPI_APP_ID);
            }

            return mWeixinAPI;
        } else {
            throw new RuntimeException("context, wx_app_id, wx_app_secret can not null!");
        }
    }

    public static boolean isWXAppInstalledAndSupported(Context context) {
        // Both must hold: WeChat installed and its installed version supporting the SDK API.
        return getIWXAPI(context).isWXAppInstalled() && getIWXAPI(context).isWXAppSupportAPI();
    }
}
