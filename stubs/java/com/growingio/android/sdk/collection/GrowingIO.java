// Stand-in for the GrowingIO SDK (com.growingio.android.sdk): analytics. Nothing is sent; page names and
// tracked text fields are recorded so that runs can read them (getPageName, getTrackedEditTexts).
package com.growingio.android.sdk.collection;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GrowingIO {
    private static final GrowingIO INSTANCE = new GrowingIO();
    private static volatile Configuration sConfiguration;

    private final Map<Activity, String> pageNames = Collections.synchronizedMap(new WeakHashMap<Activity, String>());
    private final List<EditText> editTexts = Collections.synchronizedList(new ArrayList<EditText>());

    public static GrowingIO startWithConfiguration(Application application, Configuration configuration) {
        sConfiguration = configuration;
        return INSTANCE;
    }

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public GrowingIO setPageName(Activity activity, String name) {
        pageNames.put(activity, name);
        return this;
    }

    public GrowingIO trackEditText(EditText editText) {
        editTexts.add(editText);
        return this;
    }

    /** Run hook: the page name last set for this activity, or null. */
    public String getPageName(Activity activity) {
        return pageNames.get(activity);
    }

    /** Run hook: the text fields passed to trackEditText, in order. */
    public List<EditText> getTrackedEditTexts() {
        return new ArrayList<>(editTexts);
    }
}
