/*
 * Bridges a page's recordAudio call to VoiceRecordActivity through static state. toRecordVoice
 * stores the callback and limits. toRequestPermission asks for whichever permission is still
 * missing. WeexActivity routes each permission answer to toRequestPermissionsResult, which
 * re-enters toRequestPermission on a grant and answers null on a denial. The recorder's result
 * returns through onActivityResult. Because the fields are static, a second call before the first
 * finishes replaces the callback, so only the latest caller is answered.
 */
package com.cytarex.android.pcmmp3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.util.PermissionUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Records a voice clip for a page: asks for the microphone and storage permissions one at a time,
 * starts VoiceRecordActivity and answers the page with {path, info:{size, time}} or null.
 * Like VideoSelectUtil, the arguments live in static fields across the permission round trips.
 */
public class VoiceRecordUtil {
    /**
     * Request code of VoiceRecordActivity; WeexActivity hands every result here, so it must differ
     * from its other request codes (1, 3, 5, 6, 65, 66, 68, 110, 111).
     */
    public static final int RECORD_VOICE_REQUEST_CODE = 67;
    // Permission request codes stay below 256: WeexActivity routes only those results here.
    private static final int REQ_RECORD_AUDIO = PermissionUtil.REQ_CODE_RECORD_AUDIO;
    private static final int REQ_STORAGE = PermissionUtil.REQ_CODE_WRITE_EXTERNAL_STORAGE;

    /**
     * Set by toRecordVoice and read by both result handlers; it is not cleared after the page is
     * answered.
     */
    public static JSCallback jsCallback;
    private static long maxTimeLength;
    private static int voiceQuality;

    public static void toRecordVoice(FragmentActivity activity, long maxTimeMs, int quality, JSCallback cb) {
        jsCallback = cb;
        maxTimeLength = maxTimeMs;
        voiceQuality = quality;
        toRequestPermission(activity);
    }

    /**
     * Requests the next missing permission and returns; toRequestPermissionsResult re-enters here.
     * With both held the recorder starts.
     */
    private static void toRequestPermission(FragmentActivity activity) {
        if (!PermissionUtil.isGranted(activity, "android.permission.RECORD_AUDIO")) {
            PermissionUtil.request(activity, REQ_RECORD_AUDIO, "android.permission.RECORD_AUDIO");
            return;
        }
        if (!PermissionUtil.isGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            PermissionUtil.request(activity, REQ_STORAGE, "android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        Intent intent = new Intent(activity, VoiceRecordActivity.class);
        // Zero or a negative limit leaves the extra out, so the activity receives no value for it;
        // the same rule applies to quality below.
        if (maxTimeLength > 0) {
            intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
        }
        if (voiceQuality > 0) {
            intent.putExtra("VOICE_QUALITY", voiceQuality);
        }
        activity.startActivityForResult(intent, RECORD_VOICE_REQUEST_CODE);
    }

    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Other codes belong to other utilities that share WeexActivity's permission callback, so
        // they are ignored here.
        if (requestCode != REQ_RECORD_AUDIO && requestCode != REQ_STORAGE) {
            return;
        }
        // An empty grantResults, as an interrupted request delivers, fails this check and is
        // treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Re-entering checks both permissions again, so a microphone grant moves on to storage
            // and a storage grant starts the recorder.
            toRequestPermission(activity);
            return;
        }
        // The message is chosen by code: REQ_RECORD_AUDIO picks the microphone text, and the only
        // other code that reaches here is REQ_STORAGE.
        String message = (requestCode == REQ_RECORD_AUDIO ? "获取录音权限失败" : "获取存储权限失败") + ",请赋予权限！";
        if (activity instanceof WeexActivity) {
            ((WeexActivity) activity).showToast(message);
        } else {
            VdsAgent.showToast(Toast.makeText(activity, message, Toast.LENGTH_SHORT));
        }
        if (jsCallback != null) {
            // A denial answers the page with null, the same answer a cancelled recording gives.
            jsCallback.invoke(null);
        }
    }

    /**
     * Sees every result of WeexActivity and answers only its own request code.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != RECORD_VOICE_REQUEST_CODE || jsCallback == null) {
            return;
        }
        Map<String, Object> maps = null;
        // A cancelled recorder, a null intent or a missing path all leave maps null; size and time
        // default to 0 when absent. For example, path "/r.mp3", size 4 and time 3000 become
        // {path:"/r.mp3", info:{size:4, time:3000}}.
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("path") != null) {
            maps = new HashMap<>();
            Map<String, Object> info = new HashMap<>();
            maps.put("path", data.getStringExtra("path"));
            info.put("size", data.getLongExtra("size", 0));
            info.put("time", data.getLongExtra("time", 0));
            maps.put("info", info);
        }
        jsCallback.invoke(maps);
    }
}
