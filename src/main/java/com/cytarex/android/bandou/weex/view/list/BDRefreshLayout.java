/*
 * A RefreshLayout that holds a Weex BounceRecyclerView, shares its touches with Weex gesture
 * listeners, and serves Weex as a ListComponentView by passing those calls on to that recycler.
 * addView records the BounceRecyclerView child. Until one is added, the list methods do nothing or
 * return null. canPullDown and canPullUp decide when the refresh gesture may start. They check
 * whether the first item sits flush at the top, or whether the last item's bottom meets the inner
 * list's measured height.
 */
package com.cytarex.android.bandou.weex.view.list;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cytarex.android.bandou.widget.pulltorefresh.RefreshLayout;
import com.taobao.weex.ui.component.list.ListComponentView;
import com.taobao.weex.ui.component.list.WXCell;
import com.taobao.weex.ui.view.gesture.WXGesture;
import com.taobao.weex.ui.view.gesture.WXGestureObservable;
import com.taobao.weex.ui.view.listview.WXRecyclerView;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;

/**
 * 控件名:刷新
 */

public class BDRefreshLayout extends RefreshLayout implements WXGestureObservable, ListComponentView{

    private WXGesture wxGesture;
    /**
     * This is set only through the single-argument addView overload below.
     */
    private BounceRecyclerView bounceRecyclerView;


    public BDRefreshLayout(Context context) {
        super(context);
    }

    public BDRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void registerGestureListener(@Nullable WXGesture wxGesture) {
        this.wxGesture = wxGesture;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass handles the refresh drag first; the result is true if it or the Weex
        // listener consumed the event.
        boolean result=super.onTouchEvent(event);
        if(wxGesture!=null){
            result |= wxGesture.onTouch(this, event);
        }
        return result;
    }


    @Override
    public boolean canPullDown() {

        // pullableView is inherited from RefreshLayout; other kinds of view fall back to the base
        // check.
        if (pullableView instanceof BounceRecyclerView) {
            return getCanPullDownBounceRecyclerView((BounceRecyclerView) pullableView);
        }

        return super.canPullDown();

    }


    @Override
    public boolean canPullUp() {

        if (pullableView instanceof BounceRecyclerView) {
            return getCanPullUpBounceRecyclerView((BounceRecyclerView) pullableView);
        }

        return super.canPullUp();
    }

    /**
     * 到顶刷新
     *
     * @param bounceRecyclerView
     * @return
     */
    private boolean getCanPullDownBounceRecyclerView(BounceRecyclerView bounceRecyclerView) {
        boolean isTop = false;
        // The inner list must use a LinearLayoutManager, or this cast throws.
        LinearLayoutManager manager = (LinearLayoutManager) bounceRecyclerView.getInnerView().getLayoutManager();
        if (manager != null){
            // findViewByPosition(0) is non-null only while item 0 is laid out. If it has scrolled
            // off in a non-empty list, the result stays false. An empty or adapter-less list
            // counts as at the top.
            if(manager.findViewByPosition(0) != null){
                isTop = manager.findViewByPosition(0).getTop() == 0;
            }else if(bounceRecyclerView.getInnerView().getAdapter() == null || bounceRecyclerView.getInnerView().getAdapter().getItemCount() == 0){
                isTop = true;
            }
        }
        return isTop;
    }

    /**
     * 到低刷新
     * @param bounceRecyclerView
     * @return
     */
    private boolean getCanPullUpBounceRecyclerView(BounceRecyclerView bounceRecyclerView) {
        boolean isButtom = false;
        LinearLayoutManager manager = (LinearLayoutManager) bounceRecyclerView.getInnerView().getLayoutManager();
        if (manager != null) {
            // With 10 items this looks up position 9. With 0 items it asks for position -1, gets
            // null, and falls through to the empty case, which returns true.
            if(bounceRecyclerView.getInnerView().getAdapter() != null
                    && manager.findViewByPosition(bounceRecyclerView.getInnerView().getAdapter().getItemCount() -1) != null){
                // Exact equality is required: if the list measures 1200 px, a last item ending at
                // 1200 allows pulling up, and one ending at 1180 does not.
                isButtom =  manager.findViewByPosition(bounceRecyclerView.getInnerView().getAdapter()
                .getItemCount() -1).getBottom() == bounceRecyclerView.getInnerView().getMeasuredHeight();
            }else if(bounceRecyclerView.getInnerView().getAdapter() == null || bounceRecyclerView.getInnerView().getAdapter().getItemCount() == 0){
                isButtom = true;
            }
        }
        return isButtom;
    }

    /**
     * This is null until a BounceRecyclerView has been added.
     */
    public BounceRecyclerView getBounceRecyclerView() {
        return bounceRecyclerView;
    }

    @Override
    public void addView(View child) {
        if (child instanceof BounceRecyclerView) {
            // The reference is kept so the ListComponentView methods below can pass calls on to
            // it.
            bounceRecyclerView = (BounceRecyclerView) child;
        }
        super.addView(child);
    }

    //---------------------------  ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓代理 ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
    @Override
    public WXRecyclerView getInnerView() {
        // This returns the recycler wrapped inside the BounceRecyclerView, not the wrapper itself.
        return bounceRecyclerView != null ? bounceRecyclerView.getInnerView() : null;
    }

    @Override
    public void setRecyclerViewBaseAdapter(RecyclerViewBaseAdapter adapter) {
        if (bounceRecyclerView != null) {
            bounceRecyclerView.setRecyclerViewBaseAdapter(adapter);
        }
    }

    @Override
    public void notifyStickyShow(WXCell stickyComponent) {
        if (bounceRecyclerView != null) {
            bounceRecyclerView.notifyStickyShow(stickyComponent);
        }
    }

    @Override
    public void notifyStickyRemove(WXCell stickyComponent) {
        if (bounceRecyclerView != null) {
            bounceRecyclerView.notifyStickyRemove(stickyComponent);
        }
    }

    @Override
    public RecyclerViewBaseAdapter getRecyclerViewBaseAdapter() {
        return bounceRecyclerView != null ? bounceRecyclerView.getRecyclerViewBaseAdapter() : null;
    }

    //---------------------------  ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓结束代理 ↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓↓
}
