/*
 * Builds a bdlist or bdlist-elastic component by hand on a rendered Weex page and fills it with
 * 100-px cells. Synthetic touch drags and its annotated props then drive it, to check which
 * refresh and loading events reach the page and how the content springs back. Events come from
 * WXSDKManager's fired-event list, which the base class clears before each test; assertEvent
 * removes each event it checks, so every check starts from an empty list. The last test checks
 * ClickRipple's wrapping of a plain view outside any Weex page.
 */
package com.cytarex.android.bandou;

import android.app.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;

import com.balysv.materialripple.*;
import com.cytarex.android.bandou.activitys.*;
import com.cytarex.android.bandou.util.*;
import com.cytarex.android.bandou.weex.component.list.*;
import com.cytarex.android.bandou.weex.view.list.*;
import com.taobao.weex.*;
import com.taobao.weex.dom.*;
import com.taobao.weex.ui.component.*;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.util.*;

import java.lang.reflect.*;
import java.util.*;

import static org.junit.Assert.*;

/** The list component and ClickRipple. */
public class ListComponentTest extends AppTestBase {
    private WeexActivity page;
    private BDWXListComponent list;
    /**
     * Counter behind the child refs c0, c1, …, so every child gets a distinct ref within a test.
     */
    private int refs;

    /** The page's list (type bdlist or bdlist-elastic) with ten rows of 100 px, shown on a Weex page. */
    private BDRefreshLayout show(String type) {
        page = openWeexPage(null, null);
        // list1 is the ref that assertEvent expects on every event.
        list = (BDWXListComponent) page.mWXSDKInstance.createComponent(type, new WXDomObject("list1", type), null);
        for (int i = 0; i < 10; i++) add("cell", -1);
        // The page's own content is removed, so only the list is laid out and measured.
        page.weexContentLayout.removeAllViews();
        page.weexContentLayout.addView(list.getHostView());
        layout();
        return list.getHostView();
    }

    private void add(String type, int index) {
        WXComponent c = page.mWXSDKInstance.createComponent(type, new WXDomObject("c" + refs++, type), list);
        // Ten cells of 100 px give a content of 1000 px, which the scrollto and bottom checks rely
        // on.
        c.getHostView().setMinimumHeight(100);
        list.addChild(c, index);
        list.createChildViewAt(index);
    }

    private void layout() {
        // Both the host and its inner RecyclerView must finish layout before scroll offsets and
        // translations can be read.
        waitFor("layout", () -> !list.getHostView().isLayoutRequested() && !inner().isLayoutRequested());
    }

    private RecyclerView inner() {
        return list.getHostView().getInnerView();
    }

    private void prop(String name, Object value) throws Exception {
        // Finds the setter by its WXComponentProp name and invokes every match; a name with no
        // setter does nothing apart from the layout wait.
        for (Method m : list.getClass().getMethods()) {
            WXComponentProp p = m.getAnnotation(WXComponentProp.class);
            if (p != null && p.name().equals(name)) m.invoke(list, value);
        }
        layout();
    }

    private static void touch(View v, int action, float y) {
        // x is fixed at 100 and both times are 0; only y changes between events.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    /**
     * A drag starts at y 200 and moves in two halves before lifting, so pull(v, 130) goes 200 →
     * 265 → 330; a negative dy drags upward.
     */
    private static void pull(View v, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 200);
        touch(v, MotionEvent.ACTION_MOVE, 200 + dy / 2);
        touch(v, MotionEvent.ACTION_MOVE, 200 + dy);
        touch(v, MotionEvent.ACTION_UP, 200 + dy);
    }

    private static List<WXSDKManager.Event> events() {
        return WXSDKManager.getInstance().getFiredEvents();
    }

    private void assertEvent(String type) {
        assertEquals(1, events().size());
        WXSDKManager.Event e = events().remove(0);
        assertEquals(type + " list1 " + page.mWXSDKInstance.getInstanceId(), e.type + " " + e.ref + " " + e.instanceId);
    }

    private void awaitSpringBack() {
        waitFor("spring back", () -> list.getHostView().getBounceRecyclerView().getTranslationY() == 0);
    }

