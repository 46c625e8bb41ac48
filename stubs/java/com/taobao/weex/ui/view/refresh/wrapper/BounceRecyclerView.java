// Stand-in for the Weex SDK (com.taobao.weex): the list's view: a LinearLayout holding the WXRecyclerView between the optional
// header (refresh) and footer (loading) component views.
package com.taobao.weex.ui.view.refresh.wrapper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.list.WXCell;
import com.taobao.weex.ui.view.listview.WXRecyclerView;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;
import com.taobao.weex.ui.view.refresh.core.WXSwipeLayout;

public class BounceRecyclerView extends LinearLayout {
    private final WXRecyclerView mInnerView;
    private RecyclerViewBaseAdapter mAdapter;
    private WXSwipeLayout.WXOnRefreshListener mOnRefreshListener;
    private WXSwipeLayout.WXOnLoadingListener mOnLoadingListener;

    /** orientation: RecyclerView.VERTICAL or HORIZONTAL (same values as LinearLayout's). */
    public BounceRecyclerView(Context context, int orientation) {
        super(context);
        setOrientation(orientation);
        mInnerView = new WXRecyclerView(context);
        mInnerView.setLayoutManager(new LinearLayoutManager(context, orientation, false));
        addView(mInnerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
    }

    public WXRecyclerView getInnerView() {
        return mInnerView;
    }

    public void setRecyclerViewBaseAdapter(RecyclerViewBaseAdapter adapter) {
        mAdapter = adapter;
        mInnerView.setAdapter(adapter);
    }

    public RecyclerViewBaseAdapter getRecyclerViewBaseAdapter() {
        return mAdapter;
    }

    // Sticky cells are not pinned by this stand-in.
    public void notifyStickyShow(WXCell component) {
    }

    public void notifyStickyRemove(WXCell component) {
    }

    /**
     * This stub only stores the listener and never calls it. In Weex, the swipe layout calls it
     * when the user pulls to refresh.
     */
    public void setOnRefreshListener(WXSwipeLayout.WXOnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    /**
     * This listener is also only stored. Weex calls it when the user pulls up to load more.
     */
    public void setOnLoadingListener(WXSwipeLayout.WXOnLoadingListener listener) {
        mOnLoadingListener = listener;
    }

    public void setHeaderView(WXComponent refresh) {
        attach(refresh.getHostView(), 0);
    }

    public void setFooterView(WXComponent loading) {
        attach(loading.getHostView(), -1);
    }

    public void removeHeaderView(WXComponent refresh) {
        detach(refresh.getHostView());
    }

    public void removeFooterView(WXComponent loading) {
        detach(loading.getHostView());
    }

    private void attach(View view, int index) {
        if (view == null) {
            return;
        }
        detach(view);
        boolean vertical = getOrientation() == VERTICAL;
        addView(view, index, new LayoutParams(vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                vertical ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT));
    }

    private void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
