// Stand-in for the Weex SDK (com.taobao.weex): engine logging, written to android.util.Log.
package com.taobao.weex.utils;

import android.util.Log;

public class WXLogUtils {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