    @Test
    public void listPullsRefreshAndLoadingToThePageAndEndsThemByProps() throws Exception {
        BDRefreshLayout host = show("bdlist");
        View content = host.getBounceRecyclerView();
        add("refresh", -1);
        add("loading", 0);
        // Adding refresh and loading leaves the adapter at ten items, so neither one counts as a
        // row.
        assertEquals(10, inner().getAdapter().getItemCount());
        prop("refreshOn", true);
        prop("loadShow", true);

        // A 130-px pull with refreshOn fires refresh and holds the content lowered until refreshOn
        // turns false.
        pull(host, 130);
        assertEvent("refresh");
        assertTrue(content.getTranslationY() > 0);
        prop("refreshOn", false);
        awaitSpringBack();

        prop("scrollto", 100);
        assertEquals(144, inner().computeVerticalScrollOffset());
        // Scrolled away from the top but not at the bottom, neither pull fires an event or moves
        // the content.
        pull(host, 130);
        pull(host, -130);
        assertEquals(0, events().size());
        assertEquals(0, content.getTranslationY(), 0);

        // Scrolling to 1000 reaches the end of the 1000-px content, so an upward pull fires
        // loading.
        prop("scrollto", 1000);
        pull(host, -130);
        assertEvent("loading");
        assertTrue(content.getTranslationY() < 0);
        prop("loadOn", false);
        awaitSpringBack();
        assertEquals(0, events().size());
    }

    @Test
    public void pullBelowThresholdSpringsBackAndBottomRuleNeedsTheLastPixel() throws Exception {
        BDRefreshLayout host = show("bdlist");
        prop("refreshOn", true);
        // A 100-px pull stays below the distance that the 130-px pull crosses, so it only springs
        // back.
        pull(host, 100);
        awaitSpringBack();
        assertEquals(0, events().size());
        prop("scrollto", 1000);
        // One pixel short of the end makes canPullUp false; only the last pixel makes it true.
        inner().scrollBy(0, -1);
        assertFalse(host.canPullUp());
        inner().scrollBy(0, 1);
        assertTrue(host.canPullUp());
    }

    @Test
    public void elasticListShowsItsFooterOnPullUpAndSpringsBackWithoutLoading() throws Exception {
        BDRefreshLayout host = show("bdlist-elastic");
        View footer = null;
        for (int i = 0; i < host.getChildCount(); i++) {
            // Keeps the last BDMainElasticFooter child found, or null if there is none.
            footer = host.getChildAt(i) instanceof BDMainElasticFooter ? host.getChildAt(i) : footer;
        }
        prop("loadShow", true);
        prop("scrollto", 1000);
        touch(host, MotionEvent.ACTION_DOWN, 200);
        touch(host, MotionEvent.ACTION_MOVE, 130);
        touch(host, MotionEvent.ACTION_MOVE, 70);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The finger moved from 200 to 70, which is −130, and the content followed by half of
        // that, −65.
        assertEquals(-65, host.getBounceRecyclerView().getTranslationY(), 0);
        touch(host, MotionEvent.ACTION_UP, 70);
        awaitSpringBack();
        View shown = footer;
        // The footer hides after the spring-back, and loadShow alone fires no loading event on
        // this list type.
        waitFor("footer hidden", () -> shown.getVisibility() == View.GONE);
        assertEquals(0, events().size());
    }

    @Test
    public void clickRippleWrapsAViewInBarColouredRippleAndPassesClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        TextView view = new TextView(activity);
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        // A sibling sits first, so the view is at index 1, and the ripple must take that same
        // slot.
        parent.addView(new View(activity));
        parent.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(parent);

        ClickRipple.applyRipple(view);
        MaterialRippleLayout ripple = (MaterialRippleLayout) view.getParent();
        assertSame(ripple, parent.getChildAt(1));
        assertEquals(200, ripple.getLayoutParams().width);
        // rippleColor is read by reflection and must be the bar_bg_color resource.
        assertEquals(activity.getResources().getColor(R.color.bar_bg_color), (int) ReflectionHelpers.getField(ripple, "rippleColor"));
        // Waiting for layout makes the touches at y 50 land inside the 200×100 ripple.
        waitFor("layout", () -> ripple.getWidth() == 200);
        touch(ripple, MotionEvent.ACTION_DOWN, 50);
        touch(ripple, MotionEvent.ACTION_UP, 50);
        // The tap on the ripple must reach the wrapped view's own click listener exactly once.
        waitFor("click", () -> clicks[0] == 1);
    }
}
