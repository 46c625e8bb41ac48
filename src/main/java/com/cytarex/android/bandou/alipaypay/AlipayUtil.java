/*
 * Runs the Alipay SDK's blocking payV2 call on a ThreadPool worker and reduces its resultStatus to
 * one of three codes. The code reaches the callback on the activity's UI thread.
 */
package com.cytarex.android.bandou.alipaypay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.cytarex.android.bandou.util.ThreadPool;

import java.util.Map;

/**
 * Pays an order with Alipay on a worker thread and reports the result on the UI thread.
 */
public class AlipayUtil {

    public interface AlipayUtilCallBack {
        /** 9000 paid, 8000 waiting for confirmation, 0 failed or cancelled. */
        void payResultStatus(int payresultstatus);
    }

    public static void alipayPay(final Activity activity, final String orderInfo, final AlipayUtilCallBack callBack) {
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow ends, which is why it runs off the UI
                // thread.
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                String status = result != null ? result.get("resultStatus") : null;
                // Any status other than "9000" or "8000" becomes 0, and so does a missing map or
                // key.
                final int payStatus = "9000".equals(status) ? 9000 : "8000".equals(status) ? 8000 : 0;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callBack.payResultStatus(payStatus);
                    }
                });
            }
        });
    }
}
