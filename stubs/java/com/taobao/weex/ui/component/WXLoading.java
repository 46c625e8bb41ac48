// Stand-in for the Weex SDK (com.taobao.weex): the pull-up loading component; a pull sends the page its "loading" event.
package com.taobao.weex.ui.component;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.view.refresh.core.WXSwipeLayout;

public class WXLoading extends WXBaseRefresh implements WXSwipeLayout.WXOnLoadingListener {
    public WXLoading(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent, lazy);
    }

    @Override
    public void onLoading() {
        WXSDKManager.getInstance().fireEvent(getInstance().getInstanceId(), getRef(), "loading", null);
    }
}
