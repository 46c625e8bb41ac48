/*
 * Exercises navigation end to end under Robolectric: the welcome-to-main start with a one-time
 * guide, openURL routing to WeexActivity or WebActivity, toBack results climbing through
 * startActivityForResult chains, the exit dialog, error and refresh views, push notifications,
 * title helpers, and the WebActivity link bridge. The helpers follow a fixed sequence. openURL
 * calls the module and takes the intent started for result. build creates the target WeexActivity
 * and waits for its render to end. backFromChild hands the child's result back through
 * receiveResult. StubServer serves bundles, update info and user info, and initData decodes the
 * JSON that the current Weex instance was rendered with.
 */
package com.cytarex.android.bandou;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.content.pm.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.activitys.title.*;
import com.cytarex.android.bandou.application.*;
import com.cytarex.android.bandou.jpush.*;
import com.cytarex.android.bandou.util.*;
import com.google.gson.*;
import com.growingio.android.sdk.collection.*;
import com.taobao.weex.*;
import com.taobao.weex.bridge.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import cn.jpush.android.api.*;
import stubs.server.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, guide, opening and leaving pages, title bar, WebActivity, push. */
public class NavigationTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newWeexVersionShowsGuideOnceWhichIgnoresBackAndClosesOnOpenURL() {
        // A newer weexversion from the update info makes the first launch open the guide; the
        // second launch at the end of this test starts nothing, so the guide shows once per
        // version.
        StubServer.setUpdateInfo("{\"weexversion\":\"2.0\"}");
        WeexActivity main = launch();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dist/guide.js", intent.getStringExtra("page"));
        Map<?, ?> data = new Gson().fromJson(intent.getStringExtra("data"), Map.class);
        // The guide's data carries the status bar height and the title height as strings.
        assertEquals("" + main.getStatusBarHeight(), data.get("statusbarheight"));
        assertEquals("" + main.getResources().getDimensionPixelOffset(R.dimen.title_height), data.get("titleheight"));

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        waitFor("guide rendered", () -> guide.weexContentLayout.getVisibility() == View.VISIBLE);
        assertEquals("GuideActivity", GrowingIO.getInstance().getPageName(guide));
        // Back on the guide neither finishes it nor fires a global event; only openURL closes it,
        // and that call starts no further page.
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
        // The tab index set here travels into the child's intent as mainItemIndex.
        callModule(main, "setTabIndex", 2);
        // The options are parsed by fastjson, which accepts single quotes and unquoted keys in
        // this form.
        ShadowActivity.IntentForResult sub = openURL(main, "dist/guide.js", "{title:'详情',id:7}");
        assertEquals(WeexActivity.REQUEST_BACK_PAGE, sub.requestCode);
        assertEquals(2, sub.intent.getIntExtra("mainItemIndex", 0));
        WeexActivity page = build(sub.intent);
        assertTrue(page.mWXSDKInstance.getBundleUrl().contains("/dist/guide.js?"));
        assertEquals(7.0, initData(page).get("id"));
        assertEquals(false, initData(page).get("isFullScreen"));

