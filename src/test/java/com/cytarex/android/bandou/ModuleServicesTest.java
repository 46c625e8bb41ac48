package com.cytarex.android.bandou;

import android.app.*;
import android.content.*;
import android.location.*;
import android.net.*;
import android.widget.*;

import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.growingio.android.sdk.collection.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;
import java.util.stream.*;

import cn.jpush.android.api.*;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 and 18: the key-value store and the module's services, called as the page calls them. */
public class ModuleServicesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Object reply(Runnable call) {
        bridgeCallbacks().clear();
        call.run();
        return awaitBridgeCallback();
    }

    @Test
    public void keyValueStoreAnswersAndStoredUserInfoSetsPushAlias() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        callModule(page, "setKeyValue", "user_info", "{\"nickname\":\"游客\"}");
        assertEquals("", JPushInterface.getRecordedAlias());
        String user = "{\"accno\":\"10002\",\"nickname\":\"小红\"}";
        callModule(page, "setKeyValue", "user_info", user);
        assertEquals("10002", JPushInterface.getRecordedAlias());
        assertEquals(user, reply(() -> callModule(page, "getKeyValue", "user_info", "", "kv")));
        assertEquals("none", reply(() -> callModule(page, "getKeyValue", "cart", "none", "kv")));
    }

    @Test
    public void keyStoreKeepsEachTypeAndPageKeysAreKeptApartByPrefix() {
        KeyStore store = KeyStore.getInstance(app);
        store.put("s", "v").put("b", true).put("i", 7).put("l", 8L).put("f", 1.5f).put("set", Set.of("x"));
        assertEquals("v", store.get("s", ""));
        assertTrue(store.get("b", false));
        assertEquals(7, (int) store.get("i", 0));
        assertEquals(8L, (long) store.get("l", 0L));
        assertEquals(1.5f, store.get("f", 0f), 0);
        assertEquals(Set.of("x"), store.get("set", Set.of()));
        assertEquals(5, (int) store.get("missing", 5));
        assertEquals("gone", store.put("s", null).get("s", "gone"));

        WeexActivity page = openWeexPage("dist/main.js", null);
        store.put("weex_version", "1.0");
        callModule(page, "setKeyValue", "weex_version", "page's");
        assertEquals("1.0", store.get("weex_version", null));
        assertEquals("page's", store.get("BandouModule_weex_version", null));
        store.put("BandouModule_user_info", "{\"accno\":\"10001\"}");
        assertEquals("{\"accno\":\"10001\"}", reply(() -> callModule(page, "getKeyValue", "user_info", "", "kv")));
    }

    @Test
    public void getLocationRepliesLastKnownFixOrZeros() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        WeexActivity page = openWeexPage("dist/main.js", null);
        assertEquals(map("longitude", 0.0, "latitude", 0.0), reply(() -> callModule(page, "getLocation", map(), "loc")));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.47);
        fix.setLatitude(31.23);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(map("longitude", 121.47, "latitude", 31.23), reply(() -> callModule(page, "getLocation", map(), "loc")));
    }

    @Test
    public void phoneCallDialsTheNumberOnlyWhenGiven() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        callModule(page, "phoneCall", map("phone", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
        callModule(page, "phoneCall", map("phone", "4000123456"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:4000123456"), dial.getData());
    }

    @Test
    public void logPrintsLongTextIn3000CharacterPieces() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        String a = "a".repeat(3000), b = "b".repeat(3000), c = "c".repeat(1000), d = "d".repeat(3000);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            callModule(page, "log", a + b + c);
            callModule(page, "log", d);
        } finally {
            System.setOut(out);
        }
        assertEquals(Arrays.asList(a, b, c, d), printed.toString().lines().filter(l -> l.matches("[abcd]+")).collect(Collectors.toList()));
    }

    @Test
    public void pickDateOpensAtGivenDateAndRepliesTheChosenOne() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        long given = new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis();
        callModule(page, "pickDate", map("date", given), "date");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(Arrays.asList(2024, Calendar.MARCH, 5), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(2025, Calendar.JULY, 20);
        Map<?, ?> reply = (Map<?, ?>) reply(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(((Number) reply.get("date")).longValue());
        assertEquals(Arrays.asList(2025, Calendar.JULY, 20), Arrays.asList(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void progressDialogShowsTheMessageAndCloses() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        callModule(page, "startProgress", "正在提交...");
        assertTrue(page.waitingDialog.isShowing());
        assertEquals("正在提交...", shadowOf(page.waitingDialog).getMessage().toString());
        callModule(page, "stopProgress");
        assertFalse(page.waitingDialog.isShowing());
    }

    @Test
    public void selectionRepliesChosenIndexClampedOrCancelOrBadInput() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        String items = "[\"男\",\"女\"]";
        callModule(page, "selection", items, "sel");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("男,女", Arrays.stream(shadowOf(list).getItems()).map(String::valueOf).collect(Collectors.joining(",")));
        assertEquals("1", reply(() -> shadowOf(list).clickOnItem(1)));
        assertEquals("1", reply(() -> shadowOf(list).clickOnItem(5)));
        assertEquals("0", reply(() -> shadowOf(list).clickOnItem(-3)));
        callModule(page, "selection", items, "sel");
        assertEquals("-1", reply(() -> ShadowAlertDialog.getLatestAlertDialog().cancel()));
        assertEquals("-2", reply(() -> callModule(page, "selection", "男,女", "sel")));
    }

    @Test
    public void aliasNamesThePage() {
        // setTabIndex and the kept tab: NavigationTest's openURL and toBack tests.
        WeexActivity main = openWeexPage(null, null);
        callModule(main, "setGrowingAlias", "首页");
        assertEquals("首页", GrowingIO.getInstance().getPageName(main));
    }
}
