package com.cytarex.android.bandou;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.google.gson.*;
import com.growingio.android.sdk.collection.*;
import com.taobao.weex.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import cn.jpush.android.api.*;
import stubs.server.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-5 and 20: the start and a failed render, the guide, opening pages (also from a push notification), going back. */
public class NavigationTest extends AppTestBase {

    @Test
    public void newWeexVersionShowsGuideOnceWhichIgnoresBackAndClosesOnOpenURL() {
        StubServer.setUpdateInfo("{\"weexversion\":\"2.0\"}");
        WeexActivity main = launch();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dist/guide.js", intent.getStringExtra("page"));
        Map<?, ?> data = new Gson().fromJson(intent.getStringExtra("data"), Map.class);
        assertEquals("" + main.getStatusBarHeight(), data.get("statusbarheight"));
        assertEquals("" + main.getResources().getDimensionPixelOffset(R.dimen.title_height), data.get("titleheight"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        waitFor("guide rendered", () -> guide.weexContentLayout.getVisibility() == View.VISIBLE);
        assertEquals("GuideActivity", GrowingIO.getInstance().getPageName(guide));
        assertEquals(data.get("titleheight"), initData(guide).get("titleheight"));
        pressBack(guide);
        assertFalse(guide.isFinishing());
        assertTrue(guide.mWXSDKInstance.getGlobalEvents().isEmpty());
        callModule(guide, "openURL", "dist/main.js", JSON.parseObject("{}"));
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());

        launch();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void openURLOpensWeexPagesWithDataLandscapeAndWebPagesWithAccno() {
        WeexActivity main = openWeexPage(null, null);
        callModule(main, "setTabIndex", 2);
        ShadowActivity.IntentForResult sub = openURL(main, "dist/guide.js", "{title:'详情',id:7}");
        assertEquals(WeexActivity.REQUEST_BACK_PAGE, sub.requestCode);
        assertEquals(2, sub.intent.getIntExtra("mainItemIndex", 0));
        WeexActivity page = build(sub.intent);
        assertTrue(page.mWXSDKInstance.getBundleUrl().contains("/dist/guide.js?"));
        assertEquals(7.0, initData(page).get("id"));
        assertEquals(false, initData(page).get("isFullScreen"));

        WeexActivity wide = build(openURL(page, "dist/guide.js", "{operate:'landscape'}").intent);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, wide.getRequestedOrientation());
        assertTrue((wide.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(true, initData(wide).get("isFullScreen"));

        Intent web = openURL(main, "http://web.example/a", "{}").intent;
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://web.example/a", web.getStringExtra("page"));
        KeyStore.getInstance(main).put("bandou_accno", "A1");
        assertEquals("https://web.example/a?q=1&accno=A1", openURL(main, "https://web.example/a?q=1", "{}").intent.getStringExtra("page"));
    }

    @Test
    public void backKeyAndRightSwipeOnSubPageFireToBackAndToBackWithoutFlagCancels() {
        WeexActivity page = openWeexPage("dist/guide.js", null);
        List<WXSDKInstance.GlobalEvent> events = page.mWXSDKInstance.getGlobalEvents();
        pressBack(page);
        float width = page.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, width / 2, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, width - 5, 200, 0));
        assertEquals("toBack toBack", events.get(0).name + " " + events.get(1).name);
        assertFalse(page.isFinishing());

        callModule(page, "toBack", JSON.parseObject("{}"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertEquals(R.anim.anim_out_right, shadowOf(page).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void toBackResultClimbsToFlaggedPageOrMainWhichRendersAgainWithParam() {
        WeexActivity main = openWeexPage(null, null);
        callModule(main, "setTabIndex", 1);
        Intent toA = openURL(main, "dist/guide.js", "{k:'v'}").intent;
        WeexActivity a = build(toA);
        backFromChild(a, "{toBackFlag:'dist/guide.js',param:{p:'1'}}");
        Map<?, ?> data = initData(a);
        assertFalse(a.isFinishing());
        assertEquals("v1", "" + data.get("k") + data.get("p"));
        assertNull(data.get("selected"));

        backFromChild(a, "{toBackFlag:'dist/other.js',param:{p:'2'}}");
        assertTrue(a.isFinishing());
        WXSDKInstance before = main.mWXSDKInstance;
        shadowOf(main).receiveResult(toA, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        assertNotSame(before, main.mWXSDKInstance);
        assertEquals("2", initData(main).get("p"));
        assertEquals(1.0, initData(main).get("selected"));
    }

    @Test
    public void backOnMainPageAsksAndFinishesOnlyOnConfirm() {
        WeexActivity main = openWeexPage(null, null);
        pressBack(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing() || main.isFinishing());
        assertTrue(main.mWXSDKInstance.getGlobalEvents().isEmpty());

        pressBack(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    /** Opens a child page from the given page, lets it call toBack with these options, hands its result back. */
    private static void backFromChild(WeexActivity parent, String options) {
        Intent request = openURL(parent, "dist/list.js", "{}").intent;
        WeexActivity child = build(request);
        callModule(child, "toBack", JSON.parseObject(options));
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static ShadowActivity.IntentForResult openURL(WeexActivity from, String page, String options) {
        callModule(from, "openURL", page, JSON.parseObject(options));
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private static WeexActivity launch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        waitFor("main page started", welcome::isFinishing);
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static WeexActivity build(Intent intent) {
        WeexActivity activity = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        waitFor("render ended", () -> activity.findViewById(R.id.weex_waitting_layout).getVisibility() == View.GONE);
        return activity;
    }

    private static Map<?, ?> initData(WeexActivity page) {
        return new Gson().fromJson(page.mWXSDKInstance.getInitData(), Map.class);
    }


    @Test
    public void launcherOpensMainPageWhichRendersMainBundle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        waitFor("main page started", welcome::isFinishing);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra("page"));

        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, main).setup().get();
        waitFor("main page rendered", () -> page.weexContentLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.weex_waitting_layout).getVisibility());
        assertTrue(page.mWXSDKInstance.getBundleUrl().startsWith("https://app.sample-shop.example/app-weex/dist/main.js?temp="));
        assertTrue(((TextView) page.weexContentLayout.getChildAt(0)).getText().toString().contains("main page"));
    }

    @Test
    public void unreachableBundleShowsErrorWithTitleAndRefreshRendersAgain() throws Exception {
        StubServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeexActivity.class).putExtra("page", "dist/main.js");
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        View error = page.findViewById(R.id.weex_error_layout);
        waitFor("error view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("页面太惊艳，网络都塞车了！", ((TextView) page.findViewById(R.id.weex_error_msg)).getText().toString());
        assertEquals(View.VISIBLE, page.titleHelper.getViewTitle().findViewById(R.id.layout_title_base_left_img).getVisibility());
        assertEquals(View.GONE, page.weexContentLayout.getVisibility());

        StubServer.start();
        page.findViewById(R.id.weex_refresh_btn).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitFor("page rendered", () -> page.weexContentLayout.getVisibility() == View.VISIBLE);
    }


    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String action, String extra) {
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        app.sendBroadcast(intent.putExtra(JPushInterface.EXTRA_EXTRA, extra));
        idle();
    }

    /** The app's process at this importance, with its task's base activity in this package. */
    private void appState(int importance, String taskPackage) {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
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

        String page = "{\"path\":\"dist/main.js\",\"param\":{\"title\":\"新品\"}}";
        appState(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, app.getPackageName());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, page);
        Intent weex = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals("dist/main.js {\"title\":\"新品\"}", weex.getStringExtra("page") + " " + weex.getStringExtra("data"));

        KeyStore.getInstance(app).put("bandou_accno", "10001");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"path\":\"https://m.sample-shop.example/act?id=3\",\"param\":{}}");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.sample-shop.example/act?id=3&accno=10001", web.getStringExtra("page"));

        appState(RunningAppProcessInfo.IMPORTANCE_SERVICE, "com.android.launcher");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, page);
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
        assertEquals("dist/main.js {\"title\":\"新品\"}", pushed.getStringExtra("page") + " " + pushed.getStringExtra("data"));
    }
}
