/*
 * Exposes native Android features to Weex JavaScript pages. Each annotated method is called from
 * JS with an options map and answers in one of two ways: through the bridge manager, using the
 * instance id and a callback id, or through a JSCallback. Most methods act only when the
 * instance's context is a WeexActivity and otherwise do nothing, handing page UI, image picking
 * and payment to that activity. Slow work runs on ThreadPool, including audio probing, remote size
 * lookups, image compression and download polling, and its results return on the UI thread before
 * the callback is invoked. Stored values share KeyStore under a "BandouModule_" prefix.
 */
package com.cytarex.android.bandou.weex.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.DatePicker;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.activitys.GuideActivity;
import com.cytarex.android.bandou.activitys.WebActivity;
import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.application.BandouApplication;
import com.cytarex.android.bandou.http.HttpApi;
import com.cytarex.android.bandou.http.api.HttpConnectListener;
import com.cytarex.android.bandou.http.api.HttpResponse;
import com.cytarex.android.bandou.receiver.UpgradeBroadcastReceiver;
import com.cytarex.android.bandou.util.ImageLocationUtil;
import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.Logger;
import com.cytarex.android.bandou.util.ShareSdkUtil;
import com.cytarex.android.bandou.util.StringUtil;
import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.bandou.util.VersionUpdate;
import com.cytarex.android.bandou.util.dialog.ConfirmDialog;
import com.cytarex.android.bandou.util.dialog.DownProgressDialog;
import com.cytarex.android.bandou.util.dialog.VersionCheckDialog;
import com.cytarex.android.bandou.util.dialog.WaitingDialog;
import com.cytarex.android.bandou.video.VideoSelectUtil;
import com.cytarex.android.medialoader.SelectMediaUtil;
import com.cytarex.android.pcmmp3.VoiceRecordUtil;
import com.google.gson.Gson;
import com.growingio.android.sdk.collection.GrowingIO;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every annotated public method is reachable from JS. The inherited mWXSDKInstance supplies both
 * the context and the instance id used to route callbacks, and each method reads it at call time
 * rather than keeping it in a field.
 */
public class BandouModule extends WXModule {

    @JSMethod
    public void setGrowingAlias(String alias) {
        if (alias != null) {
            if (mWXSDKInstance.getContext() instanceof WeexActivity) {
                WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
                try {
                    GrowingIO.getInstance().setPageName(weexActivity, alias);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @WXModuleAnno
    public void setNavTitle(Map<String, Object> options) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            ((WeexActivity) mWXSDKInstance.getContext()).setNavTitle(options);
        }
    }

    @WXModuleAnno
    public void regNavTitle(Map<String, Object> options, final String callbackId) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            ((WeexActivity) mWXSDKInstance.getContext()).regNavTitle(mWXSDKInstance, options, callbackId);
        }
    }

