package com.cytarex.android.bandou;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.os.*;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.jpush.*;
import com.cytarex.android.bandou.util.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import cn.jpush.android.api.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: push notifications reach the manifest JPushReceiver as the push service broadcasts them. */
public class PushTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ActivityManager am = app.getSystemService(ActivityManager.class);

    private void push(String action, String extra) {
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        app.sendBroadcast(intent.putExtra(JPushInterface.EXTRA_EXTRA, extra));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void appState(String processName, int importance, String taskPackage) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(processName, 1, null);
        process.importance = importance;
        shadowOf(am).setProcesses(List.of(process));
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(taskPackage, "Main");
        shadowOf(task).setTaskInfo(info);
        shadowOf(am).setAppTasks(List.of(task));
    }

    @Test
    public void openedNotificationOpensPageWhileRunningElseStartsAppWhoseMainPageOpensIt() {
        push(JPushInterface.ACTION_REGISTRATION_ID, null);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{}");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"path\":\"dist/main.js\"}");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "dist/main.js");
        assertNull(shadowOf(app).getNextStartedActivity());

        appState(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND, app.getPackageName());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"path\":\"dist/main.js\",\"param\":{\"title\":\"新品\"}}");
        Intent weex = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals("dist/main.js", weex.getStringExtra("page"));
        assertEquals("{\"title\":\"新品\"}", weex.getStringExtra("data"));

        KeyStore.getInstance(app).put("bandou_accno", "10001");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"path\":\"https://m.sample-shop.example/act?id=3\",\"param\":{}}");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.sample-shop.example/act?id=3&accno=10001", web.getStringExtra("page"));
        assertEquals("{\"operate\":\"web\"}", web.getStringExtra("data"));

        appState(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_SERVICE, "com.android.launcher");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"path\":\"dist/main.js\",\"param\":{\"title\":\"新品\"}}");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), start.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, start).setup().get();
        waitFor("main page started", welcome::isFinishing);
        Intent mainIntent = shadowOf(app).getNextStartedActivity();
        assertEquals("dist/main.js", mainIntent.getStringExtra("nextPage"));
        long started = System.nanoTime();
        WeexActivity main = Robolectric.buildActivity(WeexActivity.class, mainIntent).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the guide of a first start
        waitFor("pushed page", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        Intent pushed = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("dist/main.js", pushed.getStringExtra("page"));
        assertEquals("{\"title\":\"新品\"}", pushed.getStringExtra("data"));
    }

    @Test
    public void isRunningTellsForegroundBackgroundWithOrWithoutPagesAndNotRunning() {
        String pkg = app.getPackageName(), launcher = "com.android.launcher";
        appState(launcher, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, launcher);
        assertEquals(0, JPushReceiver.isRunning(app));
        appState(pkg, RunningAppProcessInfo.IMPORTANCE_FOREGROUND, pkg);
        assertEquals(1, JPushReceiver.isRunning(app));
        appState(pkg, RunningAppProcessInfo.IMPORTANCE_CACHED, pkg);
        assertEquals(2, JPushReceiver.isRunning(app));
        appState(pkg, RunningAppProcessInfo.IMPORTANCE_CACHED, launcher);
        assertEquals(3, JPushReceiver.isRunning(app));
    }
}
