/*
 * Process-wide setup and lookups. onCreate stores the instance in the static application field,
 * starts Weex and registers the two custom list components, then starts JPush and GrowingIO from
 * build-config values. The static getLocation depends on that field, so it returns null if called
 * before onCreate. The accno lookups read KeyStore: getUserInfoAccno prefers the web login's
 * value, while the JPush alias uses only the stored user-info JSON parsed by userInfoAccno.
 */
package com.cytarex.android.bandou.application;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cytarex.android.bandou.BuildConfig;
import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.Logger;
import com.cytarex.android.bandou.util.PermissionUtil;
import com.cytarex.android.bandou.weex.component.list.BDWXListComponent;
import com.cytarex.android.bandou.weex.component.list.BDWXListComponentElastic;
import com.google.gson.Gson;
import com.growingio.android.sdk.collection.Configuration;
import com.growingio.android.sdk.collection.GrowingIO;
import com.taobao.weex.InitConfig;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import java.util.Map;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

/**
 * Starts the Weex engine (with the app's list components), push and analytics, and answers the
 * questions about the device and the signed-in user that pages and push notifications ask.
 */
public class BandouApplication extends Application {

    /**
     * Set in onCreate and never cleared; null until then.
     */
    public static BandouApplication application;

    /** Base URL of the Weex bundles and of relative title images. */
    public static String DOMAIN_NAME_URL = BuildConfig.BASE_PAGE_URL;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // The engine is initialized before any component is registered with it.
        WXSDKEngine.initialize(this, new InitConfig.Builder().build());
        try {
            // Both registrations share one try, so if "bdlist" throws, "bdlist-elastic" is not
            // registered either.
            WXSDKEngine.registerComponent("bdlist", BDWXListComponent.class);
            WXSDKEngine.registerComponent("bdlist-elastic", BDWXListComponentElastic.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
        JPushInterface.init(this);
        GrowingIO.startWithConfiguration(this, new Configuration()
                .setProjectId(BuildConfig.GROWINGIO_ID)
                .setURLScheme(BuildConfig.GROWINGIO_URL_SCHEME));
    }

    /**
     * The newest last known location of any provider, or null without a location permission or
     * without any fix.
     */
    public static Location getLocation() {
        // Either location permission is enough; with neither granted, no provider is queried.
        if (application == null || !(PermissionUtil.isGranted(application, Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionUtil.isGranted(application, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            return null;
        }
        LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime, whatever its accuracy. For example, a
                // network fix at time 2000 wins over a GPS fix at 1000.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException stops the scan, but the newest fix found before it is still
            // returned.
            e.printStackTrace();
        }
        return best;
    }

    /**
     * The signed-in user's accno: the web login's "bandou_accno" first, else "accno" of the user
     * info a page stored; null when neither is known (as WebActivity resolves it).
     */
    public String getUserInfoAccno() {
        String accno = KeyStore.getInstance(this).get("bandou_accno", null);
        return accno != null ? accno : userInfoAccno();
    }

    /**
     * Sets the push alias to the accno of the stored user info, or clears it ("") when there is
     * none; tags stay as they are.
     */
    public void setJPushAliasAndTagsForUserInfo() {
        String accno = userInfoAccno();
        // The result arrives asynchronously in gotResult and is only logged; nothing here retries
        // on a non-zero response code.
        JPushInterface.setAliasAndTags(this, accno != null ? accno : "", null, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
                Logger.i(BandouApplication.this, "JPush alias " + alias + " result " + responseCode);
            }
        });
    }

    /** "accno" of the JSON under "BandouModule_user_info", or null. */
    private String userInfoAccno() {
        String userInfo = KeyStore.getInstance(this).get("BandouModule_user_info", null);
        if (userInfo != null) {
            try {
                // Gson parses into a Map, where a JSON number becomes a Double. An accno stored as
                // a number therefore fails the String check and yields null.
                Object accno = new Gson().fromJson(userInfo, Map.class).get("accno");
                if (accno instanceof String) {
                    return (String) accno;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
