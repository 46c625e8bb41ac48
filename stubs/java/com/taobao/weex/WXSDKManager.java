// Stand-in for the Weex SDK (com.taobao.weex): holds the bridge and records the component events sent to pages.
package com.taobao.weex;

import android.os.Looper;

import com.taobao.weex.bridge.WXBridgeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WXSDKManager {
    private static final WXSDKManager sInstance = new WXSDKManager();
    private final WXBridgeManager mBridgeManager = new WXBridgeManager();
    private final List<Event> mEvents = Collections.synchronizedList(new ArrayList<Event>());

    /** An event fired at a component (ref) of a page. */
    public static final class Event {
        public final String instanceId, ref, type;
        public final Map<String, Object> data;

        Event(String instanceId, String ref, String type, Map<String, Object> data) {
            this.instanceId = instanceId;
            this.ref = ref;
            this.type = type;
            this.data = data;
        }
    }

    public static WXSDKManager getInstance() {
        return sInstance;
    }

    public WXBridgeManager getWXBridgeManager() {
        return mBridgeManager;
    }

    public void fireEvent(String instanceId, String ref, String type, Map<String, Object> data) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("fireEvent must be called by main thread");
        }
        // Only recorded for getFiredEvents; the real fireEvent passes the event on to the page's
        // JavaScript.
        mEvents.add(new Event(instanceId, ref, type, data));
    }

    /** Run hook: the live list of fired events (a run may clear it). */
    public List<Event> getFiredEvents() {
        return mEvents;
    }
}
