package com.cytarex.android.bandou.pay;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;

import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.wxapi.*;
import com.google.gson.*;
import com.alipay.sdk.app.*;
import com.tencent.mm.sdk.modelmsg.*;
import com.tencent.mm.sdk.modelpay.*;
import com.tencent.mm.sdk.openapi.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 (pay) and 27 (WeChat entry), and the rules they rest on. */
public class PayTest extends AppTestBase {
    private static final String WX_ORDER = "{'type':'wexin','param':{'partnerid':'P1','prepayid':'PP9','noncestr':'N1','timestamp':'1700','sign':'S1'}}";
    private final Application app = RuntimeEnvironment.getApplication();

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static ActivityController<WeexActivity> page() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeexActivity.class).putExtra("page", "dist/main.js");
        ActivityController<WeexActivity> page = Robolectric.buildActivity(WeexActivity.class, intent).setup();
        waitFor("page rendered", () -> page.get().weexContentLayout.getVisibility() == View.VISIBLE);
        return page;
    }

    private static void pay(WeexActivity page, String options) {
        bridgeCallbacks().clear();
        callModule(page, "pay", options == null ? null : new Gson().fromJson(options, Map.class), "cb");
    }

    private static void assertReply(String toast, String reply) {
        assertEquals(reply, awaitBridgeCallback().toString());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The install dialog of a missing client: its only button replies failure. */
    private static void assertInstallDialog(String client, String reply) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(client));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(bridgeCallbacks().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(reply, awaitBridgeCallback().toString());
    }

    /** WeChat's answer as the device runs it: WeChat covers the page, then opens WXPayEntryActivity. */
    private void wechatAnswers(ActivityController<WeexActivity> page) {
        page.pause().stop();
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
        page.restart().resume();
    }

    @Test
    public void payUnknownWechatAndAlipayWithClientMissingAndPresent() {
        ActivityController<WeexActivity> controller = page();
        WeexActivity page = controller.get();
        pay(page, null);
        assertReply("未知支付方式", "{type=unknown, success=false}");

        pay(page, WX_ORDER);
        assertInstallDialog("微信", "{type=wexin, success=false}");
        install("com.tencent.mm");
        int sent = WXAPIFactory.getSentRequests().size();
        pay(page, WX_ORDER);
        List<?> requests = WXAPIFactory.getSentRequests();
        assertEquals(sent + 1, requests.size());
        PayReq req = (PayReq) requests.get(sent);
        assertEquals(WXApiUtil.IWXAPI_APP_ID + " P1 PP9 Sign=WXPay N1 1700 S1", req.appId + " " + req.partnerId + " "
                + req.prepayId + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);
        wechatAnswers(controller);
        assertReply("支付失败", "{type=wexin, success=false}");

        pay(page, "{'type':'ali','param':'app_id=1&biz_content=x'}");
        assertInstallDialog("支付宝", "{type=ali, success=false}");
        install("com.eg.android.AlipayGphone");
        pay(page, "{'type':'ali','param':'app_id=1&biz_content=x'}");
        assertReply("支付失败", "{type=ali, success=false}");
        PayTask.setNextResultStatus("9000");
        pay(page, "{'type':'ali','param':'app_id=1&biz_content=x'}");
        assertReply("支付成功", "{type=ali, success=true}");
    }

    @Test
    public void alipayPendingIsToldButRepliedAsFailure() {
        install("com.eg.android.AlipayGphone");
        PayTask.setNextResultStatus("8000");
        pay(page().get(), "{'type':'ali','param':'order'}");
        assertReply("支付待确认", "{type=ali, success=false}");
    }

    @Test
    public void wechatPaidAndCancelledAnswersReachThePage() {
        install("com.tencent.mm");
        ActivityController<WeexActivity> page = page();
        String[][] cases = {{"0", "支付成功", "true"}, {"-2", "支付已取消", "false"}};
        for (String[] c : cases) {
            WXAPIFactory.setNextPayErrCode(Integer.parseInt(c[0]));
            pay(page.get(), WX_ORDER);
            wechatAnswers(page);
            assertReply(c[1], "{type=wexin, success=" + c[2] + "}");
        }
    }

    @Test
    public void wxApiIsOneInstanceForEveryContext() {
        assertSame(WXApiUtil.getIWXAPI(app), WXApiUtil.getIWXAPI(page().get()));
    }

    @Test
    public void wechatEntryPassesAuthAndShareAnswersOnAsBroadcasts() {
        String pkg = app.getPackageName();
        Intent entry = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        assertEquals(WXEntryActivityOld.class.getName(), app.getPackageManager().resolveActivity(entry, 0).activityInfo.targetActivity);
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "C0DE";
        Bundle signedIn = new Bundle(), denied = new Bundle(), shared = new Bundle();
        auth.toBundle(signedIn);
        auth.errCode = -4;
        auth.toBundle(denied);
        shared.putInt("wx_command_type", 2);
        shared.putInt("wx_errcode", -2);
        String[] expected = {"WX_LOGIN_BROADCAST_ACTION 0 C0DE", "WX_LOGIN_BROADCAST_ACTION -4 ", "WX_SHARE_BROADCAST_ACTION -2 "};
        Bundle[] answers = {signedIn, denied, shared};
        for (int i = 0; i < 3; i++) {
            WXEntryActivityOld activity = Robolectric.buildActivity(WXEntryActivityOld.class, new Intent(entry).putExtras(answers[i])).setup().get();
            assertTrue(activity.isFinishing());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            Intent b = sent.get(sent.size() - 1);
            assertEquals(pkg, b.getPackage());
            assertEquals(expected[i], b.getAction() + " " + b.getIntExtra("KEY_TYPE", 9) + " " + b.getStringExtra("KEY_CODE"));
        }
    }
}
