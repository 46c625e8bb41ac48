// Stand-in for the GrowingIO SDK (com.growingio.android.sdk): start options (project id, URL scheme).
package com.growingio.android.sdk.collection;

public class Configuration {
    String projectId;
    String urlScheme;

    public Configuration setProjectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    public Configuration setURLScheme(String urlScheme) {
        this.urlScheme = urlScheme;
        return this;
    }
}
