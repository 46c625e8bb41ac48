package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.google.gson.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 19: WebActivity on Robolectric's WebView, whose client callbacks the test drives as page loads would. */
public class WebActivityTest extends AppTestBase {

    private static final String PAGE = "https://m.sample-shop.example/act/1";
    private static final String WEEX_LINK = "bandou://weex?path=dist%2Fmain.js&param=%7B%22title%22%3A%22%E8%AF%A6%E6%83%85%22%7D";

    private static WebActivity open(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("page", PAGE).putExtra("data", data);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static void pageLoaded(WebActivity web, String url, String title) {
        ShadowWebView view = shadowOf(web.weexWeb);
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

        assertTrue(client.shouldOverrideUrlLoading(web.weexWeb, "bandou://login?accno=10001"));
        assertEquals("javascript:resultSuccess()", view.getLastLoadedUrl());
        KeyStore store = KeyStore.getInstance(web);
        assertEquals("10001", store.get("bandou_accno", null));
        waitFor("user info", () -> store.get("BandouModule_user_info", null) != null);
        assertEquals("小明", new Gson().fromJson(store.get("BandouModule_user_info", ""), Map.class).get("nickname"));

        assertFalse(client.shouldOverrideUrlLoading(web.weexWeb, PAGE + "/rules"));
        pageLoaded(web, PAGE + "/rules", "规则");
        assertEquals("javascript:setAccno('10001')", view.getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web.weexWeb, WEEX_LINK));
        Intent weex = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(WeexActivity.class.getName(), weex.getComponent().getClassName());
        assertEquals("dist/main.js {\"title\":\"详情\"}", weex.getStringExtra("page") + " " + weex.getStringExtra("data"));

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
        assertEquals("优惠", title(web));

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
