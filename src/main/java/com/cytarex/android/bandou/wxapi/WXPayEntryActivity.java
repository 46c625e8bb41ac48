/*
 * Receives WeChat's callback intent and hands it to the shared API object, which calls onReq or
 * onResp; every path finishes the activity. onNewIntent repeats the handling when an existing
 * instance is reused. setPackage keeps the result broadcast inside this app.
 */
package com.cytarex.android.bandou.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytarex.android.bandou.util.Logger;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat starts this activity with the pay result; it passes the result on as the in-app
 * WX_PAY_BROADCAST_ACTION broadcast (errCode under "KEY_TYPE": 0 paid, -1 failed, -2 cancelled), then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the API cannot handle the intent, no callback will come, so the activity closes at
        // once.
        if (!WXApiUtil.getIWXAPI(this).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current for the reused instance.
        setIntent(intent);
        WXApiUtil.getIWXAPI(this).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Logger.i(this, "pay errCode:" + resp.errCode + ";errStr:" + resp.errStr + ";");
        // Only pay responses are broadcast; other response types just close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(WXApiUtil.WX_PAY_BROADCAST_ACTION);
            intent.setPackage(getPackageName());
            intent.putExtra("KEY_TYPE", resp.errCode);
            sendBroadcast(intent);
        }
        finish();
    }
}
