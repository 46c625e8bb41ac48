// Stand-in for the Weex SDK (com.taobao.weex): base of native modules; the instance that called the module is set before each call.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    protected WXSDKInstance mWXSDKInstance;
}
