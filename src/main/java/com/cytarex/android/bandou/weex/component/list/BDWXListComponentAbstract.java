/*
 * Base list component that places a BounceRecyclerView inside a BDRefreshLayout and handles Weex
 * refresh and loading children separately. generateListView builds both views and keeps them in
 * protected fields for subclasses, with pulling disabled in both directions. When such a child is
 * added or has its view created, it becomes the recycler view's refresh or loading listener. About
 * 100 ms later it also becomes the header or footer view. Removing it removes that header or
 * footer. Every other child goes through the base list behaviour.
 */
package com.cytarex.android.bandou.weex.component.list;

import android.content.Context;
import android.widget.RelativeLayout;

import com.cytarex.android.bandou.weex.view.list.BDRefreshLayout;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXBaseRefresh;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXLoading;
import com.taobao.weex.ui.component.WXRefresh;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.view.refresh.wrapper.BounceRecyclerView;
import com.taobao.weex.utils.WXLogUtils;

/**
 * 封装BDWXBasicListComponent，添加refreshable、headerView、footerView等特性
 *
 */
@Component(lazyload=false)
public class BDWXListComponentAbstract extends BDWXBasicListComponent<BDRefreshLayout> {

  private String TAG = "WXListComponent";
  protected BDRefreshLayout bdRefreshLayout;
  protected BounceRecyclerView bounceRecyclerView;

  /**
   * @param lazy   是否懒加载
   */
  public BDWXListComponentAbstract(WXSDKInstance instance, WXDomObject node,
                                   WXVContainer parent, boolean lazy) {
    // Only instance, node and parent are passed on; the lazy flag is not used by any code here.
    super(instance, node, parent);
  }

  @Deprecated
  public BDWXListComponentAbstract(WXSDKInstance instance, WXDomObject dom,
                                   WXVContainer parent, String instanceId, boolean isLazy) {
    // The instanceId argument is not used; the call delegates to the four-argument constructor.
    this(instance, dom, parent, isLazy);
  }

    @Override
    protected BDRefreshLayout generateListView(Context context, int orientation) {

        bdRefreshLayout = new BDRefreshLayout(context);
        bounceRecyclerView = new BounceRecyclerView(context, orientation);
        bdRefreshLayout.addView(bounceRecyclerView);
        // Both directions start disabled. Subclasses turn them on through props such as refreshOn
        // and loadShow.
        bdRefreshLayout.setAllowPullUp(false);
        bdRefreshLayout.setAllowPullDown(false);
        // The recycler view fills the refresh layout, so the list takes its whole area.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        bounceRecyclerView.setLayoutParams(params);

        return bdRefreshLayout;
    }

    @Override
    public void addChild(WXComponent child, int index) {
        super.addChild(child, index);
        // Index -1 passes this check. Any lower index skips the header and footer wiring, although
        // the base class has already added the child.
        if (child != null && index >= -1) {
            setRefreshOrLoading(child);
        }
    }

    /**
     * Returns true when the child was wired as header or footer, or when there is no host view
     * yet, and false otherwise. addChild ignores the result.
     */
    private boolean setRefreshOrLoading(WXComponent child) {
        if (getHostView() == null) {
            WXLogUtils.e(TAG, "setRefreshOrLoading: HostView == null !!!!!! check list attr has append =tree");
            // With no host view the child is only logged here. A refresh or loading child can
            // still be wired later by createChildViewAt once a host view exists.
            return true;
        }

        if (getHostView() != null && getHostView().getBounceRecyclerView() != null) {
            if (child instanceof WXRefresh) {
                getHostView().getBounceRecyclerView().setOnRefreshListener((WXRefresh) child);
                // 延迟设置headerView
                getHostView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHostView().getBounceRecyclerView().setHeaderView(child);
                    }
                }, 100L);
                return true;
            } else if (child instanceof WXLoading) {
                getHostView().getBounceRecyclerView().setOnLoadingListener((WXLoading) child);
                // 延迟设置footerView
                getHostView().getBounceRecyclerView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHostView().getBounceRecyclerView().setFooterView(child);
                    }
                }, 100L);
                return true;
            }
        }
        return false;
    }

    @Override
    public void createChildViewAt(int index) {
        if (getHostView() == null || getHostView().getBounceRecyclerView() == null) {
            return;
        }

        // A negative index means the last child. With 3 children, -1 becomes 2; with no children
        // it stays negative and nothing is created.
        if (index < 0) {
            index = childCount() - 1;
            if (index < 0) {
                return;
            }
        } else if (index >= childCount()) {
            return;
        }

        final WXComponent child = getChild(index);
        // Refresh and loading children create their own view and skip the base list creation. Here
        // they are wired as listener and header or footer.
        if (child instanceof WXBaseRefresh) {
            child.createView();
            if (child instanceof WXRefresh) {
                getHostView().getBounceRecyclerView().setOnRefreshListener((WXRefresh) child);
                getHostView().getBounceRecyclerView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHostView().getBounceRecyclerView().setHeaderView(child);
                    }
                }, 100L);
            } else if (child instanceof WXLoading) {
                getHostView().getBounceRecyclerView().setOnLoadingListener((WXLoading) child);
                getHostView().getBounceRecyclerView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getHostView().getBounceRecyclerView().setFooterView(child);
                    }
                }, 100L);
            }
        } else {
            super.createChildViewAt(index);
        }
    }

    @Override
    public void remove(WXComponent child, boolean destroy) {
        super.remove(child, destroy);
        // This runs after the base removal, so a refresh or loading child is also taken off the
        // recycler view as header or footer.
        removeFooterOrHeader(child);
    }

    private void removeFooterOrHeader(WXComponent child) {
        if (getHostView() == null || getHostView().getBounceRecyclerView() == null) {
            return;
        }
        if (child instanceof WXLoading) {
            getHostView().getBounceRecyclerView().removeFooterView(child);
        } else if (child instanceof WXRefresh) {
            getHostView().getBounceRecyclerView().removeHeaderView(child);
        }
    }
}
