/*
 * Starts the media picker in steps: store the request in static fields, ask for missing
 * permissions one at a time, then launch SelectMediaActivity for a result. The static fields carry
 * the request across the asynchronous permission and activity-result round trips, so the host
 * activity must forward its permission results to toRequestPermissionsResult and its activity
 * results to onActivityResult. The callback receives the selected paths, or null when the picker
 * is cancelled or returns no data.
 */
package com.cytarex.android.medialoader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.util.PermissionUtil;
import com.growingio.android.sdk.agent.VdsAgent;

import java.util.ArrayList;

public class SelectMediaUtil {
    public interface SelectMediaUtilCallBack {
        void callBack(ArrayList<String> result);
    }

    /**
     * onActivityResult ignores every other request code.
     */
    public static final int RECORDER_SELECTMEDIA_REQUEST_CODE = 68;
    /**
     * Shared by every caller; a second toStartSelect before the first finishes overwrites the
     * pending request.
     */
    public static FragmentActivity activityStatic;
    public static SelectMediaUtilCallBack callBackStatic;
    public static int typeStatic = LocalMediaLoader.TYPE_IMAGE;
    public static int countStatic = 1;
    public static boolean isShowCameraStatic = false;

    public static void toStartSelect(FragmentActivity activity, int type, int count, SelectMediaUtilCallBack callBack) {
        toStartSelect(activity, type, count, false, callBack);
    }

    public static void toStartSelect(FragmentActivity activity, int type, int count, boolean isShowCamera, SelectMediaUtilCallBack callBack) {
        callBackStatic = callBack;
        typeStatic = type;
        countStatic = count;
        isShowCameraStatic = true;   //  默认都显示摄像头
        toRequestPermission(activity);
    }

    private static void goStartSelect() {
        // Clamps to 1 to 99; e.g. 0 becomes 1, 150 becomes 99, 5 stays 5.
        countStatic = countStatic <= 1 ? 1 : (countStatic >= 99 ? 99 : countStatic);    // 1-99
        // Any unknown type falls back to images.
        typeStatic = (typeStatic == LocalMediaLoader.TYPE_IMAGE
                || typeStatic == LocalMediaLoader.TYPE_VIDEO
                || typeStatic == LocalMediaLoader.TYPE_AUDIO) ? typeStatic : LocalMediaLoader.TYPE_IMAGE;
        Intent intent = new Intent(activityStatic, SelectMediaActivity.class);
        intent.putExtra("EXTRA_MEDIA_TYPE", typeStatic);
        intent.putExtra("EXTRA_SELECT_COUNT", countStatic);
        intent.putExtra("EXTRA_SHOW_CAMERA", isShowCameraStatic);
        activityStatic.startActivityForResult(intent, RECORDER_SELECTMEDIA_REQUEST_CODE);
    }

    //////////////////////////////////////////权限相关--start/////////////////////////////////////
    public static final int PERMISSION_REQ_CODE_DIFFERENCE = 0x1000;

    public static void toRequestPermission(FragmentActivity activity) {
        // The picker starts from the activity that got the last answer, which may be a recreated one.
        activityStatic = activity;
        // Checks run in a fixed order: read storage, write storage, then camera for images or
        // video and microphone for audio or video. Each pass requests at most one permission and
        // returns; a grant re-enters this method, so the next missing one is asked until all are
        // granted and the picker starts.
        if (!PermissionUtil.isGranted(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + PermissionUtil.REQ_CODE_READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        } else if (!PermissionUtil.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + PermissionUtil.REQ_CODE_WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Camera and microphone are needed only when the picker offers capture.
            if (isShowCameraStatic) {
                if ((typeStatic == LocalMediaLoader.TYPE_IMAGE || typeStatic == LocalMediaLoader.TYPE_VIDEO)
                        && !PermissionUtil.isGranted(activity, Manifest.permission.CAMERA)) {
                    PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + PermissionUtil.REQ_CODE_CAMERA,
                            Manifest.permission.CAMERA);
                    return;
                }

                if ((typeStatic == LocalMediaLoader.TYPE_AUDIO || typeStatic == LocalMediaLoader.TYPE_VIDEO)
                        && !PermissionUtil.isGranted(activity, Manifest.permission.RECORD_AUDIO)) {
                    PermissionUtil.request(activity, PERMISSION_REQ_CODE_DIFFERENCE + PermissionUtil.REQ_CODE_RECORD_AUDIO,
                            Manifest.permission.RECORD_AUDIO);
                    return;
                }
            }
            goStartSelect();
        }
    }

    /**
     * Only grantResults[0] is checked, since each request carries one permission. On denial, or an
     * interrupted request with no results, a toast is shown and the flow stops without calling the
     * callback.
     */
    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions, int[] grantResults) {
        // E.g. REQ_CODE_CAMERA + 0x1000 comes back as REQ_CODE_CAMERA, which selects the matching
        // message below.
        int requestCodeDiff = requestCode - PERMISSION_REQ_CODE_DIFFERENCE;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            toRequestPermission(activity);
        } else {
            String msg = "";
            if (requestCodeDiff == PermissionUtil.REQ_CODE_CAMERA) {
                msg = "获取相机使用权限失败";
            } else if (requestCodeDiff == PermissionUtil.REQ_CODE_RECORD_AUDIO) {
                msg = "获取录音权限失败";
            } else if (requestCodeDiff == PermissionUtil.REQ_CODE_READ_EXTERNAL_STORAGE || requestCodeDiff == PermissionUtil.REQ_CODE_WRITE_EXTERNAL_STORAGE) {
                msg = "获取存储读写权限失败";
            } else {
                msg = "获取权限失败";
            }
            msg += ",请赋予权限！";

            // A WeexActivity shows the message through its own toast method; any other activity
            // gets a standard short toast.
            if (activity instanceof WeexActivity) {
                ((WeexActivity) activity).showToast(msg);
            } else {
                Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
        }
    }
    //////////////////////////////////////////权限相关--end/////////////////////////////////////


    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == RECORDER_SELECTMEDIA_REQUEST_CODE) {
            if (callBackStatic != null) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Selected paths come back under "select_result"; a cancelled or empty result
                    // calls back with null, and the callback stays stored afterwards.
                    callBackStatic.callBack(data.getStringArrayListExtra("select_result"));
                } else {
                    callBackStatic.callBack(null);
                }
            }
        }
    }
}
