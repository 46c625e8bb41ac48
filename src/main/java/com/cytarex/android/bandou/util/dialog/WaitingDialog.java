/*
 * Wraps ProgressDialog as an indeterminate spinner that back and outside touches cannot close;
 * callers show or update it through show(String) and close it with dismiss(), which tolerates a
 * window already gone.
 */
package com.cytarex.android.bandou.util.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/** Modal spinner with a message. */
public class WaitingDialog extends ProgressDialog {

    public WaitingDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        setIndeterminate(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /** Shows the dialog, or only changes its message when it is already showing. */
    public void show(String message) {
        setMessage(message);
        if (!isShowing()) {
            show();
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // the window is already gone
        }
    }
}
