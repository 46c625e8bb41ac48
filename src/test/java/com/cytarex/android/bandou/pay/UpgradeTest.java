package com.cytarex.android.bandou.pay;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.cytarex.android.bandou.AppTestBase;
import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.dialog.ConfirmDialog;
import com.cytarex.android.bandou.util.dialog.DownProgressDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: version upgrade, normal (VersionCheckDialog) and system (DownloadManager), forced or not. */
public class UpgradeTest extends AppTestBase {
    private static final String APK = "https://app.example/apk/bandou.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] apk = read(new File(StubServer.DIR, "www/apk/bandou.apk"));

    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static WeexActivity upgrade(String type, boolean force, String url) {
        WeexActivity page = openWeexPage("dist/main.js", null);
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The queued download, found by the id the app stored. */
    private ShadowRequest queued() {
        long id = Long.parseLong(KeyStore.getInstance(app).get("upgrade_downloadId", ""));
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id);
        ShadowRequest r = shadowOf(request);
        assertEquals(APK, r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Bandou/upgradeApk/Bandou_新版本_v_2.3.0.apk"));
        return r;
    }

    /** The device ends the download: the file written (on success), then bytes and status. */
    private void complete(ShadowRequest r, int status) throws Exception {
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            File file = new File(r.getDestination().getPath());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), apk);
        }
        r.setTotalSize(apk.length);
        r.setBytesSoFar(apk.length);
        r.setStatus(status);
    }

    private void downloadCompletes(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The package installer was started on the FileProvider URI of the downloaded APK. */
    private void assertInstaller(String name) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive com.cytarex.android.bandou.fileprovider",
                intent.getAction() + " " + intent.getType() + " " + intent.getData().getAuthority());
        assertTrue(intent.getData().getPath().endsWith("/Bandou/upgradeApk/" + name));
        assertArrayEquals(apk, read(new File(Environment.getExternalStorageDirectory(), "Bandou/upgradeApk/" + name)));
    }

    @Test
    public void normalUpgradeDownloadsFromServerWithProgressAndInstalls() throws Exception {
        WeexActivity page = upgrade("normal", false, APK);
        assertEquals("发现新版本 v2.3.0 修复已知问题", shadowOf(dialog()).getTitle() + " " + shadowOf(dialog()).getMessage());
        AlertDialog dialog = dialog();
        click(AlertDialog.BUTTON_POSITIVE, "立即升级");
        waitFor("download ended", () -> !dialog.isShowing());
        assertEquals(100, ((ProgressBar) ReflectionHelpers.getField(dialog, "progressBar")).getProgress());
        assertTrue(StubServer.requests().toString().contains("GET https://app.example/apk/bandou.apk"));
        assertInstaller("Bandou_v_2.3.0.apk");
        assertFalse(page.isFinishing());
    }

    @Test
    public void normalUpgradeFailureToastsAndForcedFailureOrDeclineFinishes() {
        WeexActivity page = upgrade("normal", true, "https://app.example/apk/missing.apk");
        click(AlertDialog.BUTTON_POSITIVE, "立即升级");
        waitFor("page finished", page::isFinishing);
        assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        page = upgrade("normal", true, APK);
        click(AlertDialog.BUTTON_NEGATIVE, "退出程序");
        assertTrue(page.isFinishing());
        page = upgrade("normal", false, APK);
        click(AlertDialog.BUTTON_NEGATIVE, "以后再说");
        assertFalse(dialog().isShowing());
        assertFalse(page.isFinishing());
    }

    @Test
    public void systemUpgradeQueuesDownloadAndReceiverInstallsOnlyThatDownload() throws Exception {
        WeexActivity page = upgrade("system", false, APK);
        assertEquals("修复已知问题", shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        assertEquals("新版本正在后台下载", ShadowToast.getTextOfLatestToast());
        ShadowRequest request = queued();
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        long other = manager.enqueue(new DownloadManager.Request(request.getUri()).setDestinationUri(request.getDestination()));
        complete(shadowOf(shadowOf(manager).getRequest(other)), DownloadManager.STATUS_SUCCESSFUL);
        downloadCompletes(other);
        assertNull(shadowOf(app).getNextStartedActivity());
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
    public void forcedSystemUpgradeShowsProgressThenInstallsAndFinishes() throws Exception {
        WeexActivity page = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        ShadowRequest request = queued();
        waitFor("progress dialog", () -> ShadowDialog.getLatestDialog() instanceof DownProgressDialog && dialog().isShowing());
        DownProgressDialog progress = (DownProgressDialog) dialog();
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length / 3);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor("progress", () -> progress.getProgress() == 33);
        complete(request, DownloadManager.STATUS_SUCCESSFUL);
        waitFor("page finished", page::isFinishing);
        assertInstaller("Bandou_新版本_v_2.3.0.apk");
    }

    @Test
    public void forcedSystemUpgradeFailureOrExitFinishes() throws Exception {
        WeexActivity page = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        complete(queued(), DownloadManager.STATUS_FAILED);
        waitFor("failure toast", () -> "新版本下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(page.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        page = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_NEGATIVE, "退出程序");
        assertTrue(page.isFinishing());
    }

    @Test
    public void confirmDialogReportsOneOnlyForConfirmEachTimeItCloses() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        List<Integer> which = new ArrayList<>();
        ConfirmDialog confirm = new ConfirmDialog(page, "m", true, (d, w) -> which.add(w));
        confirm.show();
        click(AlertDialog.BUTTON_POSITIVE, "确定");
        confirm.show();
        confirm.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        confirm.show();
        click(AlertDialog.BUTTON_NEGATIVE, "取消");
        assertEquals(List.of(1, 0, 0), which);
    }
}
