// Stand-in for the Weex SDK (com.taobao.weex): base of the refresh and loading components (a FrameLayout host).
package com.taobao.weex.ui.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

public class WXBaseRefresh extends WXVContainer<FrameLayout> {
    public WXBaseRefresh(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, boolean lazy) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        return new FrameLayout(context);
    }
}
