// Stand-in for the Weex SDK (com.taobao.weex): only the pull listener types of the swipe layout.
package com.taobao.weex.ui.view.refresh.core;

public class WXSwipeLayout {
    public interface WXOnRefreshListener {
        void onRefresh();
    }

    public interface WXOnLoadingListener {
        void onLoading();
    }
}
