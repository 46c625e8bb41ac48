// Stand-in for the Weex SDK (com.taobao.weex): how a bundle is rendered.
package com.taobao.weex.common;

public enum WXRenderStrategy {
    APPEND_ASYNC
}
