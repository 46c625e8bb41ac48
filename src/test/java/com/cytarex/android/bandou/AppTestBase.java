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

import java.lang.reflect.*;
import java.time.*;
import java.util.*;
import java.util.function.*;

import stubs.server.*;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs every test in the app's Robolectric host with the server stand-in up, and drives the app the
 * way the device and the Weex engine would.
 */
@RunWith(BandouTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startHost() throws Exception {
        StubServer.start();
        StubServer.clearRequests();
        StubServer.setUpdateInfo(null);
        WXSDKManager.getInstance().getWXBridgeManager().getCallbacks().clear();
        WXSDKManager.getInstance().getFiredEvents().clear();
        // Both cache objects built from an earlier test's application.
        clearStatic(KeyStore.class, "mapKeyStores");
        clearStatic(WXApiUtil.class, "mWeixinAPI");
    }

    private static void clearStatic(Class<?> c, String name) throws Exception {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Drives the main looper (and its clock, so delayed posts run) while real worker threads get time,
     * until the condition holds. Counted steps: Robolectric's clock only moves when driven.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int step = 0; step < 1000; step++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Opens a Weex page as openURL does (no page = the main page) and waits until it has rendered. */
    public static WeexActivity openWeexPage(String page, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeexActivity.class);
        intent.putExtra("page", page);
        intent.putExtra("data", data);
        final WeexActivity activity = Robolectric.buildActivity(WeexActivity.class, intent).setup().get();
        waitFor("page rendered", () -> activity.weexContentLayout.getVisibility() == View.VISIBLE);
        return activity;
    }

    public static Object callModule(WeexActivity activity, String method, Object... args) {
        return activity.mWXSDKInstance.callModuleMethod("BandouModule", method, args);
    }

    public static List<WXBridgeManager.Callback> bridgeCallbacks() {
        return WXSDKManager.getInstance().getWXBridgeManager().getCallbacks();
    }

    /** Waits until the page got a bridge callback (clear the list before the action) and returns the last data. */
    public static Object awaitBridgeCallback() {
        waitFor("bridge callback", () -> !bridgeCallbacks().isEmpty());
        return bridgeCallbacks().get(bridgeCallbacks().size() - 1).data;
    }

    public static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The system's answer (0 granted, -1 denied) to a permission request, handed back as on a device. */
    public static void answerPermission(Activity activity, PermissionsRequest r, int result) {
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", r.requestCode, -1,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    /** A page's JS callback. */
    public static class JsResults implements JSCallback {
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
