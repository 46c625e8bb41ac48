package com.cytarex.android.bandou.pay;

import com.alibaba.fastjson.*;
import com.cytarex.android.bandou.*;
import com.cytarex.android.bandou.activitys.*;

import org.junit.*;

import java.util.*;

import cn.sharesdk.framework.*;

import static org.junit.Assert.*;

/** Jobs 15 (socialShare) and 16 (socialAuth): the stand-in's outcome reaches the page from the main looper. */
public class SocialTest extends AppTestBase {

    /** The answer comes from the platform's worker, so it must wait for the main looper. */
    private static void assertNotYet(boolean none) throws InterruptedException {
        Thread.sleep(150);
        assertTrue(none);
    }

    @Test
    public void shareTypeOneToFivePicksThePlatformAndRepliesItsState() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        int[] states = {ShareSDK.RESULT_COMPLETE, ShareSDK.RESULT_CANCEL, ShareSDK.RESULT_ERROR, ShareSDK.RESULT_COMPLETE, ShareSDK.RESULT_ERROR};
        for (int type = 1; type <= 5; type++) {
            ShareSDK.setNextResult(states[type - 1], null, null, null);
            bridgeCallbacks().clear();
            callModule(page, "socialShare", JSON.parseObject("{type:" + type + ",title:'T',content:'C',image:'',url:'https://app.example/s'}"), "cb");
            assertNotYet(bridgeCallbacks().isEmpty());
            assertEquals(Map.of("type", type, "state", states[type - 1]), awaitBridgeCallback());
        }
    }

    private static Object auth(WeexActivity page, int type) throws Exception {
        JsResults results = new JsResults();
        callModule(page, "socialAuth", JSON.parseObject("{type:" + type + ",sso:true}"), results);
        assertNotYet(results.values.isEmpty());
        return results.await();
    }

    @Test
    public void signInRepliesTheUserOrCancelOrErrorAndUnknownTypeFails() throws Exception {
        WeexActivity page = openWeexPage("dist/main.js", null);
        for (int type = 1; type <= 3; type++) {
            ShareSDK.setNextResult(ShareSDK.RESULT_COMPLETE, "uid" + type, "Nick" + type, "https://app.example/a" + type + ".png");
            assertEquals(Map.of("type", type, "result", 0, "uid", "uid" + type, "nickname", "Nick" + type,
                    "avatar", "https://app.example/a" + type + ".png"), auth(page, type));
        }
        assertEquals(Map.of("type", 2, "result", 2), auth(page, 2));
        ShareSDK.setNextResult(ShareSDK.RESULT_ERROR, null, null, null);
        assertEquals(Map.of("type", 3, "result", 1), auth(page, 3));
        JsResults unknown = new JsResults();
        callModule(page, "socialAuth", JSON.parseObject("{type:7}"), unknown);
        assertEquals(Map.of("type", 7, "result", 1), unknown.await());
    }
}
