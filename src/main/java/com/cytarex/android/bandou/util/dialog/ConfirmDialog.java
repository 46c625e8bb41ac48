/*
 * Reports the outcome through the dismiss listener rather than per button. The positive button
 * only records 1 in result, and every close path then hands result to the listener; show resets it
 * to 0 each time.
 */
package com.cytarex.android.bandou.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message with a confirm button and, when showCancel is true, a cancel button. The listener is
 * told once per showing, when the dialog closes: which == 1 for confirm, 0 for cancel, back or
 * an outside tap.
 */
public class ConfirmDialog extends AlertDialog {

    private int result;

    public ConfirmDialog(Context context, String message, boolean showCancel, DialogInterface.OnClickListener listener) {
        this(context, message, showCancel, "确定", "取消", listener);
    }

    public ConfirmDialog(Context context, String message, boolean showCancel, String confirmText, String cancelText,
                         final DialogInterface.OnClickListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        setMessage(message);
        // AlertDialog dismisses after a button click, so this runs first and onDismiss then
        // reports 1.
        setButton(BUTTON_POSITIVE, confirmText, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                result = 1;
            }
        });
        if (showCancel) {
            // A null click listener still closes the dialog, and result stays 0.
            setButton(BUTTON_NEGATIVE, cancelText, (OnClickListener) null);
        }
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onClick(ConfirmDialog.this, result);
                }
            }
        });
    }

    @Override
    public void show() {
        // Without this reset, showing the dialog again after a confirm would report 1 even on
        // cancel.
        result = 0;
        super.show();
    }
}
