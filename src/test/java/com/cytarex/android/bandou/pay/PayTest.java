/*
 * Exercises the app's Weex bridge modules under Robolectric for payment, social share and sign-in,
 * and version upgrade, and checks that the WeChat entry activities pass answers on as broadcasts.
 * Each test opens a WeexActivity, calls a module by name with JSON options, and asserts the reply
 * the bridge records along with the toast, dialog or started activity that follows. The payment
 * and social SDKs are primed beforehand with their next answer through setNextPayErrCode,
 * setNextResultStatus and setNextResult. For upgrades, the APK read before each test is either
 * fetched by the page itself from the stub server or handed over by playing DownloadManager by
 * hand: writing the file, setting size and status, then sending the completion broadcast.
 */
package com.cytarex.android.bandou.pay;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.alipay.sdk.app.*;
import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.cytarex.android.bandou.util.dialog.*;
import com.cytarex.android.bandou.wxapi.*;
import com.google.gson.*;
import com.tencent.mm.sdk.modelmsg.*;
import com.tencent.mm.sdk.modelpay.*;
import com.tencent.mm.sdk.openapi.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.util.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import cn.sharesdk.framework.*;
import stubs.server.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pay, share, social login, version upgrade and the WeChat entry. */
public class PayTest extends AppTestBase {
    /**
     * Single-quoted JSON, which Gson's fromJson reads leniently; the param fields reappear,
     * renamed, in the PayReq checked after the three WeChat payments.
     */
    private static final String WX_ORDER = "{'type':'wexin','param':{'partnerid':'P1','prepayid':'PP9','noncestr':'N1','timestamp':'1700','sign':'S1'}}";
    private static final String ALI_ORDER = "{'type':'ali','param':'app_id=1&biz_content=x'}";
    private static final String APK = "https://app.example/apk/bandou.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = app.getSystemService(DownloadManager.class);
    /**
     * Loaded by readApk before each test; complete() writes these bytes as the downloaded file and
     * assertInstaller compares the installed file with them.
     */
    private byte[] apk;

