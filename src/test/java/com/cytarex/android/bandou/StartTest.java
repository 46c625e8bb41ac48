package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.view.*;
import android.widget.*;

import com.cytarex.android.bandou.activitys.*;

import org.junit.*;
import org.robolectric.*;

import stubs.server.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: the start, and a render failure with its retry. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensMainPageWhichRendersMainBundle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(WelcomeActivity.class.getName(), launcher.activityInfo.name);

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        waitFor("main page started", welcome::isFinishing);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(WeexActivity.class.getName(), main.getComponent().getClassName());
        assertNull(main.getStringExtra("page"));

        final WeexActivity page = Robolectric.buildActivity(WeexActivity.class, main).setup().get();
        waitFor("main page rendered", () -> page.weexContentLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.weex_waitting_layout).getVisibility());
        assertTrue(page.mWXSDKInstance.getBundleUrl().startsWith("https://app.sample-shop.example/app-weex/dist/main.js?temp="));
        assertTrue(((TextView) page.weexContentLayout.getChildAt(0)).getText().toString().contains("main page"));
    }

    @Test
    public void unreachableBundleShowsErrorWithTitleAndRefreshRendersAgain() throws Exception {
        StubServer.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeexActivity.class).putExtra("page", "dist/main.js");
        final WeexActivity page = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        final View error = page.findViewById(R.id.weex_error_layout);
        waitFor("error view", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("页面太惊艳，网络都塞车了！", ((TextView) page.findViewById(R.id.weex_error_msg)).getText().toString());
        assertEquals(View.VISIBLE, page.weexTitleLayout.getVisibility());
        assertEquals(View.VISIBLE, page.titleHelper.getViewTitle().findViewById(R.id.layout_title_base_left_img).getVisibility());
        assertEquals(View.GONE, page.weexContentLayout.getVisibility());

        StubServer.start();
        page.findViewById(R.id.weex_refresh_btn).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.weex_waitting_layout).getVisibility());
        waitFor("page rendered", () -> page.weexContentLayout.getVisibility() == View.VISIBLE);
    }
}
