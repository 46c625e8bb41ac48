package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;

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

import stubs.server.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3-5: the guide, opening pages, and going back. */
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

        GuideActivity guide = (GuideActivity) build(intent);
        assertEquals("GuideActivity", GrowingIO.getInstance().getPageName(guide));
        assertTrue(guide.mWXSDKInstance.getBundleUrl().contains("/dist/guide.js?temp="));
        assertEquals(data.get("titleheight"), initData(guide).get("titleheight"));
        assertEquals(View.VISIBLE, guide.weexContentLayout.getVisibility());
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
        assertEquals(WeexActivity.class.getName(), sub.intent.getComponent().getClassName());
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
        assertEquals("http://web.example/a?accno=A1", openURL(main, "http://web.example/a", "{}").intent.getStringExtra("page"));
        assertEquals("https://web.example/a?q=1&accno=A1", openURL(main, "https://web.example/a?q=1", "{}").intent.getStringExtra("page"));
    }

    @Test
    public void backKeyAndRightSwipeOnSubPageFireToBackAndToBackWithoutFlagCancels() {
        WeexActivity page = openWeexPage("dist/guide.js", null);
        List<WXSDKInstance.GlobalEvent> events = page.mWXSDKInstance.getGlobalEvents();
        pressBack(page);
        assertEquals(1, events.size());
        assertEquals("toBack", events.get(0).name);
        assertFalse(page.isFinishing());

        float width = page.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, width / 2, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, width - 5, 200, 0));
        assertEquals(2, events.size());
        assertEquals("toBack", events.get(1).name);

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
        assertEquals("v", data.get("k"));
        assertEquals("1", data.get("p"));
        assertNull(data.get("selected"));

        backFromChild(a, "{toBackFlag:'dist/other.js',param:{p:'2'}}");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        WXSDKInstance before = main.mWXSDKInstance;
        shadowOf(main).receiveResult(toA, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertNotSame(before, main.mWXSDKInstance);
        assertEquals("2", initData(main).get("p"));
        assertEquals(1.0, initData(main).get("selected"));
    }

    @Test
    public void backResultRules() {
        // A page opened as dist/main.js takes any flagged result like the main page, but keeps no tab;
        // a cancelled result and a param that is no object change nothing.
        WeexActivity main = openWeexPage("dist/main.js", "{\"k\":\"v\"}");
        WXSDKInstance before = main.mWXSDKInstance;
        backFromChild(main, "{}");
        assertSame(before, main.mWXSDKInstance);
        backFromChild(main, "{toBackFlag:'dist/other.js',param:'x'}");
        assertNotSame(before, main.mWXSDKInstance);
        assertFalse(main.isFinishing());
        Map<?, ?> data = initData(main);
        assertEquals("v", data.get("k"));
        assertNull(data.get("param"));
        assertNull(data.get("selected"));
    }

    @Test
    public void backOnMainPageAsksAndFinishesOnlyOnConfirm() {
        WeexActivity main = openWeexPage(null, null);
        pressBack(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.exit_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        pressBack(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertTrue(main.mWXSDKInstance.getGlobalEvents().isEmpty());

        pressBack(main);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    /** Opens a child page from the given page, lets it call toBack with these options, hands its result back. */
    private static void backFromChild(WeexActivity parent, String options) {
        Intent request = openURL(parent, "dist/list.js", "{}").intent;
        WeexActivity child = build(request);
        callModule(child, "toBack", JSON.parseObject(options));
        assertTrue(child.isFinishing());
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

    @SuppressWarnings("unchecked")
    private static WeexActivity build(Intent intent) {
        Class<? extends WeexActivity> type;
        try {
            type = (Class<? extends WeexActivity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        WeexActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        View waiting = activity.findViewById(R.id.weex_waitting_layout);
        waitFor("render ended", () -> activity.mWXSDKInstance != null && waiting.getVisibility() == View.GONE);
        return activity;
    }

    private static Map<?, ?> initData(WeexActivity page) {
        return new Gson().fromJson(page.mWXSDKInstance.getInitData(), Map.class);
    }

}
