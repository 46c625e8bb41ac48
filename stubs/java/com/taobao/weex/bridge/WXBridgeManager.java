// Stand-in for the Weex SDK (com.taobao.weex): the bridge to pages; records the callbacks a page would receive.
package com.taobao.weex.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WXBridgeManager {
    private final List<Callback> mCallbacks = Collections.synchronizedList(new ArrayList<Callback>());

    /** One answer sent to a page's callback. */
    public static final class Callback {
        public final String instanceId, callbackId;
        public final Object data;
        public final boolean keepAlive;

        Callback(String instanceId, String callbackId, Object data, boolean keepAlive) {
            this.instanceId = instanceId;
            this.callbackId = callbackId;
            this.data = data;
            this.keepAlive = keepAlive;
        }
    }

    @Deprecated
    public void callback(String instanceId, String callback, Map<String, Object> data) {
        callback(instanceId, callback, data, false);
    }

    @Deprecated
    public void callback(String instanceId, String callback, String data) {
        callback(instanceId, callback, data, false);
    }

    @Deprecated
    public void callback(String instanceId, String callback, Object data, boolean keepAlive) {
        // Only recorded for getCallbacks; the real bridge delivers the data to the page's
        // JavaScript callback.
        mCallbacks.add(new Callback(instanceId, callback, data, keepAlive));
    }

    /** Run hook: the live list of callbacks sent (a run may clear it). */
    public List<Callback> getCallbacks() {
        return mCallbacks;
    }
}
