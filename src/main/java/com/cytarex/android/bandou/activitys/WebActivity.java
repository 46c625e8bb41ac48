/*
 * Hosts a single web page in a WebView, set up from two intent extras: "page", the URL, and
 * "data", a JSON object of title-bar and behaviour options. onCreate binds the views and WebView
 * clients, builds the title bar from "data", then either hands the URL to an external browser and
 * closes, or loads it in place. Page callbacks switch among the waiting, content and error
 * layouts. After each finished load, an account number read from KeyStore is passed to the page
 * script. A fast rightward swipe, the back key or the left title button step back through web
 * history before closing, and REQUEST_BACK_PAGE results either reload the page or are passed up
 * the stack.
 */
package com.cytarex.android.bandou.activitys;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.activitys.title.BaseTitle;
import com.cytarex.android.bandou.util.DeviceInfoUtil;
import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.StatusBarUtil;
import com.cytarex.android.bandou.util.WebViewNativeOper;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class WebActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Full-screen view supplied by the WebChromeClient; it is non-null only while it is attached
     * to weexContentLayout.
     */
    private View xCustomView;
    /**
     * Request code whose results onActivityResult handles; results for any other code are ignored.
     */
    public static final int REQUEST_BACK_PAGE = 110;
    private LinearLayout weexTitleLayout;
    private FrameLayout weexContentLayout;
    private LinearLayout weexWaittingLayout;
    private LinearLayout weexErrorLayout;
    private GifImageView weexWaittingLoading;
    private TextView weexErrorMsg;
    private GifImageView weexErrorGif;
    private View weexRefreshBtn;
    public WebView weexWeb;
    public BaseTitle titleHelper;
    /**
     * Title taken from the intent data; while it is null or empty, titles reported by the page are
     * shown instead.
     */
    private String titleStr;
    private GestureDetector mGestureDetector;
    /**
     * Minimum rightward swipe distance in pixels. initView sets it to a third of the screen width,
     * and it is 0 before that.
     */
    private int flingWidth = 0;
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Time of the last down event, used to measure how long a fling took.
        private long downTime = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            downTime = System.currentTimeMillis();
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float startX = e1.getRawX();
            float endX = e2.getRawX();
            long duration = System.currentTimeMillis() - downTime;
            if (duration < 200) {
                float updown = e2.getRawY() - e1.getRawY();
                if (updown > flingWidth / 3 || updown <= flingWidth * -1) {
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
                if (endX - startX >= flingWidth) {
                    finish();
                    overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_out_right);
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        growingIOStatistics();
        initView();
        iniTitle();
        toSystemBrowserOptions();
    }

    protected void growingIOStatistics() {
        GrowingIO.getInstance().setPageName(this, "WebActivity");
    }

    /**
     * Binds the views, loads the GIF animations, configures the WebView and its two clients, and
     * sets up swipe detection. A failed GIF decode is only logged, so the rest of the setup still
     * runs.
     */
    protected void initView() {
        weexTitleLayout = $(R.id.weex_title_layout);
        weexContentLayout = $(R.id.weex_content_layout);
        weexWaittingLayout = $(R.id.weex_waitting_layout);
        weexErrorLayout = $(R.id.weex_error_layout);
        weexWaittingLoading = $(R.id.weex_waitting_loading);
        weexErrorMsg = $(R.id.weex_error_msg);
        weexErrorGif = $(R.id.weex_error_gif);
        weexRefreshBtn = $(R.id.weex_refresh_btn);
        weexWeb = $(R.id.weex_content_web);
        weexRefreshBtn.setOnClickListener(this);
        try {
            weexWaittingLoading.setImageDrawable(new GifDrawable(getResources(), R.mipmap.bandou_runing_loading));
            weexErrorGif.setImageDrawable(new GifDrawable(getResources(), R.mipmap.bandou_cry_error));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // JavaScript must be on for the setAccno call made after each load; caching is off, so
        // every load fetches fresh content.
        weexWeb.getSettings().setJavaScriptEnabled(true);
        weexWeb.getSettings().setDomStorageEnabled(true);
        weexWeb.getSettings().setDefaultTextEncodingName("UTF-8");
        weexWeb.getSettings().setUseWideViewPort(true);
        weexWeb.getSettings().setLoadWithOverviewMode(true);
        weexWeb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        weexWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        weexWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                weexWaittingLayout.setVisibility(View.GONE);
                weexContentLayout.setVisibility(View.VISIBLE);
                String accno = KeyStore.getInstance(WebActivity.this).get("bandou_accno", null);
                if (accno == null) {
                    String user_info = KeyStore.getInstance(WebActivity.this).get("BandouModule_user_info", null);
                    if (user_info != null) {
                        try {
                            Gson gson = new Gson();
                            Map<String, Object> userMap = gson.fromJson(user_info, Map.class);

                            accno = (String) userMap.get("accno");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (accno != null) {
                    // Escape so the value stays inside the JS string literal
                    String escapedAccno = accno.replace("\\", "\\\\").replace("'", "\\'");
                    weexWeb.loadUrl("javascript:setAccno('" + escapedAccno + "')");
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                if (DeviceInfoUtil.isAvailableOfNetwork(WebActivity.this)) {
                    weexErrorMsg.setText("页面太惊艳，网络都塞车了！");
                } else {
                    weexErrorMsg.setText("页面太惊艳，网络都塞车了！");
                }
                weexContentLayout.setVisibility(View.GONE);
                weexWaittingLayout.setVisibility(View.GONE);
                weexErrorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                int viewFlag = WebViewNativeOper.webViewNativePageOperate(url, WebActivity.this);
                if (viewFlag != -1) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                if (titleStr == null || titleStr.length() == 0) {
                    titleHelper.setTitle(title);
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (xCustomView != null) {
                    weexContentLayout.removeView(xCustomView);
                }
                xCustomView = view;
                weexContentLayout.addView(xCustomView);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                weexTitleLayout.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                if (xCustomView != null) {
                    weexContentLayout.removeView(xCustomView);
                    xCustomView = null;
                }
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                weexTitleLayout.setVisibility(View.VISIBLE);
            }


        };
        VdsAgent.setWebChromeClient(weexWeb, webChromeClient);

        // Set here because the gesture listener reads it on every fling.
        flingWidth = getResources().getDisplayMetrics().widthPixels / 3;
        mGestureDetector
                = new GestureDetector(this, simpleOnGestureListener);
        // Consuming every long click suppresses the WebView's default long-press handling.
        weexWeb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    /**
     * Builds the title bar from the "data" JSON. Gson maps JSON numbers to Double, so titleType
     * arrives as text like "2.0" and is parsed as a double and truncated to 2. A missing titleType
     * makes parseDouble throw on null, which is caught and leaves type 0. Without a "page" extra
     * the left button is hidden.
     */
    protected void iniTitle() {
        String dataJson = getIntent().getStringExtra("data");
        Map<String, Object> dataMap = null;
        if (dataJson != null) {
            Gson gson = new Gson();

            dataMap = gson.fromJson(dataJson, Map.class);
        }
        String leftTitle = getMapValue(dataMap, "leftTitle", null);
        String leftTitleColor = getMapValue(dataMap, "leftColor", null);
        String leftImage = getMapValue(dataMap, "leftImage", null);

        String title = getMapValue(dataMap, "title", null);
        String titleType = getMapValue(dataMap, "titleType", null);

        String rightTitle = getMapValue(dataMap, "rightTitle", null);
        String rightTitleColor = getMapValue(dataMap, "rightColor", null);
        String rightImage = getMapValue(dataMap, "rightImage", null);

        int titleTypeValue = 0;
        try {
            titleTypeValue = (int) Double.parseDouble(titleType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        titleHelper = BaseTitle.createTitleInstance(titleHelper, this, titleTypeValue);
        titleHelper.setOnClickListener(this);
        if (getIntent().getStringExtra("page") == null) {
            titleHelper.hideLeft();
        }
        // Clearing first keeps exactly one title view in the layout.
        weexTitleLayout.removeAllViews();
        weexTitleLayout.addView(titleHelper.getViewTitle(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHelper.getTitleHeight()));

        // Stored so onReceivedTitle knows whether the page may set the title.
        titleStr = title;
        titleHelper.setTitle(title);
        titleHelper.setLeftTitle(leftTitle, leftTitleColor);
        titleHelper.setLeftImage(leftImage);
        titleHelper.setRightTitle(rightTitle, rightTitleColor);
        titleHelper.setRightImage(rightImage);

    }

    /**
     * When "data" holds a toSys value whose text is "true" (case-insensitive), the "page" URL is
     * opened with an ACTION_VIEW intent and this activity finishes. Otherwise the URL is loaded in
     * the WebView. Boolean.parseBoolean returns false for null, so missing data means loading in
     * place.
     */
    public void toSystemBrowserOptions() {
        String dataJson = getIntent().getStringExtra("data");
        Map<String, Object> dataMap = null;
        if (dataJson != null) {
            Gson gson = new Gson();

            dataMap = gson.fromJson(dataJson, Map.class);
        }
        String toSys = getMapValue(dataMap, "toSys", null);
        boolean isToSys = false;
        try {
            isToSys = Boolean.parseBoolean(toSys);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isToSys) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(getIntent().getStringExtra("page"));
            intent.setData(content_url);
            startActivity(intent);
            finish();
        } else {
            weexWeb.loadUrl(getIntent().getStringExtra("page"));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Status bar colours are applied again on every start, not only at creation.
        Integer bg_bar_color = getResources().getColor(R.color.bar_bg_dark_color);
        Integer fg_bar_color = getResources().getColor(R.color.bar_bg_light_color);
        StatusBarUtil.StatusBarDarkLightColorLogic(this, bg_bar_color, fg_bar_color);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.weex_refresh_btn:
                weexWeb.reload();
                weexErrorLayout.setVisibility(View.GONE);
                weexContentLayout.setVisibility(View.GONE);
                weexWaittingLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.layout_title_base_left:
            case R.id.layout_title_base_left_img:
                if (weexWeb.canGoBack()) {
                    weexWeb.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.layout_title_base_right:
            case R.id.layout_title_base_right_img:
                finish();
                break;
        }

    }

    /**
     * Returns def when the map is null, the key is absent, or the value's text is empty. Otherwise
     * it returns the value's toString, so JSON numbers come back in Gson's double form, for
     * example "2.0".
     */
    private String getMapValue(Map<String, Object> map, String key, String def) {
        if (map == null) {
            return def;
        }
        Object value = map.get(key);
        if (value == null || value.toString().length() <= 0) {
            return def;
        }
        return value.toString();
    }

    private Toast toast;

    /**
     * Cancels any toast still showing so that messages replace each other instead of queuing.
     */
    public void showToast(String message) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);

    }

    /**
     * Unchecked cast: the caller's target type decides T, so a view id of the wrong type fails
     * with ClassCastException at the assignment.
     */
    public <T extends View> T $(int res) {
        return (T) super.findViewById(res);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (weexWeb.canGoBack()) {
                weexWeb.goBack();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_BACK_PAGE) {
            if (resultCode == RESULT_OK) {
                String backData = data.getStringExtra("data");
                Gson gson = new Gson();
                Map<String, Object> backDataMap = gson.fromJson(backData, Map.class);
                if (TextUtils.equals(getIntent().getStringExtra("page"), getMapValue(backDataMap, "toBackFlag", null))) {
                    weexWeb.loadUrl(getIntent().getStringExtra("page"));
                } else {
                    data.putExtra("mainItemIndex", getIntent().getIntExtra("mainItemIndex", 0));
                    setResult(RESULT_OK, data);
                    finish();
                    overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        weexWeb.destroy();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
