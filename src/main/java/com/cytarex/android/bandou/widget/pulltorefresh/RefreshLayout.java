/*
 * Implements pull-to-refresh as a small state machine over the content view's translationY. A
 * vertical move is taken over once startPull accepts it. drag moves the content and updates the
 * tip texts. release then enters REFRESHING or LOADING and calls the listener, or springs back.
 * The layout stays busy until refreshFinish or loadmoreFinish is called, and startPull refuses new
 * pulls until then. The tips are added in the constructor, before any content child.
 */
package com.cytarex.android.bandou.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Pull-to-refresh layout. The first child added (other than its own header/footer views) is the
 * content (pullableView). Pulling it down at its top refreshes, pulling it up at its bottom loads
 * more, or with elastic up allowed just shows the elastic footer and springs back.
 * The content follows half the finger distance (as translationY).
 */
public class RefreshLayout extends RelativeLayout {

    public interface OnRefreshListener {
        void onRefresh(RefreshLayout pullToRefreshLayout);

        void onLoadMore(RefreshLayout pullToRefreshLayout);
    }

    /**
     * Only IDLE accepts a new pull; PULL_DOWN, PULL_UP and ELASTIC are the dragging states;
     * REFRESHING and LOADING wait for the finish calls.
     */
    private static final int IDLE = 0, PULL_DOWN = 1, PULL_UP = 2, ELASTIC = 3, REFRESHING = 4, LOADING = 5;

    protected View pullableView;
    private TextView headerView, footerView;
    private BaseElasticFooter elasticFooter;
    private OnRefreshListener listener;
    private boolean allowPullDown = true, allowPullUp = true, allowElasticUp;
    private int state = IDLE;
    /**
     * downY is the y of the last ACTION_DOWN. offset is the current content translation: half the
     * finger distance, kept at or above 0 for pull down and at or below 0 otherwise.
     */
    private float downY, offset;
    /**
     * threshold is 60 dp in pixels, used both as the tip height and as the pull distance that
     * triggers; touchSlop is the system distance a finger must move before a pull starts.
     */
    private int threshold, touchSlop;

    public RefreshLayout(Context context) {
        this(context, null);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With density 3 this is 180 px, so the finger must travel 360 px for the content to move
        // 180.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerView = new TextView(context);
        footerView = new TextView(context);
        // These calls reach the addView override while pullableView is still null; the identity
        // checks keep the tips from becoming the content.
        addTip(headerView, ALIGN_PARENT_TOP);
        addTip(footerView, ALIGN_PARENT_BOTTOM);
    }

    private void addTip(TextView tv, int rule) {
        tv.setGravity(Gravity.CENTER);
        tv.setVisibility(GONE);
        // Each tip is threshold tall and pinned to an edge, so moving the content by threshold
        // uncovers it exactly.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, threshold);
        lp.addRule(rule);
        addView(tv, lp);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Only the first other child becomes the content; later children are added normally but
        // never dragged.
        if (pullableView == null && child != headerView && child != footerView && child != elasticFooter) {
            pullableView = child;
        }
        super.addView(child, index, params);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setAllowPullDown(boolean allow) {
        allowPullDown = allow;
    }

    public void setAllowPullUp(boolean allow) {
        allowPullUp = allow;
    }

    public void setAllowElasticUp(boolean allow) {
        allowElasticUp = allow;
    }

    /** The footer lies under the content (below it in z-order) and shows while it is pulled up. */
    public void setElasticFooter(BaseElasticFooter footer) {
        // Removes a previous footer so only one sits under the content.
        if (elasticFooter != null) {
            removeView(elasticFooter);
        }
        elasticFooter = footer;
        if (footer != null) {
            footer.setVisibility(GONE);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_BOTTOM);
            // Index 0 draws it first, under the content, so it is only seen where the content has
            // moved up.
            addView(footer, 0, lp);
        }
    }

    /** Default rule: the content cannot scroll up any more. */
    public boolean canPullDown() {
        // Without content both checks answer false, so no pull starts.
        return pullableView != null && !pullableView.canScrollVertically(-1);
    }

