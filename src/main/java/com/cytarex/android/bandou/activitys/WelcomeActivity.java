/*
 * Launcher that runs one version check before moving on to WeexActivity. onCreate calls
 * HttpApi.updateCheck; the success callback records a changed weex version and a guide flag in
 * KeyStore. Both callbacks end in startMain, so a failed or empty response still opens the main
 * page. startMain forwards the launching intent's push extras and then finishes this activity.
 */
package com.cytarex.android.bandou.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cytarex.android.bandou.http.HttpApi;
import com.cytarex.android.bandou.http.api.HttpConnectListener;
import com.cytarex.android.bandou.http.api.HttpResponse;
import com.cytarex.android.bandou.http.result.UpdateCheckInfo;
import com.cytarex.android.bandou.util.KeyStore;

/**
 * Launcher. Asks the server for the current versions; a new weex version makes the main page show
 * the guide once. Then opens the main page (no "page" extra), passing on a push notification's
 * nextPage/nextPageParam, and closes.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HttpApi.updateCheck(new HttpConnectListener<UpdateCheckInfo>() {
            @Override
            public void onRequestSucceed(HttpResponse<UpdateCheckInfo> data) {
                UpdateCheckInfo info = data != null ? data.getData() : null;
                if (info != null && info.weexversion != null) {
                    KeyStore keyStore = KeyStore.getInstance(WelcomeActivity.this);
                    // A missing stored version compares unequal, so the first launch that receives
                    // a weexversion, e.g. "1.0", stores it and sets the guide flag. The same value
                    // on the next launch leaves both alone.
                    if (!info.weexversion.equals(keyStore.get("weex_version", null))) {
                        keyStore.put("weex_version", info.weexversion);
                        keyStore.put("weex_version_show_guide", true);
                    }
                }
                startMain();
            }

            @Override
            public void onRequestFailure(HttpResponse<UpdateCheckInfo> data) {
                startMain();
            }
        });
    }

    private void startMain() {
        Intent intent = new Intent(this, WeexActivity.class);
        // This extra is set on every launch, whatever the check returned.
        intent.putExtra("isGuide", true);
        String nextPage = getIntent().getStringExtra("nextPage");
        String nextPageParam = getIntent().getStringExtra("nextPageParam");
        if (nextPage != null) {
            intent.putExtra("nextPage", nextPage);
        }
        if (nextPageParam != null) {
            intent.putExtra("nextPageParam", nextPageParam);
        }
        startActivity(intent);
        // Finishing removes this screen from the back stack, so pressing back on the main page
        // does not return here.
        finish();
    }
}