    @WXModuleAnno
    public void pickImage(Map<String, Object> options, final String callbackId) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            options.put("maxCount", 1);
            options.put("editable", true);
            options.put("uploadimg", true);
            weexActivity.pickImage(mWXSDKInstance, options, callbackId);
        }
    }

    @WXModuleAnno
    public void uploadMultImage(Map<String, Object> options, final String callbackId) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            if (options.get("path") == null) {
                // Gson parses the literal into a Map whose numbers become Double, so the value is
                // -2.0 on the Java side.
                Map<String, Object> datas = new Gson().fromJson("{\"result\":-2}", Map.class);
                WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, datas);
            } else {
                weexActivity.uploadMultImage(mWXSDKInstance, options, callbackId);
            }
        }
    }

    @WXModuleAnno
    public void pickMultImage(Map<String, Object> options, final String callbackId) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            if (options.get("maxCount") == null) {
                options.put("maxCount", 9);
            }
            if (options.get("editable") == null) {
                options.put("editable", false);
            }
            weexActivity.pickImage(mWXSDKInstance, options, callbackId);
        }
    }

    @WXModuleAnno
    public void getLocation(Map<String, Object> options, final String callbackId) {
        Location location = BandouApplication.getLocation();
        if (location != null) {
            // The doubles are concatenated into JSON text and parsed back into a Map. For example,
            // 116.4 and 39.9 give {"longitude":116.4,"latitude":39.9}.
            String json = "{\"longitude\":" + location.getLongitude() + ",\"latitude\":" + location.getLatitude() + "}";
            Map<String, Object> datas = new Gson().fromJson(json, Map.class);
            WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, datas);
        } else {
            String json = "{\"longitude\":" + 0 + ",\"latitude\":" + 0 + "}";
            Map<String, Object> datas = new Gson().fromJson(json, Map.class);
            WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, datas);
        }
    }

    @WXModuleAnno
    public void phoneCall(Map<String, Object> options) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            String phone = weexActivity.getMapValue(options, "phone", null);
            if (phone != null && phone.length() > 0) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                // NEW_TASK lets the dial intent start in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                weexActivity.startActivity(intent);
            }
        }
    }

    @WXModuleAnno
    public void setKeyValue(String key, String value) {
        KeyStore.getInstance(mWXSDKInstance.getContext()).put("BandouModule_" + key, value);
        // Storing user_info also refreshes the push alias and tags from the new user data. The
        // application singleton may not exist yet, hence the null check.
        if ("user_info".equals(key) && BandouApplication.application != null) {
            BandouApplication.application.setJPushAliasAndTagsForUserInfo();
        }
    }

    @WXModuleAnno
    public void getKeyValue(String key, String defaultValue, final String callbackId) {
        String value = KeyStore.getInstance(mWXSDKInstance.getContext()).get("BandouModule_" + key, defaultValue);
        WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, value);
    }

    @WXModuleAnno
    public void pay(Map<String, Object> options, final String callbackId) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            weexActivity.pay(mWXSDKInstance, options, callbackId);
        }
    }

    @WXModuleAnno
    public void setToBackFlag(String flags) {

    }

    @WXModuleAnno
    public void toBack(Map<String, Object> options) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            Object toBackFlag = options.get("toBackFlag");
            if (toBackFlag == null || toBackFlag.toString().trim().length() == 0) {
                weexActivity.setResult(Activity.RESULT_CANCELED);
            } else {
                String json = new Gson().toJson(options);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("data", json);
                // mainItemIndex is echoed back from the launching intent and defaults to 0; it is
                // the same extra that openPage writes.
                returnIntent.putExtra("mainItemIndex", weexActivity.getIntent().getIntExtra("mainItemIndex", 0));
                weexActivity.setResult(Activity.RESULT_OK, returnIntent);
            }
            weexActivity.finish();
            // If the activity's flingFinishTime lies within the last 100 ms, the exit slides out
            // to the right; otherwise it fades. overridePendingTransition is called after finish()
            // so that it applies to this exit.
            if (System.currentTimeMillis() - weexActivity.flingFinishTime < 100) {
                weexActivity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_out_right);
            } else {
                weexActivity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            }
        }
    }

    @WXModuleAnno
    public void log(String text) {
        if (text != null) {
            int length = text.length();
            int maxLength = 3000;
            if (length > maxLength) {
                // For a 7000-character text the loop prints [0,3000) and then [3000,6000). Because
                // 6000 + 3000 exceeds 7000, it next prints the tail [6000,7000) and stops by
                // setting i to length. A text of exactly 6000 ends after two full pieces.
                for (int i = 0; i < length; ) {
                    if (i + maxLength > length) {
                        System.out.println(text.substring(i, length));
                        i = length;
                    } else {
                        System.out.println(text.substring(i, i + maxLength));
                        i += maxLength;
                    }
                }
            } else {
                System.out.println(text);
            }
        }
    }

    @WXModuleAnno
    public void pickDate(Map<String, Object> options, final String callbackId) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            // getMapValue's default is the current time as a string, so parseLong fails only for a
            // non-numeric value. In that case dateLong keeps the current time.
            String dateStrLong = weexActivity.getMapValue(options, "date", "" + System.currentTimeMillis());
            long dateLong = System.currentTimeMillis();
            try {
                dateLong = Long.parseLong(dateStrLong);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The calendar seeds the picker's year, month and day, and is reused in the listener
            // to carry the chosen date to the callback.
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(dateLong));
            DatePickerDialog dialog = new DatePickerDialog(weexActivity,
                    new DatePickerDialog.OnDateSetListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // The chosen day is written onto a Date that starts at the current
                            // time, so the returned milliseconds keep the present time of day
                            // rather than midnight. Date counts years from 1900 and months from
                            // zero, which matches monthOfYear.
                            Date date = new Date(System.currentTimeMillis());
                            date.setYear(year - 1900);
                            date.setMonth(monthOfYear);
                            date.setDate(dayOfMonth);
                            calendar.setTime(date);
                            weexActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The long is inserted as a JSON number, and Gson reads it
                                    // back into the map as a Double.
                                    String date = "" + calendar.getTime().getTime();
                                    Map<String, Object> datas = new Gson().fromJson("{\"date\":" + date + "}", Map.class);
                                    WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, datas);
                                }
                            });
                        }

                    }, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
        }
    }

    @WXModuleAnno
    public void openURL(String page, Map<String, Object> options) {
        if (mWXSDKInstance.getContext() instanceof Activity) {
            openPage((Activity) mWXSDKInstance.getContext(), page, options);
        }
    }

    @WXModuleAnno
    public void startProgress(String message) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            if (weexActivity.waitingDialog == null) {
                weexActivity.waitingDialog = new WaitingDialog(mWXSDKInstance.getContext());
            }
            weexActivity.waitingDialog.show(message);
        }
    }

    @WXModuleAnno
    public void stopProgress() {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            if (weexActivity.waitingDialog != null) {
                weexActivity.waitingDialog.dismiss();
            }
        }
    }

    @WXModuleAnno
    public void selection(String content, final String callbackId) {
        if (content != null) {
            String[] listData = null;
            try {
                listData = new Gson().fromJson(content, String[].class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listData != null) {
                final int listDataLength = listData.length;
                Dialog dialog = new AlertDialog.Builder(mWXSDKInstance.getContext()).setItems(listData, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index is clamped into 0..length-1 before it is sent, so with three
                        // items the reply is always "0", "1" or "2".
                        if (which < 0) {
                            which = 0;
                        }
                        if (which > listDataLength - 1) {
                            which = listDataLength - 1;
                        }
                        WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, "" + which);
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, "-1");
                    }
                }).create();
                dialog.show();
                // Returning here means the "-2" reply below is sent only when no dialog was shown.
                return;
            }
        }
        WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, "-2");
    }

    @WXModuleAnno
    public void socialShare(final Map<String, Object> options, final String callbackId) {
        if (options != null) {
            if (mWXSDKInstance.getContext() instanceof WeexActivity) {
                final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
                String title = weexActivity.getMapValue(options, "title", "");
                String content = weexActivity.getMapValue(options, "content", "");
                String image = weexActivity.getMapValue(options, "image", "");
                String url = weexActivity.getMapValue(options, "url", "");
                String type = weexActivity.getMapValue(options, "type", "");
                String shareModuleName = null;
                // getMapValue defaults type to an empty string, so parseInt throws for a missing
                // type and shareModuleName stays null. It also stays null for numbers outside
                // 1..5, and the null name is passed on to showShare.
                if (type != null) {
                    try {
                        int typeInt = Integer.parseInt(type);
                        switch (typeInt) {
                            case 1:
                                shareModuleName = SinaWeibo.NAME;
                                break;
                            case 2:
                                shareModuleName = QQ.NAME;
                                break;
                            case 3:
                                shareModuleName = QZone.NAME;
                                break;
                            case 4:
                                shareModuleName = Wechat.NAME;
                                break;
                            case 5:
                                shareModuleName = WechatMoments.NAME;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Built with the no-argument constructor, so it uses the looper of the thread
                // calling socialShare. The listener methods below only post messages; this handler
                // turns the platform name in msg.obj back into the type number, 0 for an unknown
                // name, and msg.what into state before answering JS.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        String name = (String) msg.obj;
                        int typeInt = 0;
                        if (TextUtils.equals(SinaWeibo.NAME, name)) {
                            typeInt = 1;
                        }
                        if (TextUtils.equals(QQ.NAME, name)) {
                            typeInt = 2;
                        }
                        if (TextUtils.equals(QZone.NAME, name)) {
                            typeInt = 3;
                        }
                        if (TextUtils.equals(Wechat.NAME, name)) {
                            typeInt = 4;
                        }
                        if (TextUtils.equals(WechatMoments.NAME, name)) {
                            typeInt = 5;
                        }
                        Map<String, Object> datas = new HashMap<>();
                        datas.put("type", typeInt);
                        datas.put("state", msg.what);
                        WXSDKManager.getInstance().getWXBridgeManager().callback(mWXSDKInstance.getInstanceId(), callbackId, datas);
                    }
                };
                ShareSdkUtil.showShare(mWXSDKInstance.getContext(),
                        title,
                        content,
                        image,
                        url,
                        shareModuleName,
                        new PlatformActionListener() {

                            @Override
                            public void onError(Platform platform, int action, Throwable throwable) {
                                // obtainMessage(what, obj) packs the state code and the platform
                                // name. For example, a completed Wechat share posts what 1 with
                                // Wechat.NAME, which the handler reports as type 4, state 1.
                                handler.sendMessage(handler.obtainMessage(-1, platform.getName()));
                            }

                            @Override
                            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                                handler.sendMessage(handler.obtainMessage(1, platform.getName()));
                            }

                            @Override
                            public void onCancel(Platform platform, int action) {
                                handler.sendMessage(handler.obtainMessage(0, platform.getName()));
                            }
                        });
            }
        }
    }

    @WXModuleAnno
    public void setTabIndex(int index) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            weexActivity.mainItemIndex = index;
        }
    }

    /**
     * Static so other activities can call it. An empty page does nothing. From a GuideActivity it
     * only finishes that activity with a fade, ignoring page and options. From a WeexActivity it
     * starts a new WeexActivity, or a WebActivity for web pages, for result with
     * REQUEST_BACK_PAGE. Other activity types are ignored.
     */
    public static void openPage(Activity activity, String page, Map<String, Object> options) {
        if (!StringUtil.isEmpty(page)) {
            if (activity instanceof GuideActivity) {
                GuideActivity guideActivity = (GuideActivity) activity;
                guideActivity.finish();
                guideActivity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            } else if (activity instanceof WeexActivity) {
                if (page.indexOf("http://") != -1 || page.indexOf("https://") != -1) {
                    options.put("operate", "web");
                }
                WeexActivity weexActivity = (WeexActivity) activity;
                String operate = weexActivity.getMapValue(options, "operate", null);
                Intent intent = new Intent(weexActivity, WeexActivity.class);
                intent.putExtra("page", page);
                intent.putExtra("titleType", weexActivity.getMapValue(options, "titleType", null));
                intent.putExtra("title", weexActivity.getMapValue(options, "title", ""));
                // The full options map, including any operate just set, travels as JSON in the
                // data extra.
                intent.putExtra("data", new Gson().toJson(options));
                // A root activity (no page extra in its own intent) passes its current
                // mainItemIndex. A pushed page forwards the index it was launched with, so the
                // value carries through a stack of pages.
                intent.putExtra("mainItemIndex", weexActivity.getIntent().getStringExtra("page") == null ? weexActivity.mainItemIndex : weexActivity.getIntent().getIntExtra("mainItemIndex", 0));
                if ("web".equals(operate)) {
                    // Only the target class changes; the extras already put stay on the same
                    // intent.
                    intent.setClass(weexActivity, WebActivity.class);
                    if (BandouApplication.application != null) {
                        String accno = BandouApplication.application.getUserInfoAccno();
                        if (accno != null) {
                            // The logged-in account number is appended as a query parameter. A
                            // page already containing ? gets &accno=N, and any other page gets
                            // ?accno=N; nothing is added when no account number is known.
                            intent.putExtra("page", page.indexOf("?") != -1 ? page + "&accno=" + accno : page + "?accno=" + accno);
                        }
                    }
                }
                // landscape only adds an extra and does not change the target class. Because a web
                // page's operate is always "web", the two choices never apply together.
                if ("landscape".equals(operate)) {
                    intent.putExtra("landscape", true);
                }
                weexActivity.startActivityForResult(intent, WeexActivity.REQUEST_BACK_PAGE);
                weexActivity.overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            }
        }
    }

    @JSMethod
    public void pickVideo(final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            VideoSelectUtil.toPickVideo(weexActivity, 0, 0, 0, 0, 0, -1, callback);
        }
    }

    @JSMethod
    public void pickAudio(final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            SelectMediaUtil.toStartSelect(weexActivity, 2, 1, new SelectMediaUtil.SelectMediaUtilCallBack() {

                @Override
                public void callBack(ArrayList<String> result) {
                    // Only the first selected path is used. An empty or null result still shows
                    // and dismisses the waiting dialog, then sends null.
                    String path = null;
                    if (result != null && result.size() > 0) {
                        path = result.get(0);
                    }
                    final String finalPath = path;
                    final WaitingDialog waitingDialog = new WaitingDialog(weexActivity);
                    waitingDialog.show("正在处理，请稍候...");
                    ThreadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, Object> data = null;
                            if (finalPath != null) {
                                try {
                                    final File file = new File(finalPath);
                                    if (file.exists()) {
                                        long fileSize = file.length();
                                        long time = 0;
                                        // MediaPlayer.prepare is synchronous and may block, which
                                        // is why probing runs on ThreadPool. A failed prepare
                                        // leaves time at 0 but still returns the size, and release
                                        // runs in both cases.
                                        MediaPlayer mMediaPlayer = new MediaPlayer();
                                        try {
                                            mMediaPlayer.setDataSource(finalPath);
                                            mMediaPlayer.prepare();
                                            // Duration stays in milliseconds here, unlike
                                            // getMediaInfo, which divides by 1000.
                                            time = mMediaPlayer.getDuration();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        mMediaPlayer.release();
                                        Map<String, Object> temp = new HashMap<>();
                                        Map<String, Object> info = new HashMap<>();
                                        temp.put("path", finalPath);
                                        info.put("size", fileSize);
                                        info.put("time", time);
                                        temp.put("info", info);
                                        data = temp;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            final Map<String, Object> dataFinal = data;
                            // The dialog and the JSCallback are used only on the UI thread;
                            // dataFinal is null on every failure path.
                            weexActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    waitingDialog.dismiss();
                                    callback.invoke(dataFinal);
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @JSMethod
    public void recordVideo(Map<String, Object> options, final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            long maxTime = 0;
            if (options.get("maxTime") != null) {
                try {
                    maxTime = Long.parseLong(options.get("maxTime").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A positive maxTime is multiplied by 1000, so 15 becomes 15000. Zero or negative
            // values are passed through unscaled.
            if (maxTime > 0) {
                maxTime *= 1000;
            }
            long maxSize = 0;
            if (options.get("maxSize") != null) {
                try {
                    maxSize = Long.parseLong(options.get("maxSize").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int width = 0;
            int height = 0;
            // The recorder takes width and height swapped relative to the JS options
            if (options.get("width") != null) {
                try {
                    height = Integer.parseInt(options.get("width").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (options.get("height") != null) {
                try {
                    width = Integer.parseInt(options.get("height").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int quality = -1;
            if (options.get("quality") != null) {
                try {
                    quality = Integer.parseInt(options.get("quality").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Passes 1 as the mode argument where pickVideo passes 0; VideoSelectUtil answers the
            // callback.
            VideoSelectUtil.toPickVideo(weexActivity, 1, maxTime, maxSize, width, height, quality, callback);
        }
    }

    @JSMethod
    public void recordAudio(Map<String, Object> options, final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            long maxTime = 0;
            if (options.get("maxTime") != null) {
                try {
                    maxTime = Long.parseLong(options.get("maxTime").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (maxTime > 0) {
                maxTime *= 1000;
            }
            int quality = -1;
            if (options.get("quality") != null) {
                try {
                    quality = Integer.parseInt(options.get("quality").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            VoiceRecordUtil.toRecordVoice(weexActivity, maxTime, quality, callback);
        }
    }

    @JSMethod
    public void getMediaInfo(Map<String, Object> options, final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            int type = 0;
            if (options.get("type") != null) {
                try {
                    type = Integer.parseInt(options.get("type").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String url = null;
            if (options.get("url") != null) {
                try {
                    url = options.get("url").toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (url == null || type <= 0 || type > 3) {
                callback.invoke(null);
            } else {
                final String finalUrl = url;
                // Runs the private getMediaInfo(String, int) by name on a worker thread
                ThreadPool.executorMethod(new ThreadPool.ThreadPoolMethodCallBack() {
                    @Override
                    public void callBack(String method, Object backResult) {
                        // The private overload returns null when any step throws, so a null or
                        // wrongly sized result means failure and yields a null callback.
                        if (backResult != null && backResult instanceof Object[] && ((Object[]) backResult).length == 5) {
                            Object[] result = (Object[]) backResult;
                            final Object size = result[0];
                            final Object time = result[1];
                            final Object width = result[2];
                            final Object height = result[3];
                            final Object type = result[4];
                            // The fifth element was boxed from an int, so it unboxes as an
                            // Integer.
                            if (((Integer) type).intValue() == 1 || ((Integer) type).intValue() == 2) {
                                ThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        final MediaPlayer mediaPlayer = new MediaPlayer();
                                        try {
                                            mediaPlayer.setDataSource(finalUrl);
                                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                @Override
                                                public void onPrepared(MediaPlayer mp) {
                                                    // The duration is converted to whole seconds, so
                                                    // 95500 ms becomes 95. getVideoWidth and
                                                    // getVideoHeight return 0 for sources without video.
                                                    long time = mp.getDuration() / 1000;
                                                    int width = mp.getVideoWidth();
                                                    int height = mp.getVideoHeight();
                                                    weexActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Values are concatenated into JSON and reparsed, so
                                                            // all five reach JS as numbers; the size is the one
                                                            // fetched earlier, while time and dimensions come
                                                            // from the player.
                                                            Map<String, Object> json = new Gson().fromJson("{\"size\":" + size + ",\"time\":" + time + ",\"width\":" + width + ",\"height\":" + height + ",\"type\":" + type + "}", Map.class);
                                                            callback.invoke(json);
                                                        }
                                                    });
                                                    // The player is released after posting; the posted
                                                    // Runnable only uses values already captured.
                                                    mp.release();
                                                }
                                            });
                                            mediaPlayer.prepare();
                                        } catch (Exception e) {
                                            // On any failure the player is released and JS
                                            // receives null on the UI thread.
                                            mediaPlayer.release();
                                            weexActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.invoke(null);
                                                }
                                            });
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // Type 3 needs no player. The size and bitmap bounds from the
                                // private overload are returned directly, with time 0.
                                Map<String, Object> json = new Gson().fromJson("{\"size\":" + size + ",\"time\":" + time + ",\"width\":" + width + ",\"height\":" + height + ",\"type\":" + type + "}", Map.class);
                                callback.invoke(json);
                            }
                        } else {
                            callback.invoke(null);
                        }
                    }
                }, this, "getMediaInfo", new Object[]{url, type});
            }
        } else {
            callback.invoke(null);
        }
    }

    /**
     * Returns {size, time, width, height, type} with time always 0. Only type 3 opens a second
     * connection and decodes just the bitmap header to read its dimensions. Any exception, such as
     * a network failure, yields null rather than a partial array.
     */
    private Object[] getMediaInfo(String url, int type) {
        Object[] result = null;
        try {
            long size = getUrlFileSize(url);
            long time = 0;
            int width = 0;
            int height = 0;

            if (type == 3) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds makes decodeStream fill in only the dimensions without
                // allocating pixels. outWidth and outHeight are -1 if the stream cannot be
                // decoded.
                options.inJustDecodeBounds = true;
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                InputStream inputStream = conn.getInputStream();
                BitmapFactory.decodeStream(inputStream, null, options);
                width = options.outWidth;
                height = options.outHeight;
                inputStream.close();
                conn.disconnect();
            }
            result = new Object[]{size, time, width, height, type};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private long getUrlFileSize(String url) throws Exception {
        // Issues a GET and reads Content-Length only on a 200 response; any other status gives 0.
        // getContentLength returns -1 when the header is absent, and that value is returned as is.
        long length = 0;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only the connect timeout is set; the read timeout keeps its default.
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        // The identity encoding asks the server not to compress, so Content-Length reflects the
        // file itself rather than a gzipped body.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setRequestProperty("Referer", url);
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.connect();
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            length = conn.getContentLength();
        }
        conn.disconnect();
        return length;
    }

    @JSMethod
    public void uploadFiles(Map<String, Object> options, final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            int type = 0;
            if (options.get("type") != null) {
                try {
                    type = Integer.parseInt(options.get("type").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            List<String> paths = null;
            if (options.get("path") != null) {
                try {
                    paths = new Gson().fromJson(options.get("path").toString(), List.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (paths == null || paths.size() == 0 || type < 1 || type > 3) {
                if (callback != null) {
                    callback.invoke(new Gson().fromJson("{\"result\":false}", Map.class));
                }
            } else {
                final List<File> files = new ArrayList<>();
                final List<String> pathsFinal = paths;
                final int typeFinal = type;
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (String path : pathsFinal) {
                            if (path.indexOf("file://") != -1) {
                                path = path.replace("file://", "");
                            }
                            File file = new File(path);
                            if (file.exists()) {
                                if (typeFinal == 3) {
                                    // For images, a compressed copy named through
                                    // ImageLocationUtil goes into the external cache. If
                                    // compression fails, the original file is uploaded instead.
                                    File compressfile = new File(weexActivity.getExternalCacheDir() + "/compressfile_" + ImageLocationUtil.getLocationImageFileName(path));
                                    if (ImageLocationUtil.compressImage(file, compressfile, 100)) {
                                        files.add(compressfile);
                                    } else {
                                        files.add(file);
                                    }
                                } else {
                                    files.add(file);
                                }
                            }
                        }
                        // Uploads start on the UI thread once the list is complete, and the same
                        // listener instance handles every file's reply.
                        weexActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (files.size() == 0) {
                                    if (callback != null) {
                                        callback.invoke(new Gson().fromJson("{\"result\":false}", Map.class));
                                    }
                                    return;
                                }
                                final List<Object> fileResults = new ArrayList<>();
                                final HttpConnectListener<Object> httpConnectListener = new HttpConnectListener<Object>() {
                                    @Override
                                    public void onRequestSucceed(HttpResponse<Object> data) {
                                        super.onRequestSucceed(data);
                                        // Type 3 accepts a reply even when its data is null,
                                        // because it reads the raw response JSON instead of the
                                        // parsed data.
                                        if (data != null && (data.getData() != null || typeFinal == 3)) {
                                            try {
                                                if (typeFinal == 1) {
                                                    Map fileResult = new Gson().fromJson(new Gson().toJson(data.getData()), Map.class);
                                                    fileResults.add(fileResult);
                                                }
                                                if (typeFinal == 2) {
                                                    Map fileResult = new Gson().fromJson(new Gson().toJson(data.getData()), Map.class);
                                                    fileResults.add(fileResult);
                                                }
                                                if (typeFinal == 3) {
                                                    Map fileResult = new Gson().fromJson(data.getResponseJson(), Map.class);
                                                    fileResults.add(fileResult);
                                                }
                                                // The number of collected results doubles as the
                                                // index of the next file. After the first reply
                                                // fileResults holds 1 entry, so files.get(1) is
                                                // uploaded next. When the count equals files.size(),
                                                // every file has a reply and the callback fires.
                                                if (fileResults.size() < files.size()) {
                                                    if (typeFinal == 1) {
                                                        HttpApi.uploadOssVideo(files.get(fileResults.size()), this);
                                                    }
                                                    if (typeFinal == 2) {
                                                        HttpApi.uploadOssAudio(files.get(fileResults.size()), this);
                                                    }
                                                    if (typeFinal == 3) {
                                                        HttpApi.uploadFile(files.get(fileResults.size()), this);
                                                    }
                                                } else {
                                                    if (callback != null) {
                                                        // The success reply is sent only after the last
                                                        // file. Every failure path also answers once and
                                                        // ends the chain, because no further upload is
                                                        // started.
                                                        callback.invoke(new Gson().fromJson("{\"result\":true,\"files\":" + new Gson().toJson(fileResults) + "}", Map.class));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (callback != null) {
                                                    callback.invoke(new Gson().fromJson("{\"result\":false}", Map.class));
                                                }
                                            }
                                        } else {
                                            if (callback != null) {
                                                callback.invoke(new Gson().fromJson("{\"result\":false}", Map.class));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onRequestFailure(HttpResponse<Object> data) {
                                        super.onRequestFailure(data);
                                        if (callback != null) {
                                            callback.invoke(new Gson().fromJson("{\"result\":false}", Map.class));
                                        }
                                    }
                                };
                                // Starts the chain with files.get(0), since fileResults is still
                                // empty.
                                if (typeFinal == 1) {
                                    HttpApi.uploadOssVideo(files.get(fileResults.size()), httpConnectListener);
                                }
                                if (typeFinal == 2) {
                                    HttpApi.uploadOssAudio(files.get(fileResults.size()), httpConnectListener);
                                }
                                if (typeFinal == 3) {
                                    HttpApi.uploadFile(files.get(fileResults.size()), httpConnectListener);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    @JSMethod
    public void versionUpgrade(Map<String, Object> options, final JSCallback callback) {
        if (options != null) {
            if (mWXSDKInstance.getContext() instanceof WeexActivity) {
                final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
                String downUrl = weexActivity.getMapValue(options, "downUrl", "");
                String versionName = weexActivity.getMapValue(options, "versionName", "");
                String upgradeMessage = weexActivity.getMapValue(options, "upgradeMessage", "");
                String isForce = weexActivity.getMapValue(options, "isForce", "false");
                String upgradeType = weexActivity.getMapValue(options, "upgradeType", "");
                if (TextUtils.equals(upgradeType, "system")) {
                    versionUpgradeSystem(downUrl, versionName, upgradeMessage, TextUtils.equals(isForce, "true"));
                } else {
                    versionUpgradeNormal(downUrl, versionName, upgradeMessage, TextUtils.equals(isForce, "true"));
                }
            }
        }
    }

    public void versionUpgradeNormal(String downUrl, String versionName, String upgradeMessage, final boolean isForce) {
        // Shows VersionCheckDialog with the download details and reacts to the codes it reports.
        // For a forced upgrade, codes 3, 4 and 5 close the activity. Code 4 also shows the
        // notification_version_check_downfail toast, and code 2 does nothing.
        final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
        final VersionCheckDialog versionCheckDialog = new VersionCheckDialog(mWXSDKInstance.getContext(), downUrl, versionName, upgradeMessage, isForce, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 2:
                        break;
                    case 3:
                        if (isForce) {
                            weexActivity.finish();
                        }
                        break;
                    case 4:
                        weexActivity.showToast(weexActivity.getResources().getString(R.string.notification_version_check_downfail));
                        if (isForce) {
                            weexActivity.finish();
                        }
                        break;
                    case 5:
                        if (isForce) {
                            weexActivity.finish();
                        }
                        break;
                }
            }
        });
        versionCheckDialog.show();
    }

    public void versionUpgradeSystem(final String downUrl, final String versionName, final String upgradeMessage, final boolean isForce) {
        // Asks for confirmation first. On which 1 it queues the APK in DownloadManager and stores
        // the download id. Any other button closes the activity when the upgrade is forced. A
        // forced upgrade polls the download and installs it itself; otherwise an
        // UpgradeBroadcastReceiver is registered for ACTION_DOWNLOAD_COMPLETE.
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            ConfirmDialog confirmDialog = new ConfirmDialog(mWXSDKInstance.getContext(), upgradeMessage, true, "确认升级", isForce ? "退出程序" : "暂不升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            final DownloadManager manager = (DownloadManager) mWXSDKInstance.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setTitle(weexActivity.getResources().getString(R.string.app_name) + "_新版本");
                            request.setDescription(upgradeMessage);
                            // The file name includes the app name and versionName, so different
                            // versions download to different files under Bandou/upgradeApk on
                            // external storage.
                            File saveFile = new File(Environment.getExternalStorageDirectory(), "/Bandou/upgradeApk/" + weexActivity.getResources().getString(R.string.app_name) + "_新版本_v_" + versionName + ".apk");

                            request.setDestinationUri(Uri.fromFile(saveFile));
                            final long downloadId = manager.enqueue(request);
                            // The id is stored under upgrade_downloadId, where other code can read
                            // it after this method returns.
                            KeyStore.getInstance(weexActivity).put("upgrade_downloadId", downloadId + "");
                            if (isForce) {
                                final DownProgressDialog dpd = new DownProgressDialog(weexActivity);
                                dpd.setMax(100);
                                final DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(downloadId);

                                ThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Polls once a second until the row disappears, the
                                        // download succeeds or it fails. Success installs the APK
                                        // and finishes the activity; failure shows a toast and
                                        // finishes it.
                                        while (true) {
                                            Cursor cursor = manager.query(query);
                                            if (!cursor.moveToFirst()) {
                                                cursor.close();
                                                break;
                                            }
                                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                                            String localFilename = "";
                                            // Before Android N the local filename column is read
                                            // directly; from N onward the path is taken from the
                                            // local URI.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                            } else {
                                                String localFilenameUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                                if (localFilenameUri != null) {
                                                    File mFile = new File(Uri.parse(localFilenameUri).getPath());
                                                    localFilename = mFile.getAbsolutePath();
                                                }
                                            }
                                            long downloadedSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                            long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                            // Each poll opens a new cursor, so each is closed once read.
                                            cursor.close();
                                            // Progress is a percentage computed in float so
                                            // integer division does not truncate it. For example,
                                            // 2,500,000 of 10,000,000 bytes gives 25.
                                            dpd.setProgress((int) (downloadedSoFar * 1f / totalSize * 100f));
                                            weexActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog is shown on the UI thread after the
                                                    // first poll, and the isShowing check stops each
                                                    // later poll from calling show again.
                                                    if (!dpd.isShowing()) {
                                                        dpd.show();
                                                    }
                                                }
                                            });

                                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                                Logger.i("版本升级", "下载成功,文件路径: " + localFilename);
                                                VersionUpdate.installApk(mWXSDKInstance.getContext(), new File(localFilename));
                                                weexActivity.finish();
                                                break;
                                            } else if (status == DownloadManager.STATUS_FAILED) {
                                                weexActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        weexActivity.showToast("新版本下载失败");
                                                    }
                                                });
                                                weexActivity.finish();
                                                break;
                                            }


                                            ThreadPool.sleep(1000);
                                        }
                                    }
                                });
                            } else {
                                // Any receiver left from an earlier request is unregistered before
                                // being replaced, so this code keeps at most one
                                // UpgradeBroadcastReceiver registered on the activity.
                                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                                if (weexActivity.broadcastReceiver != null) {
                                    weexActivity.unregisterReceiver(weexActivity.broadcastReceiver);
                                }
                                weexActivity.broadcastReceiver = new UpgradeBroadcastReceiver();
                                weexActivity.registerReceiver(weexActivity.broadcastReceiver, filter);
                                weexActivity.showToast(weexActivity.getString(R.string.notification_version_check_down));
                            }
                            break;
                        default:
                            if (isForce) {
                                weexActivity.finish();
                            }
                            break;
                    }
                }
            });
            confirmDialog.show();
        }
    }

    @JSMethod
    public void socialAuth(Map<String, Object> options, final JSCallback callback) {
        if (mWXSDKInstance.getContext() instanceof WeexActivity) {
            final WeexActivity weexActivity = (WeexActivity) mWXSDKInstance.getContext();
            int type = 0;
            if (options.get("type") != null) {
                try {
                    type = Integer.parseInt(options.get("type").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean sso = false;
            if (options.get("sso") != null) {
                try {
                    sso = Boolean.parseBoolean(options.get("sso").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // results is shared by all three listener methods. Each adds its fields before handing
            // the map to JS on the UI thread.
            final Map<String, Object> results = new HashMap<>();
            results.put("type", type);
            ShareSdkUtil.thirdPartyLogin(weexActivity, type, sso, new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                    results.put("result", 0);
                    results.put("uid", platform.getDb().getUserId());
                    results.put("nickname", platform.getDb().getUserName());
                    results.put("avatar", platform.getDb().getUserIcon());
                    weexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(results);
                        }
                    });
                }

                @Override
                public void onError(Platform platform, int action, Throwable throwable) {
                    results.put("result", 1);
                    weexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(results);
                        }
                    });
                }

                @Override
                public void onCancel(Platform platform, int action) {
                    results.put("result", 2);
                    weexActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.invoke(results);
                        }
                    });
                }
            });
        }
    }

}
