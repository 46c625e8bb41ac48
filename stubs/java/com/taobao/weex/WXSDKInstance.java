// Stand-in for the Weex SDK (com.taobao.weex): one page instance. renderByUrl downloads the bundle and
// shows a plain view naming the loaded page; hooks let a run act as the page (call modules, build components).
package com.taobao.weex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.taobao.weex.annotation.Component;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.common.WXModuleAnno;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WXSDKInstance {
    private static final AtomicInteger sNextId = new AtomicInteger();
    private final Context mContext;
    private final String mInstanceId = String.valueOf(sNextId.incrementAndGet());
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<GlobalEvent> mGlobalEvents = Collections.synchronizedList(new ArrayList<GlobalEvent>());
    private final Map<String, WXModule> mModules = new HashMap<>();
    private IWXRenderListener mRenderListener;
    private volatile boolean mDestroyed;
    private String mBundleUrl;
    private String mInitData;
    private int mWidth;
    private int mHeight;

    /** A global event sent to the page. */
    public static final class GlobalEvent {
        public final String name;
        public final Map<String, Object> params;

        GlobalEvent(String name, Map<String, Object> params) {
            this.name = name;
            this.params = params;
        }
    }

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    public void registerRenderListener(IWXRenderListener listener) {
        mRenderListener = listener;
    }

    /**
     * pageName, options and flag are ignored, and no JavaScript runs: the downloaded bundle is
     * shown as text, while the real instance runs it to build the page's views.
     */
    @Deprecated
    public void renderByUrl(String pageName, final String url, Map<String, Object> options, String jsonInitData,
                            int width, int height, WXRenderStrategy flag) {
        mBundleUrl = url;
        mInitData = jsonInitData;
        mWidth = width;
        mHeight = height;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        final String page = new URL(url).getPath() + "\n" + read(connection.getInputStream());
                        post(new Runnable() {
                            @Override
                            public void run() {
                                TextView view = new TextView(mContext);
                                view.setText(page);
                                mRenderListener.onViewCreated(WXSDKInstance.this, view);
                                mRenderListener.onRenderSuccess(WXSDKInstance.this, mWidth, mHeight);
                            }
                        });
                        return;
                    }
                    error = "HTTP " + code + " for " + url;
                } catch (Exception e) {
                    error = String.valueOf(e);
                }
                final String msg = error;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mRenderListener.onException(WXSDKInstance.this, "wx_network_error", msg);
                    }
                });
            }
        }, "weex-render").start();
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Runs on the main thread unless the instance is destroyed (or has no listener) by then. */
    private void post(final Runnable task) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && mRenderListener != null) {
                    task.run();
                }
            }
        });
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    // Lifecycle: the stand-in's modules keep no activity state.
    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    /**
     * Here this only stops pending posts and drops the module objects, while the real call also
     * tears down the rendered page.
     */
    public void onActivityDestroy() {
        mDestroyed = true;
        mModules.clear();
    }

    /**
     * Only appends to the list read by getGlobalEvents; the real call delivers the event to the
     * page's JavaScript listeners.
     */
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        mGlobalEvents.add(new GlobalEvent(eventName, params));
    }

    // ---- Run hooks: the page's (JS) side ----

    public String getBundleUrl() {
        return mBundleUrl;
    }

    /** The jsonInitData of the last renderByUrl. */
    public String getInitData() {
        return mInitData;
    }

    /** The live list of global events fired at this page. */
    public List<GlobalEvent> getGlobalEvents() {
        return mGlobalEvents;
    }

    /**
     * Calls a method of a module registered with WXSDKEngine.registerModule as the JS bridge does: one module
     * object per instance and name, with mWXSDKInstance set; the public @JSMethod/@WXModuleAnno method of that
     * name and argument count runs on the calling thread. Numbers are converted to the parameter's number type.
     */
    public Object callModuleMethod(String moduleName, String methodName, Object... args) {
        Class<? extends WXModule> clazz = WXSDKEngine.getModules().get(moduleName);
        if (clazz == null) {
            throw new IllegalArgumentException("module not registered: " + moduleName);
        }
        try {
            WXModule module = mModules.get(moduleName);
            if (module == null || module.getClass() != clazz) {
                module = clazz.newInstance();
                Field field = WXModule.class.getDeclaredField("mWXSDKInstance");
                field.setAccessible(true);
                field.set(module, this);
                mModules.put(moduleName, module);
            }
            // JSMethod.uiThread is never read here, so every method runs on the calling thread,
            // while real Weex runs uiThread methods on the main thread.
            for (Method method : clazz.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(methodName) && types.length == args.length
                        && (method.isAnnotationPresent(JSMethod.class) || method.isAnnotationPresent(WXModuleAnno.class))) {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        values[i] = toType(types[i], args[i]);
                    }
                    return method.invoke(module, values);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException("no method " + methodName + "/" + args.length + " in " + moduleName);
    }

    private static Object toType(Class<?> type, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        } else if (type == long.class || type == Long.class) {
            return n.longValue();
        } else if (type == float.class || type == Float.class) {
            return n.floatValue();
        } else if (type == double.class || type == Double.class) {
            return n.doubleValue();
        }
        return value;
    }

    /**
     * Builds a component registered with WXSDKEngine.registerComponent as the engine does:
     * constructor (WXSDKInstance, WXDomObject, WXVContainer, boolean lazy), then createView().
     */
    public WXComponent createComponent(String type, WXDomObject dom, WXVContainer parent) {
        Class<? extends WXComponent> clazz = WXSDKEngine.getComponents().get(type);
        if (clazz == null) {
            throw new IllegalArgumentException("component not registered: " + type);
        }
        Component annotation = clazz.getAnnotation(Component.class);
        try {
            WXComponent component = clazz.getConstructor(WXSDKInstance.class, WXDomObject.class,
                    WXVContainer.class, boolean.class).newInstance(this, dom, parent, annotation == null || annotation.lazyload());
            component.createView();
            return component;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