        // operate 'landscape' gives sensor-landscape orientation, the fullscreen window flag, and
        // isFullScreen true in the page data; plain pages get isFullScreen false.
        WeexActivity wide = build(openURL(page, "dist/guide.js", "{operate:'landscape'}").intent);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, wide.getRequestedOrientation());
        assertTrue((wide.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(true, initData(wide).get("isFullScreen"));

        // http and https paths go to WebActivity; once bandou_accno is stored, it is appended with
        // & because the URL already has a query.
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
        // On a sub page, both the back key and a swipe from the left edge to the right edge fire a
        // toBack global event to the page instead of finishing it.
        pressBack(page);
        float width = page.getResources().getDisplayMetrics().widthPixels;
        long t = SystemClock.uptimeMillis();
        // The swipe starts 5 px from the left edge and ends 5 px from the right edge, at the same
        // height.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, width / 2, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, width - 5, 200, 0));
        assertEquals("toBack toBack", events.get(0).name + " " + events.get(1).name);
        assertFalse(page.isFinishing());

        // A module toBack with no toBackFlag finishes the page with RESULT_CANCELED and the
        // right-slide exit animation.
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
        // The flag names a's own page, so a stays open and renders again with the param merged
        // into its data ("v" plus "1"); it is no main page, so selected is absent.
        backFromChild(a, "{toBackFlag:'dist/guide.js',param:{p:'1'}}");
        Map<?, ?> data = initData(a);
        assertFalse(a.isFinishing());
        assertEquals("v1", "" + data.get("k") + data.get("p"));
        assertNull(data.get("selected"));

        // A flag naming another page makes a finish and pass the result up; main, opened with no
        // page, accepts any flag and renders again with the param and selected set to tab 1.
        backFromChild(a, "{toBackFlag:'dist/other.js',param:{p:'2'}}");
        assertTrue(a.isFinishing());
        WXSDKInstance before = main.mWXSDKInstance;
        shadowOf(main).receiveResult(toA, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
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
        // An empty options object gives a cancelled result, and the instance is kept.
        backFromChild(main, "{}");
        assertSame(before, main.mWXSDKInstance);
        // param 'x' is no object, yet the flag still causes a new render, which keeps the original
        // data and adds no param.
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
        // Back on the main page shows the exit_app confirmation; the negative button only
        // dismisses it, and the positive button finishes the page.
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
        // The child is opened as dist/list.js, and the parent's reaction depends only on the
        // options passed to toBack.
        Intent request = openURL(parent, "dist/list.js", "{}").intent;
        WeexActivity child = build(request);
        callModule(child, "toBack", JSON.parseObject(options));
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static ShadowActivity.IntentForResult openURL(WeexActivity from, String page, String options) {
        callModule(from, "openURL", page, JSON.parseObject(options));
        // Null when openURL started nothing for result, for example after the guide closes itself.
        return shadowOf(from).getNextStartedActivityForResult();
    }

    private static WeexActivity launch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // WelcomeActivity finishes once it has started the main page, so its finishing marks that
        // the intent is ready.
        waitFor("main page started", welcome::isFinishing);
        return build(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static WeexActivity build(Intent intent) {
        WeexActivity activity = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        // The waiting view turns GONE when rendering ends, whether it succeeded or failed.
        waitFor("render ended", () -> activity.findViewById(R.id.weex_waitting_layout).getVisibility() == View.GONE);
        return activity;
    }

    private static Map<?, ?> initData(WeexActivity page) {
        // Gson reads every JSON number as a Double, which is why ids and tabs are compared as 7.0
        // and 1.0.
        return new Gson().fromJson(page.mWXSDKInstance.getInitData(), Map.class);
    }

    @Test
    public void launcherOpensMainPageWhichRendersMainBundle() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        WeexActivity page = launch();
        // The main page carries no page extra; its bundle URL comes from the server base with a
        // temp query appended.
        assertNull(page.getIntent().getStringExtra("page"));
        assertEquals(View.VISIBLE, page.weexContentLayout.getVisibility());
        assertTrue(page.mWXSDKInstance.getBundleUrl().startsWith("https://app.sample-shop.example/app-weex/dist/main.js?temp="));
        assertTrue(((TextView) page.weexContentLayout.getChildAt(0)).getText().toString().contains("main page"));
    }

    @Test
    public void unreachableBundleShowsErrorWithTitleAndRefreshRendersAgain() throws Exception {
        // With the server stopped, the bundle load fails: the error view and the title's back
        // image show, and the content view is hidden.
        StubServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeexActivity.class).putExtra("page", "dist/main.js");
        WeexActivity page = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        View error = page.findViewById(R.id.weex_error_layout);
        waitFor("error view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("页面太惊艳，网络都塞车了！", ((TextView) page.findViewById(R.id.weex_error_msg)).getText().toString());
        assertEquals(View.VISIBLE, page.titleHelper.getViewTitle().findViewById(R.id.layout_title_base_left_img).getVisibility());
        assertEquals(View.GONE, page.weexContentLayout.getVisibility());

        StubServer.start();
        // Refresh hides the error view at once and renders again once the server is back.
        page.findViewById(R.id.weex_refresh_btn).performClick();
        assertEquals(View.GONE, error.getVisibility());
        waitFor("page rendered", () -> page.weexContentLayout.getVisibility() == View.VISIBLE);

        // A refresh destroys the instance it replaces, so that one's render adds no second page.
        page.findViewById(R.id.weex_refresh_btn).performClick();
        page.findViewById(R.id.weex_refresh_btn).performClick();
        // The test waits until no weex-render thread is left, then idles so posted UI work runs,
        // after which only the newest render's view may remain.
        waitFor("renders ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("weex-render")));
        idle();
        assertEquals(1, page.weexContentLayout.getChildCount());
    }

    private void push(String action, String extra) {
        // The broadcast is addressed to this package with the package name as its category, and
        // the JSON goes in EXTRA_EXTRA; idle lets the receiver run.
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
        // The receiver looks at both the process importance and the package of the task's base
        // activity.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(taskPackage, "Main");
        shadowOf(task).setTaskInfo(info);
        shadowOf(am).setAppTasks(List.of(task));
    }

    @Test
    public void openedNotificationOpensPageWhileRunningElseStartsAppWhoseMainPageOpensIt() {
        // A received notification starts nothing, and neither does an opened one whose extra is no
        // JSON object.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"path\":\"dist/main.js\"}");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "dist/main.js");
        assertNull(shadowOf(app).getNextStartedActivity());

        String page = "{\"path\":\"dist/main.js\",\"param\":{\"title\":\"新品\"}}";
        // In the foreground, an opened notification starts WeexActivity directly, with the path as
        // page and the param object as data.
        appState(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, app.getPackageName());
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, page);
        Intent weex = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals("dist/main.js {\"title\":\"新品\"}", weex.getStringExtra("page") + " " + weex.getStringExtra("data"));

        KeyStore.getInstance(app).put("bandou_accno", "10001");
        // An https path goes to WebActivity, with the stored accno appended to its query.
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"path\":\"https://m.sample-shop.example/act?id=3\"}");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.sample-shop.example/act?id=3&accno=10001", web.getStringExtra("page"));
        // A param that is no object is passed on as the string "null".
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"path\":\"dist/main.js\",\"param\":\"新品\"}");
        assertEquals("null", shadowOf(app).getNextStartedActivity().getStringExtra("data"));

        // With the process at service importance and the task based in another package, the app is
        // treated as not running, so WelcomeActivity starts and hands the pushed path to main as
        // nextPage.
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
        // The main page opens the pushed page only after a delay of at least 300 ms.
        assertTrue(System.nanoTime() - started >= 300_000_000L);
        Intent pushed = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("dist/main.js {\"title\":\"新品\"}", pushed.getStringExtra("page") + " " + pushed.getStringExtra("data"));
    }

    @Test
    public void isRunningTellsForegroundBackgroundWithOrWithoutPagesAndNotRunning() {
        String pkg = app.getPackageName();
        // The results are: 0 when only another package's process exists, 1 in the foreground, 2
        // when cached with a task based in this package, and 3 when cached with a task based
        // elsewhere.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(new RunningAppProcessInfo("com.android.launcher", 2, null)));
        assertEquals(0, JPushReceiver.isRunning(app));
        appState(RunningAppProcessInfo.IMPORTANCE_FOREGROUND, pkg);
        assertEquals(1, JPushReceiver.isRunning(app));
        appState(RunningAppProcessInfo.IMPORTANCE_CACHED, pkg);
        assertEquals(2, JPushReceiver.isRunning(app));
        appState(RunningAppProcessInfo.IMPORTANCE_CACHED, "com.android.launcher");
        assertEquals(3, JPushReceiver.isRunning(app));
    }

    @Test
    public void titleFromPageDataThenSetNavTitleForEachTypeAndUnregisteredLeftFinishes() {
        // titleType 1 in the page data selects HotAcMainTitleHelper and uses the data's title as
        // the text.
        WeexActivity page = openWeexPage("dist/guide.js", "{\"titleType\":1,\"title\":\"店铺\"}");
        assertEquals(HotAcMainTitleHelper.class, page.titleHelper.getClass());
        assertEquals("店铺", ((TextView) page.titleHelper.getTitle()).getText().toString());

        // The index is titleType; types 3 and 4 both map to SearchTitleHelper.
        Class<?>[] kinds = {BaseTitleHelper.class, HotAcMainTitleHelper.class, SpecialSearchTitleHelper.class,
                SearchTitleHelper.class, SearchTitleHelper.class};
        for (int type = 0; type < 5; type++) {
            callModule(page, "setNavTitle", JSON.parseObject("{titleType:" + type + ",title:'T" + type
                    + "',leftImage:'https://app.example/l.png',rightImage:'https://app.example/r.png',leftTitle:'L',leftColor:'#123456',"
                    + "rightTitle:'R',rightColor:'#0000FF'}"));
            assertEquals(kinds[type], page.titleHelper.getClass());
            assertSame(page.titleHelper.getViewTitle(), page.weexTitleLayout.getChildAt(0));
            TextView title = (TextView) page.titleHelper.getTitle();
            // Types 0 and 1 show the title as text, while the search types show it as the hint.
            assertEquals("T" + type, "" + (type < 2 ? title.getText() : title.getHint()));
            // Colours are checked for every type but TITLE_TYPE_ALL_SEARCH, and the right colour
            // is not checked for TITLE_TYPE_ACT.
            if (type != BaseTitle.TITLE_TYPE_ALL_SEARCH) {
                // "#RRGGBB" colours are opaque
                assertEquals(0xFF123456, ((TextView) view(page, BaseTitle.LEFT_TEXT_ID)).getCurrentTextColor());
                assertEquals(type == BaseTitle.TITLE_TYPE_ACT ? 0 : 0xFF0000FF, type == BaseTitle.TITLE_TYPE_ACT ? 0
                        : ((TextView) view(page, BaseTitle.RIGHT_TEXT_ID)).getCurrentTextColor());
            }
        }
        // Without regNavTitle no bridge callback is queued, and the left image simply finishes the
        // page.
        assertTrue(bridgeCallbacks().isEmpty());
        view(page, R.id.layout_title_base_left_img).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void registeredTitleClicksCallBackAndDropDownChoiceRendersAgainWithSearchType() {
        WeexActivity page = openWeexPage("dist/guide.js", "{\"k\":\"v\"}");
        // searchType 2 puts the text of the typeList entry with that searchType into the
        // drop-down.
        callModule(page, "setNavTitle", JSON.parseObject("{titleType:2,rightTitle:'搜索',searchType:2,"
                + "typeList:[{searchType:1,text:'商品'},{searchType:2,text:'店铺'}]}"));
        TextView dropDown = (TextView) view(page, R.id.layout_title_base_title_dropdown);
        assertEquals("店铺", dropDown.getText().toString());

        // After regNavTitle, clicks on left, right and middle call the kept-alive callback "nav"
        // instead of acting; the right click also sends the title text, with its quotes and
        // backslash unchanged, as value.
        callModule(page, "regNavTitle", JSON.parseObject("{type:'left,right,middle'}"), "nav");
        ((TextView) page.titleHelper.getTitle()).setText("\"鞋\" \\");
        view(page, R.id.layout_title_base_left_img).performClick();
        view(page, R.id.layout_title_base_right).performClick();
        view(page, R.id.layout_title_base_title).performClick();
        assertFalse(page.isFinishing());
        String[] expected = {"{type=left}", "{type=right, value=\"鞋\" \\}", "{type=middle}"};
        for (int i = 0; i < 3; i++) {
            WXBridgeManager.Callback callback = bridgeCallbacks().get(i);
            assertEquals(page.mWXSDKInstance.getInstanceId() + " nav true", callback.instanceId + " " + callback.callbackId + " " + callback.keepAlive);
            assertEquals(expected[i], callback.data.toString());
        }

        // Choosing an item in the drop-down updates its text and renders again with that
        // searchType added to the existing data.
        dropDown.performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[商品, 店铺]", Arrays.toString(shadowOf(list).getItems()));
        Object before = page.mWXSDKInstance;
        shadowOf(list).clickOnItem(0);
        assertEquals("商品", dropDown.getText().toString());
        assertNotSame(before, page.mWXSDKInstance);
        Map<?, ?> data = new Gson().fromJson(page.mWXSDKInstance.getInitData(), Map.class);
        assertEquals("1.0 v", data.get("searchType") + " " + data.get("k"));
    }

    @Test
    public void titleInstanceReuseMapValuesAndOpaqueTextColours() {
        WeexActivity page = openWeexPage("dist/guide.js", null);
        // createTitleInstance returns the given helper when its type already matches and a new one
        // for another type; type 5 gives null.
        BaseTitle click = BaseTitle.createTitleInstance(null, page, BaseTitle.TITLE_TYPE_CLICK_SEARCH);
        assertSame(click, BaseTitle.createTitleInstance(click, page, BaseTitle.TITLE_TYPE_CLICK_SEARCH));
        BaseTitle all = BaseTitle.createTitleInstance(click, page, BaseTitle.TITLE_TYPE_ALL_SEARCH);
        assertEquals(SearchTitleHelper.class, all.getClass());
        // The all-search title hides the left image, while the click-search title shows it.
        assertEquals(View.GONE, all.getViewTitle().findViewById(BaseTitle.LEFT_IMG_ID).getVisibility());
        assertEquals(View.VISIBLE, click.getViewTitle().findViewById(BaseTitle.LEFT_IMG_ID).getVisibility());
        assertNull(BaseTitle.createTitleInstance(all, page, 5));

        Map<String, Object> map = new Gson().fromJson("{\"e\":\"\",\"n\":2}", Map.class);
        // getMapValue returns the default for a null map or an empty value, and turns numbers into
        // strings in Gson's double form, so 2 becomes "2.0".
        assertEquals("d", page.getMapValue(null, "n", "d"));
        assertEquals("d", page.getMapValue(map, "e", "d"));
        assertEquals("2.0", page.getMapValue(map, "n", null));

        for (int type : new int[]{0, 1, 2, 4}) {
            callModule(page, "setNavTitle", JSON.parseObject("{titleType:" + type
                    + ",leftTitle:'L',leftColor:'#123456',rightTitle:'R',rightColor:'#0000FF'}"));
            assertEquals(0xFF123456, ((TextView) view(page, BaseTitle.LEFT_TEXT_ID)).getCurrentTextColor());
            if (type != BaseTitle.TITLE_TYPE_ACT) {
                assertEquals(0xFF0000FF, ((TextView) view(page, BaseTitle.RIGHT_TEXT_ID)).getCurrentTextColor());
            }
        }
    }

    private static View view(WeexActivity page, int id) {
        // The lookup goes through the current helper, so it finds the new views after setNavTitle
        // replaces the helper.
        return page.titleHelper.getViewTitle().findViewById(id);
    }

    @Test
    public void webBackResultReloadsThisPageWhenItsFlagNamesItElsePassesUp() {
        KeyStore.getInstance(RuntimeEnvironment.getApplication()).put("bandou_accno", "10001");
        WebActivity web = open(null);
        ShadowWebView view = shadowOf(web.weexWeb);
        pageLoaded(web, PAGE, "周末活动");
        view.getWebViewClient().shouldOverrideUrlLoading(web.weexWeb, WEEX_LINK);
        Intent weex = shadowOf(web).getNextStartedActivityForResult().intent;

        // A flag naming this web page reloads it and keeps the activity open.
        shadowOf(web).receiveResult(weex, Activity.RESULT_OK, new Intent().putExtra("data", "{\"toBackFlag\":\"" + PAGE + "\"}"));
        assertEquals(PAGE, view.getLastLoadedUrl());
        assertFalse(web.isFinishing());

        String up = "{\"toBackFlag\":\"dist/main.js\"}";
        // Any other flag finishes the web page and passes the same OK result and data up.
        shadowOf(web).receiveResult(weex, Activity.RESULT_OK, new Intent().putExtra("data", up));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals(up, shadowOf(web).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void getParameterForUrlFindsTheNamedValueAndAccnoPrefersWebLoginThenStoredUserInfo() {
        String url = "bandou://weex?path=dist/main.js&param={\"id\":\"7\"}&accno=10001";
        assertEquals("dist/main.js", WebViewNativeOper.getParameterForUrl(url, "path"));
        assertEquals("{\"id\":\"7\"}", WebViewNativeOper.getParameterForUrl(url, "param"));
        assertEquals("10001", WebViewNativeOper.getParameterForUrl(url, "accno"));
        // Only an exact parameter name matches, so "acc" finds nothing; an empty value and a null
        // URL also give null.
        assertNull(WebViewNativeOper.getParameterForUrl(url, "acc"));
        assertNull(WebViewNativeOper.getParameterForUrl("bandou://login?accno=", "accno"));
        assertNull(WebViewNativeOper.getParameterForUrl(null, "accno"));

        BandouApplication application = BandouApplication.application;
        KeyStore store = KeyStore.getInstance(application);
        // getUserInfoAccno is null at first, then takes accno from the stored user info, and
        // prefers bandou_accno once that key is set.
        assertNull(application.getUserInfoAccno());
        store.put("BandouModule_user_info", "{\"accno\":\"10002\"}");
        assertEquals("10002", application.getUserInfoAccno());
        store.put("bandou_accno", "10001");
        assertEquals("10001", application.getUserInfoAccno());
    }

    private static final String PAGE = "https://m.sample-shop.example/act/1";
    /**
     * The path and param are percent-encoded; the web tests expect them to arrive decoded in the
     * started intent.
     */
    private static final String WEEX_LINK = "bandou://weex?path=dist%2Fmain.js&param=%7B%22title%22%3A%22%E8%AF%A6%E6%83%85%22%7D";

    private static WebActivity open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("page", PAGE).putExtra("data", data);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static void pageLoaded(WebActivity web, String url, String title) {
        ShadowWebView view = shadowOf(web.weexWeb);
        // Simulates a finished load: a history entry, the received title, and the page-finished
        // callback, in that order.
        view.pushEntryToHistory(url);
        view.getWebChromeClient().onReceivedTitle(web.weexWeb, title);
        view.getWebViewClient().onPageFinished(web.weexWeb, url);
    }

    private static String title(WebActivity web) {
        return ((TextView) web.titleHelper.getTitle()).getText().toString();
    }

    /** Which of the waiting, content and error views show. */
    private static String shown(WebActivity web) {
        String shown = "";
        // Visible views give "+" and the others "-", in the order waiting, content, error, so
        // "-+-" means only the content shows.
        for (int id : new int[]{R.id.weex_waitting_layout, R.id.weex_content_layout, R.id.weex_error_layout}) {
            shown += web.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
        }
        return shown;
    }

    @Test
    public void webPageLoadsLogsInOpensWeexPageAndBackWalksHistory() {
        WebActivity web = open("{}");
        ShadowWebView view = shadowOf(web.weexWeb);
        WebViewClient client = view.getWebViewClient();
        assertEquals(PAGE, view.getLastLoadedUrl());
        assertEquals("+--", shown(web));
        pageLoaded(web, PAGE, "周末活动");
        assertEquals("周末活动", title(web));
        assertEquals("-+-", shown(web));

        // A login link is consumed: the page gets resultSuccess, accno is stored, and the user
        // info is then fetched asynchronously, hence the wait.
        assertTrue(client.shouldOverrideUrlLoading(web.weexWeb, "bandou://login?accno=10001"));
        assertEquals("javascript:resultSuccess()", view.getLastLoadedUrl());
        KeyStore store = KeyStore.getInstance(web);
        assertEquals("10001", store.get("bandou_accno", null));
        waitFor("user info", () -> store.get("BandouModule_user_info", null) != null);
        assertEquals("小明", new Gson().fromJson(store.get("BandouModule_user_info", ""), Map.class).get("nickname"));

        // Ordinary links load normally; each finished load then passes the stored accno to the
        // page through setAccno.
        assertFalse(client.shouldOverrideUrlLoading(web.weexWeb, PAGE + "/rules"));
        pageLoaded(web, PAGE + "/rules", "规则");
        assertEquals("javascript:setAccno('10001')", view.getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web.weexWeb, WEEX_LINK));
        Intent weex = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals("dist/main.js {\"title\":\"详情\"}", weex.getStringExtra("page") + " " + weex.getStringExtra("data"));
        // Because the param is encoded, & and = inside its title survive, and the title also
        // arrives as its own extra.
        client.shouldOverrideUrlLoading(web.weexWeb, "bandou://weex?path=dist%2Fmain.js&param=%7B%22title%22%3A%22A%26B%3DC%22%7D");
        assertEquals("A&B=C", shadowOf(web).getNextStartedActivityForResult().intent.getStringExtra("title"));
        // A login link that is encoded as a whole is still recognized, and its accno replaces the
        // stored one.
        assertTrue(client.shouldOverrideUrlLoading(web.weexWeb, "bandou%3A%2F%2Flogin%3Faccno%3D10002%26from%3Dh5"));
        assertEquals("10002", store.get("bandou_accno", null));

        // Back walks the web history first and finishes the activity only when no entry is left.
        pressBack(web);
        assertEquals(PAGE, web.weexWeb.getUrl());
        assertFalse(web.isFinishing());
        pressBack(web);
        assertTrue(web.isFinishing());
    }

    @Test
    public void titleFromDataOutranksPageTitleAndToSysHandsPageToBrowser() {
        WebActivity web = open("{\"title\":\"优惠\"}");
        pageLoaded(web, PAGE, "页面标题");
        // A title in the data outranks the title the page reports.
        assertEquals("优惠", title(web));

        // toSys true hands the page to the system browser with ACTION_VIEW, finishes, and loads
        // nothing in the WebView.
        WebActivity sys = open("{\"toSys\":true}");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + PAGE, browser.getAction() + " " + browser.getData());
        assertTrue(sys.isFinishing());
        assertNull(shadowOf(sys.weexWeb).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsErrorViewAndRefreshReloads() {
        WebActivity web = open(null);
        ShadowWebView view = shadowOf(web.weexWeb);
        // A load error shows only the error view; refresh reloads once and shows the waiting view
        // until the next load finishes.
        view.getWebViewClient().onReceivedError(web.weexWeb, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("--+", shown(web));
        assertEquals("页面太惊艳，网络都塞车了！", ((TextView) web.findViewById(R.id.weex_error_msg)).getText().toString());
        web.findViewById(R.id.weex_refresh_btn).performClick();
        assertEquals(1, view.getReloadInvocations());
        assertEquals("+--", shown(web));
        pageLoaded(web, PAGE, "周末活动");
        assertEquals("-+-", shown(web));
    }
}
