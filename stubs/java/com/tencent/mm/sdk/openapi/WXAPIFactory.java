// Stand-in for the legacy WeChat SDK (com.tencent.mm.sdk): makes the IWXAPI. "WeChat" is the package
// com.tencent.mm as the PackageManager knows it. Sent requests are recorded (run hook getSentRequests). A PayReq
// is answered as the client would: it starts <package>.wxapi.WXPayEntryActivity with a PayResp, unpaid (-1)
// unless a run chose another errCode first (run hook setNextPayErrCode, used once).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    private static final List<BaseReq> sSent = new ArrayList<>();
    private static int sNextPayErrCode = BaseResp.ErrCode.ERR_COMM;

    /**
     * This stub ignores appId and checkSignature. The WeChat SDK uses them to register the app and
     * to check the WeChat client's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        Context app = context.getApplicationContext();
        return new Api(app != null ? app : context);
    }

    /** Run hook: the errCode of the next pay answer (0 paid, -1 failed, -2 cancelled). */
    public static synchronized void setNextPayErrCode(int errCode) {
        sNextPayErrCode = errCode;
    }

    /** Run hook: every request sent to WeChat, oldest first. */
    public static synchronized List<BaseReq> getSentRequests() {
        return new ArrayList<>(sSent);
    }

    private static synchronized int takeNextPayErrCode() {
        int errCode = sNextPayErrCode;
        sNextPayErrCode = BaseResp.ErrCode.ERR_COMM;
        return errCode;
    }

    private static class Api implements IWXAPI {
        private final Context context;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * This stub only checks that WeChat is installed. The WeChat SDK also requires a WeChat
         * version new enough for its API.
         */
        @Override
        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }

        /**
         * Only answers reach the handler here. The WeChat SDK also passes requests from WeChat to
         * onReq.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey("wx_command_type")) {
                return false;
            }
            final int type = extras.getInt("wx_command_type");
            BaseResp resp;
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                resp = new SendAuth.Resp();
            } else if (type == ConstantsAPI.COMMAND_PAY_BY_WX) {
                resp = new PayResp();
            } else {
                resp = new BaseResp() {
                    @Override
                    public int getType() {
                        return type;
                    }
                };
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            synchronized (WXAPIFactory.class) {
                sSent.add(req);
            }
            if (req instanceof PayReq) {
                PayResp resp = new PayResp();
                resp.errCode = takeNextPayErrCode();
                resp.prepayId = ((PayReq) req).prepayId;
                Bundle bundle = new Bundle();
                resp.toBundle(bundle);
                String pkg = context.getPackageName();
                Intent intent = new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity").putExtras(bundle);
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        }
    }
}
