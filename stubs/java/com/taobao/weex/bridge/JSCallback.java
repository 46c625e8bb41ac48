// Stand-in for the Weex SDK (com.taobao.weex): a page callback handed to a module method.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
