/*
 * Checks and requests single runtime permissions for an activity or fragment, asking the system
 * only when the permission is not yet granted.
 */
package com.cytarex.android.bandou.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * 系统权限申请工具类
 */
public class PermissionUtil {

    /**
     * Request codes come back with the result so the caller can tell its requests apart.
     */
    public static final int REQ_CODE = 0x01;
    public static final int REQ_CODE_CAMERA = 0x02;
    public static final int REQ_CODE_RECORD_AUDIO = 0x03;
    public static final int REQ_CODE_ACCESS_COARSE_LOCATION = 0x04;
    public static final int REQ_CODE_ACCESS_FINE_LOCATION = 0x05;
    public static final int REQ_CODE_READ_EXTERNAL_STORAGE = 0x06;
    public static final int REQ_CODE_WRITE_EXTERNAL_STORAGE = 0x07;

    public static boolean isGranted(Context context, @NonNull String permission) {
        // A null context counts as granted, so request then asks for nothing.
        return context == null
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity, int requestCode, @NonNull String permission) {
        if (!isGranted(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void request(Fragment fragment, int requestCode, @NonNull String permission) {
        // The check uses the fragment's activity, and the result goes to the fragment's own
        // onRequestPermissionsResult.
        if (!isGranted(fragment.getActivity(), permission)) {
            fragment.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}
