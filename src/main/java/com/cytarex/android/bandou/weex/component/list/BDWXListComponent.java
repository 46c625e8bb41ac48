/*
 * Weex list component that runs pull-to-refresh and load-more through its own BDRefreshLayout and
 * drops Weex refresh and loading children. The layout gets this object as its listener, so a user
 * pull ends in onRefresh or onLoadMore, which fire "refresh" or "loading" at this component's ref.
 * The scrollto, refreshOn, loadOn and loadShow props act on fields set in generateListView, so the
 * view must be built before they run.
 */
package com.cytarex.android.bandou.weex.component.list;

import android.content.Context;

import com.cytarex.android.bandou.weex.view.list.BDRefreshLayout;
import com.cytarex.android.bandou.widget.pulltorefresh.RefreshLayout;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXLoading;
import com.taobao.weex.ui.component.WXRefresh;
import com.taobao.weex.ui.component.WXVContainer;

/**
 * 自定义控件，用于添加自定义属性
 */
public class BDWXListComponent extends BDWXListComponentAbstract implements RefreshLayout.OnRefreshListener {

    //保存instance，用于发送事件
    private WXSDKInstance instance;

    /**
     * @param isLazy     是否懒加载
     */
    public BDWXListComponent(WXSDKInstance instance, WXDomObject dom,
                             WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
        this.instance = instance;
    }

    /**
     * @param lazy     是否懒加载
     */
    public BDWXListComponent(WXSDKInstance instance, WXDomObject node,
                             WXVContainer parent, boolean lazy) {
        super(instance, node, parent, lazy);
        this.instance = instance;
    }

    // ===============
    // 覆盖refreshLayout
    // ===============

    @Override
    protected BDRefreshLayout generateListView(Context context, int orientation) {
        BDRefreshLayout bdRefreshLayout =  super.generateListView(context,orientation);
        // Registering after the base class has built the layout sends pull gestures to onRefresh
        // and onLoadMore.
        bdRefreshLayout.setOnRefreshListener(this);
        return bdRefreshLayout;
    }

    @Override
    public void addChild(WXComponent child, int index) {
        // 如果是WXRefresh和WXLoading，则不处理
        if (!(child instanceof WXRefresh)
                && !(child instanceof WXLoading)) {
            super.addChild(child, index);
        }
    }

    // ===============
    // 自定义方法
    // ===============

    @WXComponentProp(name = "scrollto")
    public void scrollTo(int col) {
        if (null != bounceRecyclerView) {
            // The prop value is scaled by 1.44 and truncated, so 100 gives 144.
            int yy = (int) (col * 1.44f);
            // Scrolling by the negative current offset brings the list back to offset zero, and it
            // is done twice. Then yy is scrolled from there, so yy acts as an absolute position,
            // not a relative step.
            bounceRecyclerView.getInnerView().scrollBy(0, bounceRecyclerView.getInnerView().computeVerticalScrollOffset() * -1);
            bounceRecyclerView.getInnerView().scrollBy(0, 0);
            bounceRecyclerView.getInnerView().scrollBy(0, bounceRecyclerView.getInnerView().computeVerticalScrollOffset() * -1);
            bounceRecyclerView.getInnerView().scrollBy(0, yy);
        }
    }

    @WXComponentProp(name = "refreshOn")
    public void refreshOn(boolean rOn) {

        // Pull-down is enabled whatever the value. False also ends the running refresh through
        // refreshFinish(0).
        bdRefreshLayout.setAllowPullDown(true);
        if (!rOn) {//结束刷新
            bdRefreshLayout.refreshFinish(0);
        }
    }

    @WXComponentProp(name = "loadOn")
    public void loadOn(boolean lOn) {
        // True does nothing here. Loading starts from a user pull-up, which reaches onLoadMore
        // only after loadShow has enabled it.
        if (!lOn) {//结束加载
            bdRefreshLayout.loadmoreFinish(0);
        }

    }

    @WXComponentProp(name = "loadShow")
    public void loadShow(boolean lShow) {
        bdRefreshLayout.setAllowPullUp(lShow);
    }

    // ===============
    // refreshListener
    // ===============


    @Override
    public void onRefresh(RefreshLayout pullToRefreshLayout) {

        WXSDKManager.getInstance().fireEvent(instance.getInstanceId(),
                getRef(), "refresh", null);

    }

    @Override
    public void onLoadMore(RefreshLayout pullToRefreshLayout) {

        WXSDKManager.getInstance().fireEvent(instance.getInstanceId(),
                getRef(), "loading", null);

    }


}
