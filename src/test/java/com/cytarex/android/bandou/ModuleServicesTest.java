/*
 * Drives the page module's calls against an opened Weex page under Robolectric and checks what
 * each one produces: key-value reads and writes, the typed KeyStore, location, dialling, the
 * progress dialog, the page alias, long log output, and the date and list pickers. Each test opens
 * a page with openWeexPage and issues calls with callModule. Each reads the callback payload by
 * wrapping the triggering action in reply. KeyStore is an application-wide instance shared with
 * the module, so a test can write a key directly and then see where the module's own writes land.
 */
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
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The key-value store and the module's services. */
public class ModuleServicesTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keyValueStoreKeepsPageKeysApartAndStoredUserInfoSetsPushAlias() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        // This user_info has no accno, so the recorded push alias stays empty; only the next
        // write, which carries accno 10002, sets the alias.
        callModule(page, "setKeyValue", "user_info", "{\"nickname\":\"游客\"}");
        assertEquals("", JPushInterface.getRecordedAlias());
        String user = "{\"accno\":\"10002\",\"nickname\":\"小红\"}";
        callModule(page, "setKeyValue", "user_info", user);
        assertEquals("10002", JPushInterface.getRecordedAlias());
        assertEquals(user, reply(() -> callModule(page, "getKeyValue", "user_info", "", "kv")));
        // The second argument of getKeyValue is the fallback, which is returned here because
        // "cart" was never set.
        assertEquals("none", reply(() -> callModule(page, "getKeyValue", "cart", "none", "kv")));

        // Writing the same key natively and through the module shows that the module stores under
        // "BandouModule_" plus the key, so the page's "page's" leaves the native "1.0" untouched.
        KeyStore store = KeyStore.getInstance(app).put("weex_version", "1.0");
        callModule(page, "setKeyValue", "weex_version", "page's");
        assertEquals("1.0", store.get("weex_version", null));
        assertEquals("page's", store.get("BandouModule_weex_version", null));
    }

    @Test
    public void keyStoreKeepsEachTypeAndNullRemovesAKey() {
        KeyStore store = KeyStore.getInstance(app);
        // put returns the store, which allows chaining; each value is read back with a default of
        // the same type to select the matching getter.
        store.put("s", "v").put("b", true).put("i", 7).put("l", 8L).put("f", 1.5f).put("set", Set.of("x"));
        assertEquals("v", store.get("s", ""));
        assertTrue(store.get("b", false));
        assertEquals(7, (int) store.get("i", 0));
        assertEquals(8L, (long) store.get("l", 0L));
        assertEquals(1.5f, store.get("f", 0f), 0);
        assertEquals(Set.of("x"), store.get("set", Set.of()));
        assertEquals(5, (int) store.get("missing", 5));
        // Putting null removes the key, so the default "gone" comes back instead of "v".
        assertEquals("gone", store.put("s", null).get("s", "gone"));
    }

    @Test
    public void locationPhoneProgressAliasAndLogServices() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        WeexActivity page = openWeexPage(null, null);
        // Even with the permission granted, no last known fix exists yet, so getLocation replies
        // 0.0 for both coordinates.
        assertEquals(Map.of("longitude", 0.0, "latitude", 0.0), reply(() -> callModule(page, "getLocation", Map.of(), "loc")));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(121.47);
        fix.setLatitude(31.23);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(Map.of("longitude", 121.47, "latitude", 31.23), reply(() -> callModule(page, "getLocation", Map.of(), "loc")));

        // An empty phone number starts nothing, while a non-empty one opens the dialler with
        // ACTION_DIAL and a tel: URI rather than placing the call.
        callModule(page, "phoneCall", Map.of("phone", ""));
        assertNull(shadowOf(app).getNextStartedActivity());
        callModule(page, "phoneCall", Map.of("phone", "4000123456"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " " + Uri.parse("tel:4000123456"), dial.getAction() + " " + dial.getData());

        callModule(page, "startProgress", "正在提交...");
        assertEquals("正在提交...", shadowOf(page.waitingDialog).getMessage().toString());
        callModule(page, "stopProgress");
        assertFalse(page.waitingDialog.isShowing());

        callModule(page, "setGrowingAlias", "首页");
        assertEquals("首页", GrowingIO.getInstance().getPageName(page));

        // The assertion below holds only if the 4000 characters are printed as separate lines that
        // break exactly after the 3000th character: one line of a's, then one of b's.
        String a = "a".repeat(3000), b = "b".repeat(1000);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the log and is restored in finally, so a failure cannot
        // leave later tests printing into the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            callModule(page, "log", a + b);
        } finally {
            System.setOut(out);
        }
        assertEquals(asList(a, b), printed.toString().lines().filter(l -> l.matches("[ab]+")).collect(Collectors.toList()));
    }

    @Test
    public void pickDateAndSelectionReplyTheChoiceAndSelectionClampsOrCancelsOrRejectsBadInput() {
        WeexActivity page = openWeexPage("dist/main.js", null);
        // The date option is in epoch milliseconds and the picker opens on that day; confirming
        // replies a map whose date is the chosen day in milliseconds.
        callModule(page, "pickDate", Map.of("date", new GregorianCalendar(2024, Calendar.MARCH, 5).getTimeInMillis()), "date");
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        assertEquals(asList(2024, Calendar.MARCH, 5), asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(2025, Calendar.JULY, 20);
        Map<?, ?> date = (Map<?, ?>) reply(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        Calendar chosen = Calendar.getInstance();
        chosen.setTimeInMillis(((Number) date.get("date")).longValue());
        assertEquals(asList(2025, Calendar.JULY, 20), asList(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)));

        callModule(page, "selection", "[\"男\",\"女\"]", "sel");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[男, 女]", Arrays.toString(shadowOf(list).getItems()));
        // Out-of-range indices are clamped to the list: 5 gives the last index "1" and -3 gives
        // "0".
        assertEquals("1", reply(() -> shadowOf(list).clickOnItem(5)));
        assertEquals("0", reply(() -> shadowOf(list).clickOnItem(-3)));
        callModule(page, "selection", "[\"男\",\"女\"]", "sel");
        // Cancelling the list replies "-1"; input that is no JSON array replies "-2" at once,
        // straight from the call, with no dialog.
        assertEquals("-1", reply(() -> ShadowAlertDialog.getLatestAlertDialog().cancel()));
        assertEquals("-2", reply(() -> callModule(page, "selection", "男,女", "sel")));
    }
}
