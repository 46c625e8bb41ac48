// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): pays an order and blocks until the answer, so it
// must run off the main thread. Answers unpaid ("6001", the user left) unless a run chose another resultStatus
// first (run hook setNextResultStatus, used once).
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String sNextResultStatus;

    public PayTask(Activity activity) {
    }

    /** Run hook: the resultStatus of the next payV2 ("9000" paid, "8000" pending, "4000" failed, ...). */
    public static synchronized void setNextResultStatus(String resultStatus) {
        sNextResultStatus = resultStatus;
    }

    private static synchronized String takeNextResultStatus() {
        String status = sNextResultStatus != null ? sNextResultStatus : "6001";
        sNextResultStatus = null;
        return status;
    }

    /**
     * orderInfo and showPayLoading are ignored here, while the real payV2 sends the order to
     * Alipay and can show a loading view.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("PayTask.payV2 must not run on the main thread");
        }
        String status = takeNextResultStatus();
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("memo", "9000".equals(status) ? "" : "支付未完成");
        result.put("result", "");
        return result;
    }
}
