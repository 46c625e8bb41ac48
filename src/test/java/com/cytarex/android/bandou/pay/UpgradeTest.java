package com.cytarex.android.bandou.pay;

import android.app.*;
import android.content.*;
import android.os.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.cytarex.android.bandou.util.dialog.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.util.*;

import java.io.*;
import java.nio.file.*;

import stubs.server.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: version upgrade, normal (VersionCheckDialog) and system (DownloadManager), forced or not. */
public class UpgradeTest extends AppTestBase {
    private static final String APK = "https://app.example/apk/bandou.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager manager = app.getSystemService(DownloadManager.class);
    private byte[] apk;

    @Before
    public void readApk() throws Exception {
        apk = Files.readAllBytes(new File(StubServer.DIR, "www/apk/bandou.apk").toPath());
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
        idle();
    }

    private ShadowRequest queued() {
        ShadowRequest r = shadowOf(shadowOf(manager).getRequest(Long.parseLong(KeyStore.getInstance(app).get("upgrade_downloadId", ""))));
        assertEquals(APK, r.getUri().toString());
        assertTrue(r.getDestination().getPath().endsWith("/Bandou/upgradeApk/Bandou_新版本_v_2.3.0.apk"));
        return r;
    }

    /** The device ends the download: the file written (on success), then bytes and status. */
    private void complete(ShadowRequest r, int status) throws Exception {
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            new File(r.getDestination().getPath()).getParentFile().mkdirs();
            Files.write(new File(r.getDestination().getPath()).toPath(), apk);
        }
        r.setTotalSize(apk.length);
        r.setBytesSoFar(apk.length);
        r.setStatus(status);
    }

    private void downloadCompletes(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    private void assertInstaller(String name) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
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
        assertFalse(dialog().isShowing() || page.isFinishing());
    }

    @Test
    public void systemUpgradeQueuesDownloadAndReceiverInstallsOnlyThatDownload() throws Exception {
        WeexActivity page = upgrade("system", false, APK);
        assertEquals("修复已知问题", shadowOf(dialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        assertEquals("新版本正在后台下载", ShadowToast.getTextOfLatestToast());
        ShadowRequest request = queued();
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
    public void forcedSystemUpgradeShowsProgressThenInstallsOrFailsAndFinishes() throws Exception {
        WeexActivity page = upgrade("system", true, APK);
        click(AlertDialog.BUTTON_POSITIVE, "确认升级");
        ShadowRequest request = queued();
        waitFor("progress dialog", () -> dialog() instanceof DownProgressDialog && dialog().isShowing());
        DownProgressDialog progress = (DownProgressDialog) dialog();
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length / 3);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor("progress", () -> progress.getProgress() == 33);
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
