// Stand-in for the Weex SDK (com.taobao.weex): a component holding child components whose views go into its ViewGroup.
package com.taobao.weex.ui.component;

import android.view.View;
import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.util.ArrayList;

public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {
    protected final ArrayList<WXComponent> mChildren = new ArrayList<>();

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    /** Index -1 (or past the end) appends. */
    public void addChild(WXComponent child, int index) {
        if (child == null || index < -1) {
            return;
        }
        if (index == -1 || index >= mChildren.size()) {
            mChildren.add(child);
        } else {
            mChildren.add(index, child);
        }
    }

    /** Builds the view of the child at index (negative: the last child) and adds it to the host view. */
    public void createChildViewAt(int index) {
        int i = index < 0 ? mChildren.size() - 1 : index;
        if (i < 0 || i >= mChildren.size()) {
            return;
        }
        WXComponent child = mChildren.get(i);
        child.createView();
        View view = child.getHostView();
        if (view != null && view.getParent() == null && getHostView() != null) {
            getHostView().addView(view, Math.min(i, getHostView().getChildCount()));
        }
    }

    /**
     * The destroy flag is ignored in this stub, so the child only leaves the list and its view's
     * parent. Weex also destroys the child when destroy is true.
     */
    public void remove(WXComponent child, boolean destroy) {
        mChildren.remove(child);
        View view = child.getHostView();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public int childCount() {
        return mChildren.size();
    }

    public WXComponent getChild(int index) {
        return mChildren.get(index);
    }
}
