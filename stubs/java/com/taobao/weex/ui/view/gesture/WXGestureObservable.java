// Stand-in for the Weex SDK (com.taobao.weex): a view that passes its touch events to a WXGesture.
package com.taobao.weex.ui.view.gesture;

public interface WXGestureObservable {
    void registerGestureListener(WXGesture wxGesture);
}
