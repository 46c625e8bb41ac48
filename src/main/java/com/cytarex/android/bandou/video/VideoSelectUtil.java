/*
 * Lets a Weex page pick or record one video and sends its path and metadata back through a JS
 * callback. toPickVideo stores the request's settings and callback in static fields, then starts a
 * permission chain that asks for one missing permission at a time. Each grant re-enters the chain
 * through toRequestPermissionsResult until all permissions are held; the chain then opens either
 * the media picker or the recorder. Both result paths read the file with getVideoFileMessage,
 * accept only video/mp4, save a JPEG thumbnail and invoke jsCallback with a map or null. All state
 * is static, so a second toPickVideo call replaces the settings and callback of the first.
 */
package com.cytarex.android.bandou.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.util.PermissionUtil;
import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.bandou.util.dialog.WaitingDialog;
import com.cytarex.android.medialoader.SelectMediaUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoSelectUtil {
    /**
     * Set by toPickVideo and read by both result paths; on a permission denial it is never
     * invoked, so the page gets no reply in that case.
     */
    public static JSCallback jsCallback;
    /**
     * Zero means choosing an existing video and any other value means recording; it also decides
     * whether camera and audio permissions are asked for and where the thumbnail is written.
     */
    private static int jsType = 0;
    /**
     * Passed to the recorder only when greater than zero, so zero or a negative value sends no
     * limit.
     */
    private static long maxTimeLength, maxFileLength;
    /**
     * Width and height are passed only when positive, but androidRVideoQuality is passed whenever
     * it is above -1, so zero is a real value for it.
     */
    private static int videoWidth, videoHeight, androidRVideoQuality;
    /**
     * 相机录制的视频保存存储文件夹
     */
    public static final String RECORDER_VIDEO_VIDEO_SAVE_PATH = "Bandou/recorderVideo/";
    /**
     * 权限请求差值
     */
    public final static int PERMISSION_REQ_CODE_DIFFERENCE = 256;
    /**
     * 跳转录像的请求码
     */
    public final static int RECORDER_VIDEO_REQUEST_CODE = 65;
    /**
     * 选择视频的请求码
     */
    public final static int SELECT_VIDEO_REQUEST_CODE = 66;

    /**
     * The settings must be stored before the chain starts, because the chain may pause for a
     * system dialog and resume later from toRequestPermissionsResult, which reads these fields.
     */
    public static void toPickVideo(FragmentActivity fragmentActivity, int type, long mtl, long mfl, int vw, int vh,
                                   int arvq, JSCallback jsCb) {
        jsType = type;
        jsCallback = jsCb;
        maxTimeLength = mtl;
        maxFileLength = mfl;
        videoWidth = vw;
        videoHeight = vh;
        androidRVideoQuality = arvq;
        toRequestRecorderVideoPermission(fragmentActivity);
    }

    /**
     * 录制视频
     */
    public static void toRecorderVideo(Activity activity) {
        final Intent intent = new Intent(activity, VideoRecorderActivity.class);
        // The same folder also holds thumbnails of chosen videos when jsType is 0.
        final String defaultSavePath = new File(Environment.getExternalStorageDirectory(),
                RECORDER_VIDEO_VIDEO_SAVE_PATH).getAbsolutePath();
        //视屏保存路径
        intent.putExtra("VIDEO_SAVE_PATH", defaultSavePath);
        //视屏时间限制
        if (maxTimeLength > 0) {
            // The field is a long, so this is a long extra and the recorder has to read it with
            // that type.
            intent.putExtra("LIMITED_TIME_LENGTH", maxTimeLength);
        }
        if (maxFileLength > 0) {
            //文件大小限制
            intent.putExtra("LIMITED_FILE_LENGTH", maxFileLength);
        }
        if (videoWidth > 0) {
            //宽
            intent.putExtra("VIDEO_WIDTH", videoWidth);
        }
        if (videoHeight > 0) {
            //高
            intent.putExtra("VIDEO_HEIGHT", videoHeight);
        }
        if (androidRVideoQuality > -1) {
            //质量
            intent.putExtra("VIDEO_QUALITY", androidRVideoQuality);
        }
        // The result reaches this class only if the host activity passes it on to
        // onActivityResult, where the request code selects the recorder branch.
        activity.startActivityForResult(intent, RECORDER_VIDEO_REQUEST_CODE);
    }

    /**
     * 选择视频
     **/
    public static void toSelectVideo(Activity activity) {
        Intent intent = new Intent();
        intent.setType("video/MP4;video/mp4;");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // A result comes back to onActivityResult under SELECT_VIDEO_REQUEST_CODE, where the
        // content URI is turned into a file path.
        activity.startActivityForResult(intent, SELECT_VIDEO_REQUEST_CODE);
    }

    /**
     * 申请录音相机存储权限
     */
    public static void toRequestRecorderVideoPermission(FragmentActivity activity) {
        // Camera and audio are needed only for recording. Each branch asks for one permission and
        // returns, so the order is camera, then audio, then storage, and only one system dialog is
        // shown at a time.
        if (!PermissionUtil.isGranted(activity, "android.permission.CAMERA") && jsType != 0) {
            //相机录像权限
            PermissionUtil.request(activity, PermissionUtil.REQ_CODE_CAMERA + PERMISSION_REQ_CODE_DIFFERENCE, "android.permission.CAMERA");
            return;
        }
        if (!PermissionUtil.isGranted(activity, "android.permission.RECORD_AUDIO") && jsType != 0) {
            //录音
            PermissionUtil.request(activity, PermissionUtil.REQ_CODE_RECORD_AUDIO + PERMISSION_REQ_CODE_DIFFERENCE, "android.permission.RECORD_AUDIO");
            return;
        }
        // Storage is checked for both modes because both paths read the video file and write a
        // thumbnail.
        if (!PermissionUtil.isGranted(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            //存储读取
            PermissionUtil.request(activity, (PermissionUtil.REQ_CODE_WRITE_EXTERNAL_STORAGE + PERMISSION_REQ_CODE_DIFFERENCE),
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }
        if (jsType == 0) {
            // The argument is a FragmentActivity, so overload resolution picks
            // toSelectVideo(FragmentActivity); picks therefore go through SelectMediaUtil rather
            // than the ACTION_GET_CONTENT intent.
            toSelectVideo(activity);
        } else {
            toRecorderVideo(activity);
        }
    }

    public static void toRequestPermissionsResult(FragmentActivity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        // Undoes the offset added when requesting; for example, REQ_CODE_CAMERA + 256 comes back
        // as REQ_CODE_CAMERA.
        int rc = requestCode - VideoSelectUtil.PERMISSION_REQ_CODE_DIFFERENCE;
        // Only the first result is checked, since each request asks for a single permission; an
        // interrupted request has none and counts as denied. On grant, the chain is re-entered so
        // the next missing permission is requested, or the pick starts once all are held.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            String message;
            if (rc == PermissionUtil.REQ_CODE_CAMERA) {
                message = "获取相机录像权限失败";
            } else if (rc == PermissionUtil.REQ_CODE_RECORD_AUDIO) {
                message = "获取录音权限失败";
            } else if (rc == PermissionUtil.REQ_CODE_WRITE_EXTERNAL_STORAGE) {
                message = "获取存储权限失败";
            } else {
                // Request codes outside the three known ones get this generic message.
                message = "获取权限失败";
            }
            message += ",请赋予权限！";
            // A WeexActivity shows the message itself; any other activity shows a short system
            // Toast through VdsAgent.showToast.
            if (activity instanceof WeexActivity) {
                ((WeexActivity) activity).showToast(message);
            } else {
                //提示用户
                final Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
                VdsAgent.showToast(toast);
            }
            // After a denial the chain stops; the user has to start a new toPickVideo to be asked
            // again.
            return;
        } else {
            VideoSelectUtil.toRequestRecorderVideoPermission(activity);
        }
    }

    /**
     * A successful read returns six items: size in bytes, duration in whole seconds, width,
     * height, MIME type and a frame bitmap. A failed read returns one item, either a message
     * string or -2. Callers tell the two apart only by checking for a length of 6.
     */
    public static Object[] getVideoFileMessage(String filePath) {
        if (filePath == null || filePath.length() <= 0) {
            return new Object[]{"地址为空"};
        }
        File videoFile = new File(filePath);
        if (!videoFile.exists()) {
            return new Object[]{"文件不存在"};
        }
        //文件大小
        long size = videoFile.length();
        if (size <= 0) {
            return new Object[]{"文件为空"};
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A path the retriever cannot open throws here, and the outer catch turns that into
            // the -2 result.
            mmr.setDataSource(filePath);
            //时长
            long time = 0;
            // Each key is read in its own try, because extractMetadata returns null for a missing
            // key and parsing null throws. A missing value then stays 0 and the other values are
            // still read.
            try {
                time = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //宽
            int width = 0;
            try {
                width = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //高
            int height = 0;
            try {
                height = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //旋转角度
            int rotation = 0;
            try {
                rotation = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
                e.printStackTrace();
            }
            //文件类型
            String type = null;
            try {
                type = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //缩略图
            Bitmap bitmap = mmr.getFrameAtTime();
            // For rotated video, width and height are swapped so the values describe the picture
            // as displayed; a 1920x1080 stream with rotation 90 is reported as width 1080, height
            // 1920.
            if (rotation == 90 || rotation == 270) {
                // The duration is in milliseconds and integer division truncates it, so 12345
                // becomes 12.
                return new Object[]{size, time / 1000, height, width, type, bitmap};
            } else {
                return new Object[]{size, time / 1000, width, height, type, bitmap};
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return new Object[]{-2};
        } finally {
            try {
                // Release runs in finally so the retriever is freed on success, on an early return
                // and on an exception.
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 选择视频
     */
    public static void toSelectVideo(final FragmentActivity activity) {
        // Only the first returned path is used. A null or empty list leaves the path null, which
        // getVideoFileMessage turns into a one-item result, so JS receives null.
        SelectMediaUtil.toStartSelect(activity, 1, 1, new SelectMediaUtil.SelectMediaUtilCallBack() {
            @Override
            public void callBack(ArrayList<String> paths) {
                String path = null;
                if (paths != null && paths.size() > 0) {
                    path = paths.get(0);
                }
                final String finalPath = path;
                // The dialog is shown on the UI thread; the metadata read and frame extraction run
                // on ThreadPool, and the results are handled back on the UI thread, where the
                // dialog is dismissed and JS is called.
                final WaitingDialog waitingDialog = new WaitingDialog(activity);
                waitingDialog.show("正在处理，请稍候...");
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        final Object[] messages = getVideoFileMessage(finalPath);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, Object> maps = new HashMap<>();
                                maps.clear();
                                if (messages != null && messages.length == 6) {
                                    // The type is lowercased before comparing, so "VIDEO/MP4" is
                                    // accepted too; any other type shows a toast and sends null.
                                    if (messages[4] != null && TextUtils.equals("video/mp4", messages[4].toString()
                                            .toLowerCase())) {
                                        maps.put("path", finalPath);
                                        Map<String, Object> maps1 = new HashMap<>();
                                        maps1.put("size", messages[0]);
                                        maps1.put("time", messages[1]);
                                        maps1.put("width", messages[2]);
                                        maps1.put("height", messages[3]);
                                        String saveP = finalPath;
                                        // A chosen video's thumbnail goes into the recorder
                                        // folder, named after the video; for example, /x/clip.mp4
                                        // gives <external
                                        // storage>/Bandou/recorderVideo/clip.mp4.jpg. When
                                        // recording, the thumbnail is written next to the video as
                                        // <path>.jpg.
                                        if (jsType == 0) {
                                            saveP = new File(new File(Environment.getExternalStorageDirectory(),
                                                    RECORDER_VIDEO_VIDEO_SAVE_PATH).getAbsolutePath(), new File(finalPath).getName())
                                                    .getPath();
                                        }
                                        maps1.put("thumb", saveBitmapToPath((Bitmap) messages[5], saveP));
                                        maps.put("info", maps1);
                                    } else {
                                        if (activity instanceof WeexActivity) {
                                            ((WeexActivity) activity).showToast("仅支持MP4格式");
                                        } else {
                                            //提示用户
                                            final Toast toast = Toast.makeText(activity, "仅支持MP4格式", Toast.LENGTH_LONG);
                                            VdsAgent.showToast(toast);
                                        }
                                        maps = null;
                                    }
                                } else {
                                    maps = null;
                                }
                                waitingDialog.dismiss();
                                // On success the map holds path and info (size, time, width,
                                // height, thumb); onActivityResult builds the same shape, so key
                                // changes have to be made in both places.
                                jsCallback.invoke(maps);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 选择文件返回值、录像返回值等回调
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored completely. A cancelled result leaves messages null, so
        // JS still gets null.
        if (requestCode == VideoSelectUtil.SELECT_VIDEO_REQUEST_CODE || requestCode == VideoSelectUtil
                .RECORDER_VIDEO_REQUEST_CODE) {
            String path = null;
            Object[] messages = null;
            Map<String, Object> maps = new HashMap<>();
            if (requestCode == VideoSelectUtil.SELECT_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (null != uri) {
                    if (uri.getPath() != null) {
                        // Media-store paths are looked up through the content resolver using the
                        // DATA column. If the query returns no row, the URI's own path is used
                        // instead.
                        if (uri.getPath().indexOf("/external/video/media") != -1 || uri.getPath().indexOf
                                ("content://") != -1) {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            //从多媒体数据库查询文件路径
                            Cursor cursor = activity.getContentResolver().query(uri, proj, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                path = cursor.getString(column_index);
                            } else {
                                path = uri.getPath();
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } else {
                            path = uri.getPath();
                        }
                    }
                }
                if (path != null) {
                    // Rewrites provider-style paths into file paths; for example,
                    // "/external_files/DCIM/a.mp4" becomes "/mnt/sdcard/DCIM/a.mp4", and
                    // "root_files/" is removed wherever it appears.
                    path = path.replace("root_files/", "").replace("/external_files/", "/mnt/sdcard/");
                }
                messages = getVideoFileMessage(path);
            }
            if (requestCode == VideoSelectUtil.RECORDER_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // The recorder returns a URI whose path is used directly as the file path, with no
                // lookup.
                path = data.getData().getPath();
                messages = getVideoFileMessage(path);
            }
            maps.clear();
            // This is the same result handling as the picker callback in toSelectVideo; keep the
            // two in step.
            if (messages != null && messages.length == 6) {
                if (messages[4] != null && TextUtils.equals("video/mp4", messages[4].toString().toLowerCase())) {
                    maps.put("path", path);
                    Map<String, Object> maps1 = new HashMap<>();
                    maps1.put("size", messages[0]);
                    maps1.put("time", messages[1]);
                    maps1.put("width", messages[2]);
                    maps1.put("height", messages[3]);
                    String saveP = path;
                    if (jsType == 0) {
                        saveP = new File(new File(Environment.getExternalStorageDirectory(),
                                RECORDER_VIDEO_VIDEO_SAVE_PATH).getAbsolutePath(), new File(path).getName())
                                .getPath();
                    }
                    maps1.put("thumb", saveBitmapToPath((Bitmap) messages[5], saveP));
                    maps.put("info", maps1);
                } else {
                    if (activity instanceof WeexActivity) {
                        ((WeexActivity) activity).showToast("仅支持MP4格式");
                    } else {
                        //提示用户
                        final Toast toast = Toast.makeText(activity, "仅支持MP4格式", Toast.LENGTH_LONG);
                        VdsAgent.showToast(toast);
                    }
                    maps = null;
                }
            } else {
                maps = null;
            }
            // Called for both request codes whatever the result code, with null whenever no valid
            // MP4 was read.
            VideoSelectUtil.jsCallback.invoke(maps);
        }
    }

    /***
     * 保存缩略图并返回地址
     */
    public static String saveBitmapToPath(Bitmap bitmap, String save) {
        // ".jpg" is appended to the whole save path, so "v.mp4" becomes "v.mp4.jpg". This path is
        // returned even when the bitmap is null or the write fails.
        String savePath = save + ".jpg";
        if (bitmap != null) {
            File file = new File(savePath);
            if (file.exists()) {
                // Removes an older thumbnail for the same video so the new JPEG replaces it.
                file.delete();
            }
            try {
                // A chosen file's thumbnail goes into the recorder folder, which may not exist yet.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // JPEG quality 60 on the 0–100 scale keeps the file small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.flush();
                } finally {
                    // The inner finally closes the stream even if compress throws; that exception
                    // is then caught below and printed.
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return savePath;
    }

    /**
     * 获取文件类型
     */
    public static String getFileType(String filePath) {
        // The MIME type is guessed from the file name's extension only, and the result is null for
        // an extension the map does not know.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(filePath);
    }


}
