// Stand-in for the Weex SDK (com.taobao.weex): receives the touch events of a component's view.
package com.taobao.weex.ui.view.gesture;

import android.view.MotionEvent;
import android.view.View;

public interface WXGesture {
    boolean onTouch(View v, MotionEvent event);
}
