/*
 * Receives results coming back from WeChat: the shared IWXAPI parses the launching intent and
 * calls back onReq or onResp. Login and share responses are turned into app-local broadcasts
 * carrying the error code and, for a successful login, the auth code, and the activity then closes
 * itself.
 */
package com.cytarex.android.bandou.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytarex.android.bandou.util.Logger;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivityOld extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent parses the intent and dispatches synchronously to onReq or onResp on this
        // handler.
        WXApiUtil.getIWXAPI(this).handleIntent(this.getIntent(), this);
    }


    @Override
    public void onReq(BaseReq req) {
        // Requests initiated by WeChat are not processed; the activity just closes.
        this.finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Stays empty unless a login succeeds, so receivers get an empty string on failure and for
        // shares.
        String code = "";
        Logger.i(this,"errCode:" + resp.errCode + ";errStr:" + resp.errStr + ";");
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {//微信授权回调
            Logger.i(this,"errCode:" + resp.errCode + ";errStr:" + resp.errStr + ";");
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // The cast is valid because the type check above guarantees a SendAuth response.
                code = ((SendAuth.Resp) resp).code;
            }
            sendBroadcast(WXApiUtil.WX_LOGIN_BROADCAST_ACTION, resp.errCode, code);
            finish();
        }
        // Response types other than login and share match neither branch, so nothing is broadcast
        // and the activity stays open.
        if(resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX){
            //分享回调
            Logger.i(this,"errCode:" + resp.errCode + ";errStr:" + resp.errStr + ";");
            sendBroadcast(WXApiUtil.WX_SHARE_BROADCAST_ACTION, resp.errCode, code);
            finish();
        }

    }

    @Override
    @Instrumented
    protected void onNewIntent(Intent intent) {
        VdsAgent.onNewIntent(this, intent);
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        this.setIntent(intent);
        WXApiUtil.getIWXAPI(this).handleIntent(intent, this);
    }

    protected void sendBroadcast(String broadcastAction, int errCode, String code) {
        Intent intent = new Intent(broadcastAction);
        // Limits delivery to receivers inside this app's package.
        intent.setPackage(getPackageName());
        // The extra named KEY_TYPE carries the SDK error code, not the response type.
        intent.putExtra("KEY_TYPE", errCode);
        intent.putExtra("KEY_CODE", code);
        this.sendBroadcast(intent);
    }


}
