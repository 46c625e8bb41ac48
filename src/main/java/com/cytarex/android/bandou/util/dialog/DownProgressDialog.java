/*
 * Non-cancellable horizontal progress dialog whose setProgress moves calls from worker threads
 * onto the main looper.
 */
package com.cytarex.android.bandou.util.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Horizontal download progress. setProgress may be called from any thread. */
public class DownProgressDialog extends ProgressDialog {

    public DownProgressDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        setProgressStyle(STYLE_HORIZONTAL);
        setMessage("正在下载新版本，请稍候...");
        // Back and outside taps cannot close it, so code must dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void setProgress(final int value) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.setProgress(value);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Calls the super method directly, since the main-thread check has already been
                // done.
                DownProgressDialog.super.setProgress(value);
            }
        });
    }
}
