/*
 * Receives JPush broadcasts and, when the user taps a notification, opens the page it names.
 * onReceive branches on the intent action, and only an opened notification goes further, reading
 * path and param from the extras JSON. isRunning then sorts the app into one of four states. When
 * the app is in the foreground or has a live task, the page opens directly through startPage;
 * otherwise startApp relaunches through WelcomeActivity and hands the page on as nextPage and
 * nextPageParam extras. startPage sends web addresses to WebActivity and everything else to
 * WeexActivity.
 */
package com.cytarex.android.bandou.jpush;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.cytarex.android.bandou.activitys.WebActivity;
import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.activitys.WelcomeActivity;
import com.cytarex.android.bandou.application.BandouApplication;
import com.cytarex.android.bandou.util.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 极光推送消息接收
 */
public class JPushReceiver extends BroadcastReceiver {

    private static final String TAG = "JPushReceiver";
    /**
     * Fetched lazily on the first broadcast and reused by this receiver instance afterwards.
     */
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (nm == null) {
            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Bundle bundle = intent.getExtras(); // 获取Extras里的所有消息
        Logger.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + (bundle != null ? bundle.toString() : "null"));

        // Registration and custom messages are only logged; an arrived notification is logged
        // field by field, and only an opened one navigates.
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            Logger.d(TAG, "JPush用户注册成功");
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Logger.d(TAG, "接受到推送下来的自定义消息");
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Logger.d(TAG, "接受到推送下来的通知");
            receivingNotification(context, bundle);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Logger.d(TAG, "用户点击打开了通知");
            openNotification(context, bundle);
        } else {
            Logger.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 接收到推送通知
     */
    private void receivingNotification(Context context, Bundle bundle) {
        String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
        Logger.d(TAG, " title : " + title);
        String message = bundle.getString(JPushInterface.EXTRA_ALERT);
        Logger.d(TAG, "message : " + message);
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        Logger.d(TAG, "extras : " + extras);
    }

    /**
     * 用户点击打开推送通知
     */
    private void openNotification(Context context, Bundle bundle) {

        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        String path;
        String param;
        try {
            // A missing or malformed extras string ends up in the catch, so nothing opens;
            // optString gives an empty string for an absent key, which startApp and startPage
            // treat as no page.
            JSONObject extrasJson = new JSONObject(extras);
            path = extrasJson.optString("path");
            param = extrasJson.optString("param");
        } catch (Exception e) {
            Logger.w(TAG, "Unexpected: extras is not a valid json:" + e.getMessage());
            return;
        }

        Logger.d(TAG, "path:" + path + "; param:" + param);

        // States 1 and 2 mean an activity of this app is alive to stack the page on; 0 and 3 need
        // a fresh start through the welcome screen.
        switch (isRunning(context)) {
            case 1:
            case 2:
                startPage(context, path, param);
                break;
            default:
                startApp(context, path, param);
                break;
        }

    }

    /**
     * 获取应用程序运行状态：0 未运行，1 前台运行，2 后台运行且有存活页面，3 后台运行且无存活页面
     */
    public static int isRunning(Context context) {
        // Finds this app's process by package name; any importance other than foreground counts as
        // background, and then the app's tasks decide between 2 and 3. No matching process gives
        // 0.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    boolean isRunningActivities;
                    // getAppTasks is used from Android M on; older releases scan getRunningTasks
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isRunningActivities = appTaskIsRunningM(context);
                    } else {
                        isRunningActivities = appTaskIsRunning(context);
                    }
                    if (isRunningActivities) {
                        Logger.d(TAG, "应用后台运行，有存活页面");
                        return 2;
                    } else {
                        Logger.d(TAG, "应用后台运行,无存活页面");
                        return 3;
                    }
                } else {
                    Logger.d(TAG, "应用前台运行");
                    return 1;
                }
            }
        }
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean appTaskIsRunningM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            // A task counts only when its base activity belongs to this package.
            if (task.getTaskInfo().baseActivity != null) {
                if (TextUtils.equals(context.getPackageName(), task.getTaskInfo().baseActivity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean appTaskIsRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (task.baseActivity != null) {
                if (TextUtils.equals(context.getPackageName(), task.baseActivity.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 启动应用
     */
    public static void startApp(Context mContext, String nextPage, String nextPageParam) {
        Intent intent = new Intent(mContext, WelcomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Empty values are left out so WelcomeActivity sees no extra rather than an empty one.
        if (nextPage != null && nextPage.length() > 0) {
            intent.putExtra("nextPage", nextPage);
        }
        if (nextPageParam != null && nextPageParam.length() > 0) {
            intent.putExtra("nextPageParam", nextPageParam);
        }
        mContext.startActivity(intent);
    }

    /**
     * 启动推送页面
     */
    public static void startPage(Context mContext, String nextPage, String nextPageParam) {
        // With no path there is nothing to open, so the tap is dropped.
        if (nextPage == null || nextPage.length() == 0) {
            return;
        }
        Map<String, Object> data = null;
        try {
            // Gson returns null for a null or empty param, so data may be null from here on.
            data = new Gson().fromJson(nextPageParam, Map.class);
        } catch (JsonSyntaxException e) {
            // A param that is no JSON object opens the page without data.
            Logger.w(TAG, "Unexpected: param is not a valid json:" + e.getMessage());
        }
        // Any path containing an http or https scheme forces operate to web, overriding an operate
        // value sent in the param.
        if (nextPage.indexOf("http://") != -1 || nextPage.indexOf("https://") != -1) {
            if (data == null) {
                data = new HashMap<>();
            }
            data.put("operate", "web");
        }
        Intent intent = new Intent(mContext, WeexActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page", nextPage);
        intent.putExtra("titleType", getMapValue(data, "titleType", null));
        intent.putExtra("title", getMapValue(data, "title", ""));
        // A null map serializes to the text null.
        intent.putExtra("data", new Gson().toJson(data));
        String operate = getMapValue(data, "operate", null);
        // For web pages the same intent is redirected to WebActivity, and when an account number
        // is known accno is appended: a path without a query gets ?accno=7, one with a query gets
        // &accno=7.
        if ("web".equals(operate)) {
            intent.setClass(mContext, WebActivity.class);
            if (BandouApplication.application != null) {
                String accno = BandouApplication.application.getUserInfoAccno();
                if (accno != null) {
                    intent.putExtra("page", nextPage.indexOf("?") != -1 ? nextPage + "&accno=" + accno : nextPage + "?accno=" + accno);
                }
            }
        }
        // landscape only sets a flag; the page still opens in WeexActivity.
        if ("landscape".equals(operate)) {
            intent.putExtra("landscape", true);
        }
        mContext.startActivity(intent);
    }

    /**
     * 从Map 中获取指定键对应的值,如果该值不存在则使用默认值
     */
    public static String getMapValue(Map<String, Object> map, String key, String defVal) {
        // Values are turned into strings, so a number parsed by Gson comes back like 1.0 rather
        // than 1; an empty string also falls back to defVal.
        String result = defVal;
        if (map != null) {
            Object val = map.get(key);
            if (val != null && val.toString().length() > 0) {
                result = val.toString();
            }
        }
        return result;
    }
}
