// Stand-in for the Weex SDK (com.taobao.weex): the pull-down refresh component; a pull sends the page its "refresh" event.
package com.taobao.weex.ui.component;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.view.refresh.core.WXSwipeLayout;

public class WXRefresh extends WXBaseRefresh implements WXSwipeLayout.WXOnRefreshListener {
    public WXRefresh(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent, lazy);
    }

    @Override
    public void onRefresh() {
        WXSDKManager.getInstance().fireEvent(getInstance().getInstanceId(), getRef(), "refresh", null);
    }
}
