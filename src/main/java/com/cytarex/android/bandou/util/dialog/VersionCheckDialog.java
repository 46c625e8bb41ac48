/*
 * Upgrade prompt that downloads the APK itself over HttpURLConnection. show wires custom button
 * handlers; accepting calls startDownload, which locks the dialog, reports 2 and runs download on
 * a ThreadPool worker. download posts percentages to the progress bar through mainHandler, and its
 * boolean result is posted back to the main thread. There installApk is tried, 5 or 4 is reported
 * and the dialog is dismissed.
 */
package com.cytarex.android.bandou.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.bandou.util.VersionUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Offers a new version. "立即升级" downloads the APK here, with progress, then opens the installer.
 * The listener hears (on the main thread): 2 download started, 3 declined, 4 download failed,
 * 5 installer started.
 */
public class VersionCheckDialog extends AlertDialog {

    private final Context context;
    private final String downUrl;
    private final String versionName;
    private final DialogInterface.OnClickListener listener;
    private final ProgressBar progressBar;
    /**
     * Bound to the main looper, so worker-thread progress and results reach the views on the UI
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VersionCheckDialog(Context context, String downUrl, String versionName, String upgradeMessage,
                              boolean isForce, DialogInterface.OnClickListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        this.context = context;
        this.downUrl = downUrl;
        this.versionName = versionName;
        this.listener = listener;
        setTitle("发现新版本 v" + versionName);
        setMessage(upgradeMessage);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        // 20 dp in pixels, e.g. 60 px at density 3.0, used for the bar's left, top and right
        // padding.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        setView(progressBar, pad, pad, pad, 0);
        // A forced upgrade ignores back, so the only way out is a button.
        setCancelable(!isForce);
        setCanceledOnTouchOutside(false);
        setButton(BUTTON_POSITIVE, "立即升级", (OnClickListener) null);
        // Either label reports 3 when pressed; what declining a forced upgrade does is left to the
        // listener.
        setButton(BUTTON_NEGATIVE, isForce ? "退出程序" : "以后再说", (OnClickListener) null);
        // Back (only possible when not forced) declines.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                report(3);
            }
        });
    }

    @Override
    public void show() {
        // getButton returns the buttons only after the dialog has been shown, so the handlers must
        // be set after super.show().
        super.show();
        // Own click handling, so that accepting keeps the dialog open for the progress.
        getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        getButton(BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(3);
                dismiss();
            }
        });
    }

    private void report(int which) {
        // listener is used without a null check and must be non-null.
        listener.onClick(this, which);
    }

    private void startDownload() {
        // Back and both buttons stay disabled for the rest of the download, so it cannot be
        // started twice or abandoned midway.
        setCancelable(false);
        getButton(BUTTON_POSITIVE).setEnabled(false);
        getButton(BUTTON_NEGATIVE).setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        report(2);
        // For example, versionName "2.1" gives Bandou/upgradeApk/, the app name, then "_v_2.1.apk"
        // on external storage. An existing file of that name is overwritten.
        final File apk = new File(Environment.getExternalStorageDirectory(), "Bandou/upgradeApk/"
                + context.getString(R.string.app_name) + "_v_" + versionName + ".apk");
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(apk);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If installApk throws, e.g. from getUriForFile, a successful download
                        // still ends in report 4.
                        boolean installed = ok;
                        if (ok) {
                            try {
                                VersionUpdate.installApk(context, apk);
                            } catch (Exception e) {
                                e.printStackTrace();
                                installed = false;
                            }
                        }
                        report(installed ? 5 : 4);
                        // The dialog closes after either outcome.
                        dismiss();
                    }
                });
            }
        });
    }

    /** Runs on a worker: saves downUrl to apk, posting the percentage to the progress bar. */
    private boolean download(File apk) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(downUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // A non-200 response fails before any file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and the percentage then stays 0.
            long total = conn.getContentLength();
            apk.getParentFile().mkdirs();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int len;
                int shown = 0;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    done += len;
                    // For example, 4096 of 8192 bytes gives 50. Long arithmetic keeps done * 100
                    // from overflowing for large files.
                    final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    // Posts only when the whole percentage changes, so there are at most about 100
                    // posts per download.
                    if (percent != shown) {
                        shown = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setProgress(percent);
                            }
                        });
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed or partial download leaves no file behind.
            apk.delete();
            return false;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including the early non-200 return.
                conn.disconnect();
            }
        }
    }
}
