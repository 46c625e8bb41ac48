/*
 * Keeps a Weex container's children in step with a RecyclerView. The adapter builds an empty
 * FrameLayout per holder and, when binding, moves the child component's host view into it. The row
 * list is recomputed from mChildren on each call, so adding, removing or creating a child only
 * needs notifyRows to redraw everything. Subclasses supply only the concrete list view.
 */
package com.cytarex.android.bandou.weex.component.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXBaseRefresh;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.component.list.ListComponentView;
import com.taobao.weex.ui.view.listview.adapter.RecyclerViewBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List component base: the host view comes from generateListView, and the child components'
 * views are shown as the rows of its RecyclerView. Refresh and loading children are never rows.
 */
public abstract class BDWXBasicListComponent<T extends ViewGroup & ListComponentView> extends WXVContainer<T> {

    public BDWXBasicListComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /**
     * Always asked for a vertical orientation here.
     */
    protected abstract T generateListView(Context context, int orientation);

    @Override
    protected T initComponentHostView(Context context) {
        T listView = generateListView(context, RecyclerView.VERTICAL);
        listView.setRecyclerViewBaseAdapter(new RecyclerViewBaseAdapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Rows are empty frames filled on bind, so any holder can show any child.
                FrameLayout row = new FrameLayout(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The row's component view moves into this holder (built now if it was not yet).
                WXComponent child = rows().get(position);
                child.createView();
                View view = child.getHostView();
                ViewGroup row = (ViewGroup) holder.itemView;
                // A view already in this row is left as is; otherwise it is detached from its
                // earlier parent first, since a view with a parent cannot be added to another.
                if (view != null && view.getParent() != row) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    // Clears the view this recycled holder showed for an earlier position.
                    row.removeAllViews();
                    row.addView(view);
                }
            }

            @Override
            public int getItemCount() {
                // Counted from the same filtered list as onBindViewHolder, so positions match.
                return rows().size();
            }
        });
        return listView;
    }

    /** The children shown as rows: all but refresh and loading components. */
    private List<WXComponent> rows() {
        List<WXComponent> rows = new ArrayList<>();
        // Built fresh on each call, so positions always follow the current child order.
        for (WXComponent child : mChildren) {
            if (!(child instanceof WXBaseRefresh)) {
                rows.add(child);
            }
        }
        return rows;
    }

    private void notifyRows() {
        // Children can arrive before the host view and its adapter exist; then there is nothing to
        // notify.
        if (getHostView() != null && getHostView().getRecyclerViewBaseAdapter() != null) {
            getHostView().getRecyclerViewBaseAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void addChild(WXComponent child, int index) {
        super.addChild(child, index);
        notifyRows();
    }

    /** Builds the child's view; the adapter places it in its row. */
    @Override
    public void createChildViewAt(int index) {
        // A negative index means the last child, so -1 with 4 children gives 3; indexes out of
        // range are ignored.
        int i = index < 0 ? childCount() - 1 : index;
        if (i < 0 || i >= childCount()) {
            return;
        }
        getChild(i).createView();
        notifyRows();
    }

    @Override
    public void remove(WXComponent child, boolean destroy) {
        // Notifies after the removal so the item count drops with it.
        super.remove(child, destroy);
        notifyRows();
    }
}
