/*
 * Two device queries: whether an active network is connected, and whether a given package is
 * installed.
 */
package com.cytarex.android.bandou.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceInfoUtil {

    /**
     * A missing ConnectivityManager and no active network both count as offline.
     */
    public static boolean isAvailableOfNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkInstall(Context context, String packageName) {
        try {
            // Only existence matters here; NameNotFoundException is the not-installed answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