    /**
     * Registers the package with the shadow PackageManager so the app finds that client installed;
     * before this, paying with it opens the install dialog instead.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void pay(WeexActivity page, String options) {
        // Cleared first so that assertReply's wait and its get(0) see only the reply to this call;
        // null options make the module answer an unknown payment type.
        bridgeCallbacks().clear();
        callModule(page, "pay", options == null ? null : new Gson().fromJson(options, Map.class), "cb");
    }

    private static void assertReply(String toast, String reply) {
        // Waited for rather than read at once, since the WeChat answer only arrives after the
        // entry activity has run.
        waitFor("reply", () -> !bridgeCallbacks().isEmpty());
        assertEquals(reply, bridgeCallbacks().get(0).data.toString());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** The install dialog of a missing client: its only button replies failure. */
    private static void assertInstallDialog(String client, String reply) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains(client));
        // The negative button is hidden, so the positive one is the only way out and it must still
        // send the reply.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertTrue(bridgeCallbacks().isEmpty());
        // reply() runs the click and hands back the callback data, compared in the map's string
        // form such as {type=wexin, success=false}.
        assertEquals(reply, reply(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()).toString());
    }

    /** WeChat's answer as the device runs it: WeChat covers the page, then opens WXPayEntryActivity. */
    private void wechatAnswers(ActivityController<WeexActivity> page) {
        // Pausing and stopping the page stands for WeChat's screen covering it before WeChat opens
        // the pay entry.
        page.pause().stop();
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // setup runs WXPayEntryActivity up to onResume; it must pass the answer on and finish
        // itself at once.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
        page.restart().resume();
    }

    @Test
    public void payUnknownWechatAndAlipayWithClientMissingAndPresent() {
        Intent intent = new Intent(app, WeexActivity.class).putExtra("page", "dist/main.js");
        ActivityController<WeexActivity> controller = Robolectric.buildActivity(WeexActivity.class, intent).setup();
        WeexActivity page = controller.get();
        waitFor("page rendered", () -> page.weexContentLayout.getVisibility() == View.VISIBLE);
        pay(page, null);
        assertReply("未知支付方式", "{type=unknown, success=false}");

        pay(page, WX_ORDER);
        // WeChat is not installed yet, so this payment stops at the install dialog and replies
        // failure.
        assertInstallDialog("微信", "{type=wexin, success=false}");
        install("com.tencent.mm");
        // Counted from here so the three payments below can be found however many requests were
        // sent earlier.
        int sent = WXAPIFactory.getSentRequests().size();
        // Each row is the errCode WeChat answers with, the expected toast and the success flag: 0
        // success, -2 user cancel, -1 failure, as in WeChat's BaseResp codes.
        String[][] answers = {{"-1", "支付失败", "false"}, {"0", "支付成功", "true"}, {"-2", "支付已取消", "false"}};
        for (String[] answer : answers) {
            WXAPIFactory.setNextPayErrCode(Integer.parseInt(answer[0]));
            pay(page, WX_ORDER);
            wechatAnswers(controller);
            assertReply(answer[1], "{type=wexin, success=" + answer[2] + "}");
        }
        List<?> requests = WXAPIFactory.getSentRequests();
        assertEquals(sent + 3, requests.size());
        // The first new request belongs to the failing payment; besides the order's fields it
        // carries the app id from WXApiUtil and the fixed package value Sign=WXPay.
        PayReq req = (PayReq) requests.get(sent);
        assertEquals(WXApiUtil.IWXAPI_APP_ID + " P1 PP9 Sign=WXPay N1 1700 S1", req.appId + " " + req.partnerId + " "
                + req.prepayId + " " + req.packageValue + " " + req.nonceStr + " " + req.timeStamp + " " + req.sign);

        pay(page, ALI_ORDER);
        assertInstallDialog("支付宝", "{type=ali, success=false}");
        install("com.eg.android.AlipayGphone");
        // With no status primed, this Alipay answer is replied as a failure.
        pay(page, ALI_ORDER);
        assertReply("支付失败", "{type=ali, success=false}");
        // 8000 is Alipay's "being processed" status: the toast asks for confirmation and the reply
        // still reports no success; only 9000 replies success.
        PayTask.setNextResultStatus("8000");
        pay(page, ALI_ORDER);
        assertReply("支付待确认", "{type=ali, success=false}");
        PayTask.setNextResultStatus("9000");
        pay(page, ALI_ORDER);
        assertReply("支付成功", "{type=ali, success=true}");
    }

    @Test
    public void wechatEntryPassesAuthAndShareAnswersOnAsBroadcasts() {
        String pkg = app.getPackageName();
        // An explicit intent for the package's .wxapi.WXEntryActivity, the class WeChat opens; the
        // manifest maps it as an alias onto WXEntryActivityOld.
        Intent entry = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
        assertEquals(WXEntryActivityOld.class.getName(), app.getPackageManager().resolveActivity(entry, 0).activityInfo.targetActivity);
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "C0DE";
        Bundle signedIn = new Bundle(), denied = new Bundle(), shared = new Bundle();
        auth.toBundle(signedIn);
        // The denied bundle still holds code C0DE, yet the expected broadcast carries an empty
        // code, so only errCode 0 passes the code on.
        auth.errCode = -4;
        auth.toBundle(denied);
        // Command type 2 is WeChat's send-message answer, so the entry treats this bundle as a
        // share result and broadcasts the share action.
        shared.putInt("wx_command_type", 2);
        shared.putInt("wx_errcode", -2);
        String[] expected = {"WX_LOGIN_BROADCAST_ACTION 0 C0DE", "WX_LOGIN_BROADCAST_ACTION -4 ", "WX_SHARE_BROADCAST_ACTION -2 "};
        Bundle[] answers = {signedIn, denied, shared};
        for (int i = 0; i < 3; i++) {
            assertTrue(Robolectric.buildActivity(WXEntryActivityOld.class, new Intent(entry).putExtras(answers[i])).setup().get().isFinishing());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Only the latest broadcast is checked; its package must be the app's own, and a
            // KEY_TYPE of 9 would show the extra is missing.
            Intent b = sent.get(sent.size() - 1);
            assertEquals(pkg + " " + expected[i], b.getPackage() + " " + b.getAction() + " " + b.getIntExtra("KEY_TYPE", 9) + " " + b.getStringExtra("KEY_CODE"));
        }
    }

    @Test
    public void shareTypeOneToFivePicksThePlatformAndRepliesItsState() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        // Index type-1 holds the state primed for platform types 1 to 5; mixing complete, cancel
        // and error shows the reply echoes the state it got.
        int[] states = {ShareSDK.RESULT_COMPLETE, ShareSDK.RESULT_CANCEL, ShareSDK.RESULT_ERROR, ShareSDK.RESULT_COMPLETE, ShareSDK.RESULT_ERROR};
        for (int type = 1; type <= 5; type++) {
            ShareSDK.setNextResult(states[type - 1], null, null, null);
            String options = "{type:" + type + ",title:'T',content:'C',image:'',url:'https://app.example/s'}";
            assertEquals(Map.of("type", type, "state", states[type - 1]), reply(() -> callModule(page, "socialShare", JSON.parseObject(options), "cb")));
        }
    }

    @Test
    public void signInRepliesTheUserOrCancelOrErrorAndUnknownTypeFails() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        for (int type = 1; type <= 3; type++) {
            // Each sign-in is primed with a user, which the Platform stub stores in its
            // PlatformDb; the reply must carry that uid, nickname and avatar with result 0.
            ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, "uid" + type, "Nick" + type, "https://app.example/a" + type + ".png");
            assertEquals(Map.of("type", type, "result", 0, "uid", "uid" + type, "nickname", "Nick" + type,
                    "avatar", "https://app.example/a" + type + ".png"), callAndAwait(page, "socialAuth", JSON.parseObject("{type:" + type + "}")));
        }
        // Nothing is primed here, and the reply is result 2 with no user fields.
        assertEquals(Map.of("type", 2, "result", 2), callAndAwait(page, "socialAuth", JSON.parseObject("{type:2}")));
        ShareSDK.setNextResult(ShareSDK.RESULT_ERROR, null, null, null);
        assertEquals(Map.of("type", 3, "result", 1), callAndAwait(page, "socialAuth", JSON.parseObject("{type:3}")));
        // Type 7 matches no platform and replies result 1 without any SDK answer being primed.
        assertEquals(Map.of("type", 7, "result", 1), callAndAwait(page, "socialAuth", JSON.parseObject("{type:7}")));
    }

    @Before
    public void readApk() throws Exception {
        apk = Files.readAllBytes(new File(StubServer.DIR, "www/apk/bandou.apk").toPath());
    }

    private static WeexActivity upgrade(String type, boolean force, String url) {
        WeexActivity page = openWeexPage("dist/main.js", null);
        // upgradeType "normal" makes the page fetch the APK itself with a progress bar, "system"
        // queues it in DownloadManager; with isForce true, declining or a failed download finishes
        // the page.
        callModule(page, "versionUpgrade", JSON.parseObject("{downUrl:'" + url + "',versionName:'2.3.0',upgradeMessage:'修复已知问题',isForce:"
                + force + ",upgradeType:'" + type + "'}"), new JsResults());
        return page;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button, String text) {
        assertEquals(text, dialog().getButton(button).getText().toString());
        dialog().getButton(button).performClick();
        idle();
    }

    private ShadowRequest queued() {
        // The app keeps the id of its queued download in KeyStore under upgrade_downloadId; that
        // id must name a shadow request for the APK URL.
        ShadowRequest r = shadowOf(shadowOf(manager).getRequest(Long.parseLong(KeyStore.getInstance(app).get("upgrade_downloadId", ""))));
        assertEquals(APK, r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Bandou/upgradeApk/Bandou_新版本_v_2.3.0.apk"));
        return r;
    }

    /** The device ends the download: the file written (on success), then bytes and status. */
    private void complete(ShadowRequest r, int status) throws Exception {
        // Only a successful download leaves the file behind, so after a failure there is nothing
        // an installer could open.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            new File(r.getDestination().getPath()).getParentFile().mkdirs();
            Files.write(new File(r.getDestination().getPath()).toPath(), apk);
        }
        // Sizes are full even on failure, so the status alone must stop the install.
        r.setTotalSize(apk.length);
        r.setBytesSoFar(apk.length);
        r.setStatus(status);
    }

    private void downloadCompletes(long id) {
        // Sends what DownloadManager broadcasts when a download ends; idle lets the app's receiver
        // handle it before the caller asserts.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private void assertInstaller(String name) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The installer is an ACTION_VIEW of the APK MIME type with a URI under the app's
        // FileProvider authority.
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive com.cytarex.android.bandou.fileprovider",
                intent.getAction() + " " + intent.getType() + " " + intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/Bandou/upgradeApk/" + name));
        assertArrayEquals(apk, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Bandou/upgradeApk/" + name).toPath()));
    }

    @Test
    public void normalUpgradeDownloadsFromServerWithProgressAndInstalls() throws Exception {
        WeexActivity page = upgrade("normal", false, APK);
        AlertDialog dialog = dialog();
        assertEquals("发现新版本 v2.3.0 修复已知问题", shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
        click(AlertDialog.BUTTON_POSITIVE, "立即升级");
        waitFor("download ended", () -> !dialog.isShowing());
        assertEquals(100, ((ProgressBar) ReflectionHelpers.getField(dialog, "progressBar")).getProgress());
        assertTrue(StubServer.requests().toString().contains("GET https://app.example/apk/bandou.apk"));
        // This in-app path saves the file as Bandou_v_2.3.0.apk, while DownloadManager downloads
        // get the 新版本 name.
        assertInstaller("Bandou_v_2.3.0.apk");
        assertFalse(page.isFinishing());
    }

    @Test
    public void normalForcedUpgradeFailureToastsAndFinishesAndDeclineFinishes() {
        // A URL the stub server has no APK for: the forced download fails, toasts and finishes the
        // page without starting an installer.
        WeexActivity page = upgrade("normal", true, "https://app.example/apk/missing.apk");
        click(AlertDialog.BUTTON_POSITIVE, "立即升级");
        waitFor("page finished", page::isFinishing);
        assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        page = upgrade("normal", true, APK);
        click(AlertDialog.BUTTON_NEGATIVE, "退出程序");
        assertTrue(page.isFinishing());
    }

    @Test
    public void systemUpgradeQueuesDownloadAndReceiverInstallsIt() throws Exception {
        WeexActivity page = upgrade("system", false, APK);
        // The system dialog's message is only upgradeMessage, unlike the normal one, which also
        // has a title.
        assertEquals("修复已知问题", shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        assertEquals("新版本正在后台下载", ShadowToast.getTextOfLatestToast());
        ShadowRequest request = queued();
        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        downloadCompletes(request.getId());
        assertInstaller("Bandou_新版本_v_2.3.0.apk");
        assertFalse(page.isFinishing());
    }

    @Test
    public void receiverIgnoresItsDownloadWhenItFailed() throws Exception {
        upgrade("system", false, APK);
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        ShadowRequest request = queued();
        complete(request, DownloadManager.STATUS_FAILED);
        downloadCompletes(request.getId());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void forcedSystemUpgradeShowsProgressThenInstallsOrFailsAndFinishes() throws Exception {
        WeexActivity page = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        ShadowRequest request = queued();
        waitFor("progress dialog", () -> dialog() instanceof DownProgressDialog && dialog().isShowing());
        DownProgressDialog progress = (DownProgressDialog) dialog();
        request.setTotalSize(apk.length);
        // A third of the bytes at status RUNNING must show as 33 percent; for a 300-byte file that
        // is 100 of 300.
        request.setBytesSoFar(apk.length / 3);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor("progress", () -> progress.getProgress() == 33);
        // With no completion broadcast sent, the forced path must react to the request's status
        // itself: install, then finish the page.
        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        waitFor("page finished", page::isFinishing);
        assertInstaller("Bandou_新版本_v_2.3.0.apk");

        WeexActivity failed = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        complete(queued(), DownloadManager.STATUS_FAILED);
        waitFor("failure toast", () -> "新版本下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(failed.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        WeexActivity declined = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_NEGATIVE, "退出程序");
        assertTrue(declined.isFinishing());
    }
}
