/*
 * Base class for the Robolectric tests. Before each test it starts StubServer, empties its request
 * log and update info, and clears the bridge callbacks, the fired Weex events and two cached
 * static fields, so no state carries over between tests. Its static helpers open Weex pages, call
 * BandouModule methods and wait for their answers by pumping the main looper. They also press back
 * and deliver permission answers to an activity in the form the system uses.
 */
package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.cytarex.android.bandou.wxapi.*;
import com.taobao.weex.*;
import com.taobao.weex.bridge.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.*;

import java.time.*;
import java.util.*;
import java.util.concurrent.locks.*;
import java.util.function.*;

import stubs.server.*;

import static org.robolectric.Shadows.shadowOf;

/** Runs each test in the app's Robolectric host with the server stand-in up. */
@RunWith(BandouTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startHost() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        StubServer.setUpdateInfo(null);
        bridgeCallbacks().clear();
        WXSDKManager.getInstance().getFiredEvents().clear();
        // cached from an earlier test's application
        ReflectionHelpers.setStaticField(KeyStore.class, "mapKeyStores", null);
        // Reset alongside the KeyStore map so that neither static keeps an object tied to an
        // earlier test's application.
        ReflectionHelpers.setStaticField(WXApiUtil.class, "mWeixinAPI", null);
    }

    /** Drives the main looper and its clock while worker threads get real time, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Allows at most 1000 rounds of 10 ms of looper clock plus about 10 ms of real sleep,
        // which gives a condition roughly ten seconds before the AssertionError.
        for (int step = 0; step < 1000; step++) {
            if (condition.getAsBoolean()) {
                return;
            }
            // Advancing the main looper's clock runs posted and delayed main-thread work; parking
            // afterwards gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(10_000_000);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper and leaves its clock where it is.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a Weex page as openURL does (no page = the main page) and waits until it has rendered. */
    public static WeexActivity openWeexPage(String page, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeexActivity.class).putExtra("page", page).putExtra("data", data);
        // setup() drives the activity through create, start and resume; rendering finishes later,
        // so the visibility wait is needed before the page is used.
        WeexActivity activity = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        waitFor("page rendered", () -> activity.weexContentLayout.getVisibility() == View.VISIBLE);
        return activity;
    }

    public static Object callModule(WeexActivity activity, String method, Object... args) {
        return activity.mWXSDKInstance.callModuleMethod("BandouModule", method, args);
    }

    /** Calls a module method that answers its options through a JS callback, and returns the answer. */
    public static Object callAndAwait(WeexActivity activity, String method, Object options) {
        JsResults js = new JsResults();
        // The JsResults goes after the options as the callback argument, and await returns the
        // latest value it received.
        callModule(activity, method, options, js);
        return js.await();
    }

    public static List<WXBridgeManager.Callback> bridgeCallbacks() {
        return WXSDKManager.getInstance().getWXBridgeManager().getCallbacks();
    }

    /** Runs the action and returns the data of the bridge callback that follows it. */
    public static Object reply(Runnable action) {
        // Clearing first ensures the callback read afterwards came from this action; if several
        // arrive, the last one is returned.
        bridgeCallbacks().clear();
        action.run();
        waitFor("bridge callback", () -> !bridgeCallbacks().isEmpty());
        return bridgeCallbacks().get(bridgeCallbacks().size() - 1).data;
    }

    public static void pressBack(Activity activity) {
        // Back is handled on the up event of a tracked down, so both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The system's answer (0 granted, -1 denied) to a permission request, handed back as on a device. */
    public static void answerPermission(Activity activity, PermissionsRequest r, int result) {
        // The answer arrives as an activity result carrying the requestPermissions marker, with -1
        // (RESULT_OK) as its code. It holds the requested names and a single result value, which
        // matches the first name only.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, -1,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** A page's JS callback. */
    public static class JsResults implements JSCallback {
        /**
         * Every value is kept in arrival order, so a test can see repeated answers, such as a null
         * after a denial.
         */
        public final List<Object> values = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            values.add(data);
        }

        public Object await() {
            waitFor("JS callback", () -> !values.isEmpty());
            return values.get(values.size() - 1);
        }
    }
}