    /** Default rule: the content cannot scroll down any more. */
    public boolean canPullUp() {
        return pullableView != null && !pullableView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the start point on every down so a later move is measured from it even when a
        // child handles the down.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startPull(ev.getY())) {
            drag(ev.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                // Claims the gesture when no child took the down, so later moves come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // startPull is tried on each move, so a drag can also begin here; once dragging,
                // every move updates the offset.
                if (startPull(y) || isDragging()) {
                    drag(y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Applies the final position before release decides. A cancel is handled like a
                // lift, so it can trigger a refresh too.
                if (isDragging()) {
                    drag(y);
                    release();
                }
                return true;
        }
        return false;
    }

    private boolean isDragging() {
        return state == PULL_DOWN || state == PULL_UP || state == ELASTIC;
    }

    /** Starts a pull when the finger has moved far enough in an allowed direction. */
    private boolean startPull(float y) {
        float dy = y - downY;
        // A move below touchSlop, such as 5 px with a slop of 8, does not count, and nothing
        // starts outside IDLE.
        if (state != IDLE || Math.abs(dy) < touchSlop) {
            return false;
        }
        if (dy > 0 && allowPullDown && canPullDown()) {
            state = PULL_DOWN;
            headerView.setVisibility(VISIBLE);
        } else if (dy < 0 && (allowElasticUp || allowPullUp) && canPullUp()) {
            // elastic up wins over loading: it only shows the elastic footer
            state = allowElasticUp ? ELASTIC : PULL_UP;
            View tip = allowElasticUp ? elasticFooter : footerView;
            if (tip != null) {
                tip.setVisibility(VISIBLE);
            }
        } else {
            return false;
        }
        // Stops a running spring-back so it does not fight the new drag.
        pullableView.animate().cancel();
        return true;
    }

    private void drag(float y) {
        // A 300 px pull gives offset 150; with threshold 180 the header still shows its pull text.
        offset = (y - downY) / 2;
        // Clamps so moving back past the start point does not shift the content the other way.
        offset = state == PULL_DOWN ? Math.max(0, offset) : Math.min(0, offset);
        pullableView.setTranslationY(offset);
        // ELASTIC only moves the content; no text changes.
        if (state == PULL_DOWN) {
            headerView.setText(offset >= threshold ? "释放立即刷新" : "下拉刷新");
        } else if (state == PULL_UP) {
            footerView.setText(-offset >= threshold ? "释放立即加载" : "上拉加载更多");
        }
    }

    private void release() {
        // Only a pull at least threshold far triggers; ELASTIC always springs back.
        if (state == PULL_DOWN && offset >= threshold) {
            state = REFRESHING;
            headerView.setText("正在刷新...");
            // Holds the content threshold down so the header stays visible while refreshing.
            pullableView.animate().translationY(threshold).setDuration(200);
            if (listener != null) {
                // The state is set before the listener runs, so a finish call made from inside it
                // is accepted.
                listener.onRefresh(this);
            }
        } else if (state == PULL_UP && -offset >= threshold) {
            state = LOADING;
            footerView.setText("正在加载...");
            pullableView.animate().translationY(-threshold).setDuration(200);
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            springBack();
        }
    }

    private void springBack() {
        // State and offset reset at once, so a new pull may start before the animation ends.
        state = IDLE;
        offset = 0;
        if (pullableView == null) {
            return;
        }
        pullableView.animate().translationY(0).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Tips are hidden only if no new pull started meanwhile; otherwise that pull's tip
                // would vanish.
                if (state == IDLE) {
                    headerView.setVisibility(GONE);
                    footerView.setVisibility(GONE);
                    if (elasticFooter != null) {
                        elasticFooter.setVisibility(GONE);
                    }
                }
            }
        });
    }

    /** Ends a running refresh; result 0 = success (the layout only springs back either way). */
    public void refreshFinish(int result) {
        // Ignored unless a refresh is running, so a late or repeated call has no effect.
        if (state == REFRESHING) {
            springBack();
        }
    }

    /** Ends a running load; result 0 = success (the layout only springs back either way). */
    public void loadmoreFinish(int result) {
        if (state == LOADING) {
            springBack();
        }
    }
}
