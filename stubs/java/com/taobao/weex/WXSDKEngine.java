// Stand-in for the Weex SDK (com.taobao.weex): engine setup and the module/component registries (readable by runs).
package com.taobao.weex;

import android.app.Application;

import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXLoading;
import com.taobao.weex.ui.component.WXRefresh;
import com.taobao.weex.ui.component.list.WXCell;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WXSDKEngine {
    private static final Map<String, Class<? extends WXModule>> sModules =
            Collections.synchronizedMap(new LinkedHashMap<String, Class<? extends WXModule>>());
    private static final Map<String, Class<? extends WXComponent>> sComponents =
            Collections.synchronizedMap(new LinkedHashMap<String, Class<? extends WXComponent>>());

    static {
        // The engine's own components that list pages use.
        sComponents.put("cell", WXCell.class);
        sComponents.put("refresh", WXRefresh.class);
        sComponents.put("loading", WXLoading.class);
    }

    /**
     * Only records the application here; the real initialize also applies the InitConfig and
     * starts the JavaScript engine.
     */
    public static void initialize(Application application, InitConfig config) {
        WXEnvironment.sApplication = application;
    }

    public static boolean registerModule(String moduleName, Class<? extends WXModule> moduleClass) throws WXException {
        sModules.put(moduleName, moduleClass);
        return true;
    }

    public static boolean registerComponent(String type, Class<? extends WXComponent> clazz) throws WXException {
        sComponents.put(type, clazz);
        return true;
    }

    /** Run hook: registered modules by name. */
    public static Map<String, Class<? extends WXModule>> getModules() {
        return sModules;
    }

    /** Run hook: registered components by type (includes cell, refresh, loading). */
    public static Map<String, Class<? extends WXComponent>> getComponents() {
        return sComponents;
    }
}
