/*
 * A guide screen built on WeexActivity that hides the title shadow, swallows back key releases,
 * reports its page name to GrowingIO, and delays page refreshes by 300 ms before passing them to
 * the base class.
 */
package com.cytarex.android.bandou.activitys;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.util.ThreadPool;
import com.growingio.android.sdk.collection.GrowingIO;

public class GuideActivity extends WeexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_weex);
    }

    @Override
    protected void iniTitle() {
        // The title setup only hides the shadow view under the content.
        $(R.id.weex_content_shadow).setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    @Override
    protected void growingIOStatistics() {
        GrowingIO.getInstance().setPageName(this, "GuideActivity");
    }

    @Override
    public void refreshPage(final String data) {
        // The refresh reaches the base class only after ThreadPool.executeDelay runs the callback
        // with 300L.
        ThreadPool.executeDelay(300L, new ThreadPool.ThreadPoolMethodCallBack() {
            @Override
            public void callBack(String methodName, Object object) {
                GuideActivity.super.refreshPage(data);
            }
        });
    }
}
