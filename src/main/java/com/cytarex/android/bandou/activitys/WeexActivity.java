/*
 * Hosts one Weex page: it builds a data JSON from the intent's "data" extra, loads the script
 * named by the "page" extra (the main script when absent) from the app's domain, and toggles
 * between loading, error and content layouts as the render listener reports. onCreate must run
 * initView (which builds the title through iniTitle) before refreshPage, since refreshPage and the
 * render callbacks use the views initView looks up. Script calls arrive through public methods
 * such as regNavTitle, setNavTitle, pickImage, pay and uploadMultImage. Each stores the calling
 * instance and a callback id in shared fields, and later button clicks, activity results, upload
 * responses and payment broadcasts answer through the bridge callback. Lifecycle calls, keyboard
 * changes, the back key and a right swipe are passed on to the current instance.
 */
package com.cytarex.android.bandou.activitys;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.LayoutRes;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.activitys.title.BaseTitle;
import com.cytarex.android.bandou.activitys.title.SpecialSearchTitleHelper;
import com.cytarex.android.bandou.alipaypay.AlipayUtil;
import com.cytarex.android.bandou.application.BandouApplication;
import com.cytarex.android.bandou.http.HttpApi;
import com.cytarex.android.bandou.http.api.HttpConnectListener;
import com.cytarex.android.bandou.http.api.HttpResponse;
import com.cytarex.android.bandou.http.result.OrderPay;
import com.cytarex.android.bandou.util.DeviceInfoUtil;
import com.cytarex.android.bandou.util.ImageLocationUtil;
import com.cytarex.android.bandou.util.KeyStore;
import com.cytarex.android.bandou.util.PermissionUtil;
import com.cytarex.android.bandou.util.StatusBarUtil;
import com.cytarex.android.bandou.util.ThreadPool;
import com.cytarex.android.bandou.util.dialog.ConfirmDialog;
import com.cytarex.android.bandou.util.dialog.WaitingDialog;
import com.cytarex.android.bandou.video.VideoSelectUtil;
import com.cytarex.android.bandou.weex.module.BandouModule;
import com.cytarex.android.bandou.wxapi.WXApiUtil;
import com.cytarex.android.bandou.wxapi.WXPayUtil;
import com.cytarex.android.medialoader.SelectMediaUtil;
import com.cytarex.android.pcmmp3.VoiceRecordUtil;
import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXRenderStrategy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own render listener, click listener for the refresh button and title views, and
 * global layout listener for keyboard detection, so all three kinds of event land in the methods
 * below.
 */
public class WeexActivity extends AppCompatActivity implements IWXRenderListener, View.OnClickListener , ViewTreeObserver.OnGlobalLayoutListener{

    public static final String PAGE_PARAMETER = "page";
    public static final String WEEX_MAIN_PAGE_JS = "dist/main.js";
    public static final String WEEX_GUIDE_PAGE_JS = "dist/guide.js";
    /**
     * Request codes for startActivityForResult; REQUEST_BACK_PAGE is public so pages opened
     * elsewhere can return through it.
     */
    private static final int REQUEST_IMAGE_SINGLE_CROP_UPLOAD = 1;
    private static final int REQUEST_IMAGE_MULTI = 3;
    private static final int REQUEST_CROP_UPLOAD = 5;
    private static final int REQUEST_CROP_NO_UPLOAD = 6;
    public static final int REQUEST_BACK_PAGE = 110;
    private static final int REQUEST_BACK_WEB = 111;

    public FrameLayout weexContentLayout;
    public LinearLayout weexTitleLayout;
    private LinearLayout weexWaittingLayout;
    private LinearLayout weexErrorLayout;
    private GifImageView weexWaittingLoading;
    private TextView weexErrorMsg;
    private GifImageView weexErrorGif;
    private View weexRefreshBtn;

    public WXSDKInstance mWXSDKInstance;
    /**
     * Tab index of the main page, sent back to the script as "selected" whenever the page is
     * refreshed after returning from another screen.
     */
    public int mainItemIndex = 0;
    private ReceiverPayResult receiverPayResult;
    private int statusBarHeight = 0;
    /**
     * Threshold in pixels, set in initView to one third of the screen height; a hidden bottom
     * strip taller than this counts as an open soft keyboard.
     */
    private int keyboardHeight = 0;
    /**
     * Swipe distance in pixels, set in initView to one third of the screen width, used by the
     * fling test.
     */
    private int flingWidth = 0;
    private boolean isKeyboardShow = false;

    public BaseTitle titleHelper;

    public BroadcastReceiver broadcastReceiver;
    public WaitingDialog waitingDialog;
    /**
     * Set on any key down and cleared after a key up or exitPage, so a back key up only acts when
     * this activity also saw the matching key down.
     */
    private boolean keyDown = false ;
    /**
     * Time of the last swipe that triggered exitPage, written by the gesture listener and readable
     * by other classes.
     */
    public long flingFinishTime = 0 ;

    private GestureDetector mGestureDetector;

    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A "landscape" extra makes the window fullscreen and sensor landscape; refreshPage later
        // reports this to the script as isFullScreen by reading the requested orientation back.
        if (getIntent().getBooleanExtra("landscape", false)) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);  //设置为横屏
        }
        setContentView(R.layout.activity_weex);
        growingIOStatistics();
        initView();
        // Rendering starts with no override data, so the script gets only the intent data plus the
        // status bar and fullscreen keys.
        refreshPage(null);
        autoToNextPage();
    }

    /**
     * This variant is for a caller-supplied layout, which must contain the same view ids initView
     * looks up. It skips the landscape handling and autoToNextPage.
     */
    protected  void onCreate(Bundle savedInstanceState, @LayoutRes int layoutResID){
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        growingIOStatistics();
        initView();
        refreshPage(null);
    }

    /**growing统计*/
    protected  void growingIOStatistics(){
    }

    protected void initView(){
        // Measured first because the guide intent below sends it to the guide page.
        statusBarHeight = getStatusBarHeight();
        // The guide is shown at most once per stored flag: if the "isGuide" extra is set and the
        // stored flag is true, the guide activity opens, and the flag is then written false
        // whether or not it was shown.
        if(getIntent().getBooleanExtra("isGuide", false)){
            //是否显示引导页
            boolean is_guide = KeyStore.getInstance(this).get("weex_version_show_guide", false).booleanValue();
            if(is_guide){
                Intent intent = new Intent(this, GuideActivity.class);
                intent.putExtra(PAGE_PARAMETER, WEEX_GUIDE_PAGE_JS);
                // The guide gets its data as a hand-built JSON string holding the status bar and
                // title heights in pixels, both as strings.
                intent.putExtra("data", "{\"statusbarheight\":\""+ Integer.toString(statusBarHeight) +"\",\"titleheight\":\""+ getResources().getDimensionPixelOffset(R.dimen.title_height) +"\"}");
                startActivity(intent);
                overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
            }
            KeyStore.getInstance(this).put("weex_version_show_guide", false);
        }
        weexTitleLayout = $(R.id.weex_title_layout);
        weexContentLayout = $(R.id.weex_content_layout);
        weexWaittingLayout = $(R.id.weex_waitting_layout);
        weexErrorLayout = $(R.id.weex_error_layout);
        weexWaittingLoading = $(R.id.weex_waitting_loading);
        weexErrorMsg = $(R.id.weex_error_msg);
        weexErrorGif = $(R.id.weex_error_gif);
        weexRefreshBtn = $(R.id.weex_refresh_btn);

        weexRefreshBtn.setOnClickListener(this);
        try{
            weexWaittingLoading.setImageDrawable(new GifDrawable(getResources(), R.mipmap.bandou_runing_loading));
            weexErrorGif.setImageDrawable(new GifDrawable(getResources(), R.mipmap.bandou_cry_error));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Scales a height of 88 on a 750-wide design to the real screen width; for example a 1080
        // pixel wide screen gives 1080 / 750 * 88 = 126.72, stored as 126.
        weexTitleLayout.getChildAt(0).getLayoutParams().height = (int) (getResources().getDisplayMetrics().widthPixels / 750.0f * 88);

        keyboardHeight = getResources().getDisplayMetrics().heightPixels/3 ;
        flingWidth =  getResources().getDisplayMetrics().widthPixels/3;
        mGestureDetector = new GestureDetector(this, simpleOnGestureListener);
        iniTitle();
    }

    protected void iniTitle(){
        String data = getIntent().getStringExtra("data");
        Map<String, Object> map = null;
        // Gson reads a JSON object into a Map whose numbers are Doubles, so a titleType of 2 comes
        // back through getMapValue as the string "2.0".
        if (data != null){
            map = new Gson().fromJson(data, Map.class);
        }
        String leftTitle = getMapValue(map, "leftTitle", null);
        String leftColor = getMapValue(map, "leftColor", null);
        String leftImage = getMapValue(map, "leftImage", null);
        String title = getMapValue(map, "title", null);
        String titleType = getMapValue(map, "titleType", null);
        String rightTitle = getMapValue(map, "rightTitle", null);
        String rightColor = getMapValue(map, "rightColor", null);
        String rightImage = getMapValue(map, "rightImage", null);

        int titleTypeInt = 0;
        // Parsing as a double and then casting handles the "2.0" form; a missing titleType gives
        // null, which makes parseDouble throw, and the catch keeps type 0.
        try{
            titleTypeInt = (int) Double.parseDouble(titleType);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The current helper is passed in so createTitleInstance can reuse or replace it for the
        // requested type.
        titleHelper = BaseTitle.createTitleInstance(titleHelper, this, titleTypeInt);
        titleHelper.setOnClickListener(this);
        // Without a "page" extra this is the main page, which has no back button on the left.
        if(getIntent().getStringExtra(PAGE_PARAMETER) == null){
            titleHelper.hideLeft();
        }
        weexTitleLayout.removeAllViews();
        weexTitleLayout.addView(titleHelper.getViewTitle(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHelper.getTitleHeight()));
        titleHelper.setTitle(title);
        titleHelper.setLeftTitle(leftTitle, leftColor);
        titleHelper.setLeftImage(leftImage);
        titleHelper.setRightTitle(rightTitle, rightColor);
        titleHelper.setRightImage(rightImage);
    }

    /**
     * A fresh instance is made on every refresh; registering this activity as its render listener
     * is what routes onViewCreated, onRenderSuccess and onException here.
     */
    private void initWeex(){
        mWXSDKInstance = new WXSDKInstance(this);
        mWXSDKInstance.registerRenderListener(this);
        registerModule();
    }

    public void registerModule(){
        try{
            // Re-registering the module under the same name on each refresh lets pages call into
            // BandouModule; a WXException is only printed.
            WXSDKEngine.registerModule("BandouModule", BandouModule.class);
        }
        catch(WXException e){
            e.printStackTrace();
        }
    }

    public void refreshPage(String data){
        // The old rendered view is removed, and the old instance destroyed, before a new instance
        // attaches its own in onViewCreated.
        weexContentLayout.removeAllViews();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }
        initWeex();
        Map map ;
        String intentdata = getIntent().getStringExtra("data");
        // A missing, blank or literal "null" data extra starts from an empty map, because Gson
        // would return null for the last two and putAll below would then fail.
        if(intentdata == null || intentdata.trim().length() == 0 || TextUtils.equals(intentdata, "null")){
            map = new HashMap();
        }else{
            map = new Gson().fromJson(intentdata, Map.class);
        }
        // Override data from a caller is merged over the intent data, so for example a "selected"
        // key from onActivityResult replaces the one the page was opened with.
        if(data != null){
            map.putAll(new Gson().fromJson(data, Map.class));
        }
        map.put("AndroidStatusBarHeight", statusBarHeight);
        map.put("isFullScreen", getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        String json = new Gson().toJson(map);
        // The render height leaves out the status bar, and APPEND_ASYNC rendering means the view
        // arrives later through onViewCreated; until a render callback, only the loading layout is
        // visible.
        mWXSDKInstance.renderByUrl("Bandou_Weex", getPageParameter(), null, json == null ? getIntent().getStringExtra("data") : json ,getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels - getStatusBarHeight(), WXRenderStrategy.APPEND_ASYNC);
        weexErrorLayout.setVisibility(View.GONE);
        weexContentLayout.setVisibility(View.GONE);
        weexWaittingLayout.setVisibility(View.VISIBLE);
    }

    public String getPageParameter(){
        String pageUrl = getIntent().getStringExtra(PAGE_PARAMETER);
        // The current time is appended as a "temp" query value so each load asks for a different
        // URL; a null page extra falls back to the main script.
        return BandouApplication.DOMAIN_NAME_URL + "/" + (pageUrl == null ? WEEX_MAIN_PAGE_JS : pageUrl) + "?temp=" + System.currentTimeMillis();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's status_bar_height dimension by name; if it is not found the
        // identifier is 0 and the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected  void onStart(){
        super.onStart();
        // Defaults from resources, possibly replaced below by a "barLightColor" value from the
        // intent data.
        Integer systemBarDarkColor = getResources().getColor(R.color.bar_bg_dark_color);
        Integer systemBarLightColor = getResources().getColor(R.color.bar_bg_light_color);
        try{
            Map map ;
            String intentdata = getIntent().getStringExtra("data");
            if(intentdata == null || intentdata.trim().length()==0){
                map = null;
            }else{
                map = new Gson().fromJson(intentdata, Map.class);
            }
            if(map != null){
                // The cast throws if the value is not a string, and the catch then leaves the
                // default colour and skips the title background.
                String barLightColor = (String)map.get("barLightColor");
                if(barLightColor != null){
                    // The "#" is stripped and the rest read as hex, then the top byte is forced on
                    // for full opacity; "#FF8800" gives 0xFF8800 | 0xFF000000 = 0xFFFF8800. An
                    // eight digit value such as "80FF8800" is above the int range, so parseInt
                    // throws and the defaults stay.
                    systemBarLightColor = Integer.parseInt(barLightColor.replace("#", ""), 16);
                    systemBarLightColor = systemBarLightColor | 0xff000000;
                }
            }
            $(R.id.weex_title_bg).setBackgroundColor(systemBarLightColor);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs outside the try, so the status bar always gets a colour pair, even if parsing
        // failed.
        StatusBarUtil.StatusBarDarkLightColorLogic(this, systemBarDarkColor, systemBarLightColor);
    }

    /**
     * Generic lookup so callers assign views without a cast; a wrong target type fails with
     * ClassCastException at the assignment.
     */
    public <T extends View> T $(int id) {
        return (T) super.findViewById(id);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()){
            case R.id.weex_refresh_btn:
                refreshPage(null);
                break;
            case R.id.layout_title_base_left:
            case R.id.layout_title_base_left_img:
                // The left button goes to the script only if regNavTitle registered a type
                // containing "left" along with a callback id; otherwise it closes the page. The
                // final true keeps the callback alive so later clicks reuse the same id.
                if(bandouModuleWXSDKInstance != null && titleEventType != null && titleEventType.indexOf("left") != -1 && weexCallbackId != null){
                    WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexCallbackId, new Gson().fromJson("{\"type\":\"left\"}", Map.class), true);
                }else{
                    finish();
                    overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                }
                break;
            case R.id.layout_title_base_right:
            case R.id.layout_title_base_right_img:
                // A right click with no registration does nothing. In the special search title the
                // callback also carries the search text, which goes through Gson.toJson so quotes
                // in it stay valid JSON.
                if(bandouModuleWXSDKInstance != null && titleEventType != null && titleEventType.indexOf("right") != -1 && weexCallbackId != null){
                    if(titleHelper.getTitleType() == BaseTitle.TITLE_TYPE_SP_SEARCH){
                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexCallbackId, new Gson().fromJson("{\"type\":\"right\", \"value\":" + new Gson().toJson(((TextView)titleHelper.getTitle()).getText().toString()) + "}", Map.class), true);
                    }else{
                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexCallbackId, new Gson().fromJson("{\"type\":\"right\"}", Map.class), true);
                    }
                }
                break;
            case R.id.layout_title_base_title:
                // The middle title only ever goes to the script, and only when the registered type
                // contains "middle"; because indexOf is used, a type like "left,middle" enables
                // both buttons.
                if(bandouModuleWXSDKInstance != null && titleEventType != null && titleEventType.indexOf("middle") != -1 && weexCallbackId != null){
                    WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexCallbackId, new Gson().fromJson("{\"type\":\"middle\"}", Map.class), true);
                }
                break;
        }
    }


    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        // The rendered view fills the content frame; refreshPage emptied the frame before this
        // instance was made.
        weexContentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sets the same width and height that refreshPage passed to renderByUrl.
        mWXSDKInstance.setSize(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels - getStatusBarHeight());
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        weexWaittingLayout.setVisibility(View.GONE);
        // The native title is hidden once the page renders and shown again only by onException,
        // where the user needs it to go back.
        weexTitleLayout.setVisibility(View.GONE);
        weexContentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        // Both network states currently show the same message.
        if(DeviceInfoUtil.isAvailableOfNetwork(this)){
            weexErrorMsg.setText("页面太惊艳，网络都塞车了！");
        }else{
            weexErrorMsg.setText("页面太惊艳，网络都塞车了！");
        }
        weexContentLayout.setVisibility(View.GONE);
        weexWaittingLayout.setVisibility(View.GONE);
        weexTitleLayout.setVisibility(View.VISIBLE);
        weexErrorLayout.setVisibility(View.VISIBLE);
        // Closes a waiting dialog another caller may have opened, so it does not stay over the
        // error layout.
        if(waitingDialog != null){
            waitingDialog.dismiss();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (null != mWXSDKInstance) {
            mWXSDKInstance.onActivityResume();
        }
        // Added here and removed in onPause, so keyboard events are only sent while the activity
        // is in the foreground.
        $(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityPause();
        }
        // removeOnGlobalLayoutListener exists only from API 16; older devices use the deprecated
        // name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            $(android.R.id.content).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            $(android.R.id.content).getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWXSDKInstance != null) {
            mWXSDKInstance.onActivityDestroy();
        }
        // The receiver field is public and set elsewhere; only a non-null one is unregistered.
        if(broadcastReceiver != null){
            unregisterReceiver(broadcastReceiver);
        }
        if(receiverPayResult != null){
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            try{
                unregisterReceiver(receiverPayResult);
                receiverPayResult = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }


    //tile btn 的点击事件注册
    private String titleEventType;
    private String weexCallbackId;
    /**
     * The instance of the most recent script call; every pending callback id is answered through
     * it, so a call from another instance redirects all later answers.
     */
    public WXSDKInstance bandouModuleWXSDKInstance;
    /**
     * A null instance leaves the earlier registration as it was; the callback id is replaced only
     * when the map has a non-empty "type".
     */
    public void regNavTitle(WXSDKInstance bandouModuleWXSDKInstance, Map<String, Object> map, String callbackId) {
        if(bandouModuleWXSDKInstance != null) {
            this.bandouModuleWXSDKInstance = bandouModuleWXSDKInstance;
            titleEventType = getMapValue(map, "type", null);
            if(titleEventType != null){
                weexCallbackId = callbackId;
            }
        }
    }

    /**
     * Rebuilds the title the same way iniTitle does, but from a map sent by the script, and then
     * sets up the search dropdown for the special search type.
     */
    public void setNavTitle(Map<String, Object> map) {
        String leftTitle = getMapValue(map, "leftTitle", null);
        String leftColor = getMapValue(map, "leftColor", null);
        String leftImage = getMapValue(map, "leftImage", null);
        String title = getMapValue(map, "title", null);
        String titleType = getMapValue(map, "titleType", null);
        String rightTitle = getMapValue(map, "rightTitle", null);
        String rightColor = getMapValue(map, "rightColor", null);
        String rightImage = getMapValue(map, "rightImage", null);

        int titleTypeInt = 0;
        try{
            titleTypeInt = (int) Double.parseDouble(titleType);
        }catch (Exception e){
            e.printStackTrace();
        }
        titleHelper = BaseTitle.createTitleInstance(titleHelper, this, titleTypeInt);
        titleHelper.setOnClickListener(this);
        if(getIntent().getStringExtra(PAGE_PARAMETER) == null){
            titleHelper.hideLeft();
        }
        weexTitleLayout.removeAllViews();
        weexTitleLayout.addView(titleHelper.getViewTitle(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHelper.getTitleHeight()));
        titleHelper.setTitle(title);
        titleHelper.setLeftTitle(leftTitle, leftColor);
        titleHelper.setLeftImage(leftImage);
        titleHelper.setRightTitle(rightTitle, rightColor);
        titleHelper.setRightImage(rightImage);

        if(titleTypeInt == BaseTitle.TITLE_TYPE_SP_SEARCH && titleHelper instanceof SpecialSearchTitleHelper){
            SpecialSearchTitleHelper searchTitleHelper = (SpecialSearchTitleHelper) titleHelper;
            String searchType = getMapValue(map, "searchType", null);
            // The script's searchType counts from 1 and the dropdown from 0; "2.0" parses to 2 and
            // selects index 1, while a missing value keeps 1 and selects index 0.
            int searchTypeInt = 1;
            try{
                searchTypeInt = (int) Double.parseDouble(searchType);
            }catch (Exception e){
                e.printStackTrace();
            }

            searchTitleHelper.setDropDownSelectType(searchTypeInt - 1);
            Object object = map.get("typeList");
            // Only a fastjson JSONArray fills the dropdown; any other type leaves its list as it
            // was.
            if(object instanceof JSONArray){
                searchTitleHelper.setDropDownArrayData((JSONArray) object);
            }
            searchTitleHelper.setDropDownSelectCallBack(new SpecialSearchTitleHelper.DropDownSelectCallBack() {
                @Override
                public void callback(int dropdownSelectType) {
                    // The chosen type is written into the same map, which is then sent as override
                    // data, so the page reloads with every title key plus the new "searchType".
                    map.put("searchType", dropdownSelectType);
                    WeexActivity.this.refreshPage(new Gson().toJson(map));
                }
            });
        }
    }

    public void pickImage(WXSDKInstance bandouModuleWXSDKInstance, Map<String, Object> map, String callbackId){
        if(bandouModuleWXSDKInstance != null) {
            this.bandouModuleWXSDKInstance = bandouModuleWXSDKInstance;
            weexPickImageCallbackId = callbackId;
            // Without storage read permission the script is answered at once with result -2
            // through upLoadImage(null).
            if(PermissionUtil.isGranted(this, Manifest.permission.READ_EXTERNAL_STORAGE) == false){
                showToast("权限不足，无法读取相册，请赋予存储访问权限！");
                upLoadImage(null);
                return;
            }
            int maxCount = 1;
            boolean multi = false;
            boolean crop = false;
            boolean upload = false;
            // Each option is parsed on its own; a bad maxCount keeps 1. Only "editable" (crop) and
            // "uploadimg" change the flow in toSelectImage; "multi" is passed but not read there.
            try{maxCount = Integer.parseInt(getMapValue(map, "maxCount", "1"));}catch (Exception e){}
            try{multi = Boolean.parseBoolean(getMapValue(map, "multi", "false"));}catch (Exception e){}
            try{crop = Boolean.parseBoolean(getMapValue(map, "editable", "false"));}catch (Exception e){}
            try{upload = Boolean.parseBoolean(getMapValue(map, "uploadimg", "false"));}catch (Exception e){}
            toSelectImage(maxCount, multi, crop, upload);
        }
    }

    public void pay(final WXSDKInstance bandouModuleWXSDKInstance, Map<String, Object> map, String callbackId){
        if(bandouModuleWXSDKInstance != null) {
            this.bandouModuleWXSDKInstance = bandouModuleWXSDKInstance;
            weexPayCallbackId = callbackId;
            // A null map is answered as an unknown payment type with success false, before any
            // receiver is registered.
            if(map == null){
                showToast("未知支付方式");
                WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), callbackId, new Gson().fromJson("{\"type\":\"unknown\",\"success\":false}", Map.class));
                return;
            }
            Object type = map.get("type");
            // The receiver is registered on the first pay call and dropped in onDestroy, so it still
            // hears WeChat's answer, which arrives while WeChat covers the page.
            if(receiverPayResult == null){
                receiverPayResult = new ReceiverPayResult();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("WX_PAY_BROADCAST_ACTION");
                registerReceiver(receiverPayResult, intentFilter);
            }
            // A type containing "wexin" needs the package com.tencent.mm installed; otherwise a
            // dialog explains this and its button sends success false. The later result comes
            // through ReceiverPayResult.
            if(type != null && type.toString().indexOf("wexin") != -1){
                if(DeviceInfoUtil.checkInstall(this, "com.tencent.mm") == false){
                    (new ConfirmDialog(this, "请安装最新版本的微信客户端，否则无法使用微信支付。" , false, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Reads weexPayCallbackId when the button is pressed, so a newer pay
                            // call made before then gets this answer instead.
                            WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPayCallbackId, new Gson().fromJson("{\"type\":\"wexin\",\"success\":false}", Map.class));
                        }
                    })).show();
                    return;
                }
                Object param = map.get("param");
                if (param != null) {
                    // The param object is turned back into JSON and read as OrderPay to get typed
                    // order fields. A null param falls through to the next check and ends as an
                    // unknown type.
                    OrderPay orderPay = new Gson().fromJson(new Gson().toJson(param), OrderPay.class);
                    WXPayUtil.wxPayrequest(this, WXApiUtil.IWXAPI_APP_ID, orderPay.partnerid, orderPay.prepayid, orderPay._package, orderPay.noncestr, orderPay.timestamp, orderPay.sign);
                    return;
                }
            }
            if(type != null && type.toString().indexOf("ali") != -1){
                if(DeviceInfoUtil.checkInstall(this, "com.eg.android.AlipayGphone") == false){
                    (new ConfirmDialog(this, "请安装最新版本的支付宝客户端，否则无法使用支付宝支付。" , false, new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPayCallbackId, new Gson().fromJson("{\"type\":\"ali\",\"success\":false}", Map.class));
                        }
                    })).show();
                    return;
                }
                Object param = map.get("param");
                if (param != null) {
                    // The param string is handed on unchanged. Codes 9000, 8000 and 0 pick the
                    // toast, and the script's success flag is true only for 9000.
                    AlipayUtil.alipayPay(this, param.toString(), new AlipayUtil.AlipayUtilCallBack() {
                        @Override
                        public void payResultStatus(int payresultstatus) {
                            if(payresultstatus == 9000){
                                showToast("支付成功");
                            }
                            if(payresultstatus == 0){
                                showToast("支付失败");
                            }
                            if(payresultstatus == 8000){
                                showToast("支付待确认");
                            }
                            if(weexPayCallbackId != null){
                                WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPayCallbackId, new Gson().fromJson("{\"type\":\"ali\",\"success\":"+ (payresultstatus == 9000) + "}", Map.class));
                                // Cleared after one answer so a later event cannot reach a
                                // callback that was already used.
                                weexPayCallbackId = null;
                            }
                        }
                    });
                    return;
                }
            }
            // Reached when the type matches neither branch or the matched branch has no param.
            showToast("未知支付方式");
            WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), callbackId, new Gson().fromJson("{\"type\":\"unknown\",\"success\":false}", Map.class));
        }
    }

    /**
     * Callback id shared by image picking, cropping and both upload paths; each new call replaces
     * it.
     */
    private String weexPickImageCallbackId;
    public void uploadMultImage(WXSDKInstance bandouModuleWXSDKInstance, Map<String, Object> map, String callbackId){
        if(bandouModuleWXSDKInstance != null) {
            this.bandouModuleWXSDKInstance = bandouModuleWXSDKInstance;
            weexPickImageCallbackId = callbackId;
            String path = getMapValue(map, "path", null);
            // "path" must be a JSON array string of file paths; a missing key gives a null list,
            // which upLoadMultImage answers with result false.
            upLoadMultImage((new Gson()).fromJson(path, List.class));
        }
    }

    private Toast toast ;
    public void showToast(String msg){
        // The previous toast is cancelled so only the newest message shows.
        if(toast != null)
            toast.cancel();
        toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        VdsAgent.showToast(toast);
    }

    /**
     * Returns the value as a string, or defValue when the map or value is null or the string is
     * empty; Gson numbers come back in forms like "2.0".
     */
    public String getMapValue(Map<String, Object> map, String key, String defValue){
        if (map != null) {
            Object obj = map.get(key);
            if (obj != null && obj.toString().length() > 0)
                return obj.toString();
        }
        return defValue;
    }

    public void toSelectImage(final int count, final boolean multi, final boolean iscrop, final boolean isupload){
        SelectMediaUtil.toStartSelect(this, 0, count, true, new SelectMediaUtil.SelectMediaUtilCallBack() {
            @Override
            public void callBack(ArrayList<String> filePaths) {
                // An empty or null selection is answered as result -2.
                if(filePaths != null && filePaths.size() > 0){
                    if(filePaths.size() == 1 && iscrop){
                        // Kept in a field because onActivityResult rebuilds the crop output path
                        // from it.
                        selectImagePath = filePaths.get(0);
                        openCrop(selectImagePath, isupload);
                    }else{
                        List<String> imagePathTemps = new ArrayList<>();
                        for (int i=0; i< filePaths.size(); i++) {
                            imagePathTemps.add("file://" + filePaths.get(i));
                        }
                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{path:"+ new Gson().toJson(imagePathTemps) +"}", Map.class));
                    }
                }else{
                    upLoadImage(null);
                }
            }
        });
    }

    private String selectImagePath ;
    /**
     打开图片裁剪
     */
    private void openCrop(String imgPath, boolean isupload) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        Uri uri;
        //Android 7.0 及以上通过 FileProvider 提供图片
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(WeexActivity.this, "com.cytarex.android.bandou.fileprovider", new File(imgPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(imgPath));
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("return-data", false);
        // The crop writes into the external cache under a name made from the source path;
        // onActivityResult reads the same path back, so both must use the same name function.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir() + "/" + ImageLocationUtil.getLocationImageFileName(imgPath))));
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The request code records whether the cropped image must be uploaded.
        startActivityForResult(intent, isupload ? REQUEST_CROP_UPLOAD : REQUEST_CROP_NO_UPLOAD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is also handed to these three helpers before the switch below.
        VideoSelectUtil.onActivityResult(this, requestCode, resultCode, data);
        VoiceRecordUtil.onActivityResult(this, requestCode, resultCode, data);
        SelectMediaUtil.onActivityResult(this, requestCode, resultCode, data);

        switch(requestCode){
            // After coming back from a web screen the page reloads with the current tab index as
            // "selected".
            case REQUEST_BACK_WEB:{
                Map map = new HashMap();
                map.put("selected", mainItemIndex);
                refreshPage(new Gson().toJson(map));
                break;
            }
            case REQUEST_BACK_PAGE:{
                // A page that closes with RESULT_OK can name a target page in "toBackFlag". The
                // main page (null or main script) or a page whose own page value equals that flag
                // refreshes with the returned "param" merged over its own data; any other page
                // passes the result up and finishes. For example, with main → X → Y and a flag
                // naming X, Y passes it on, and X refreshes.
                if(resultCode == RESULT_OK){
                    String newData = data.getStringExtra("data");
                    Map newMap = new Gson().fromJson(newData, Map.class);
                    String page = getIntent().getStringExtra(PAGE_PARAMETER);
                    if(page == null || WEEX_MAIN_PAGE_JS.equals(page) || page.equals(getMapValue(newMap, "toBackFlag", null))){
                        String oldData = getIntent().getStringExtra("data");
                        Map oldMap;
                        if(oldData != null){
                            oldMap = new Gson().fromJson(oldData, Map.class);
                        }else{
                            oldMap = new HashMap();
                        }
                        if(newMap.get("param") != null && newMap.get("param") instanceof Map){
                            oldMap.putAll((Map)newMap.get("param"));
                        }
                        if(page == null){
                            oldMap.put("selected", mainItemIndex);
                        }
                        refreshPage(new Gson().toJson(oldMap));
                    }else{
                        // The forwarded result also carries this page's mainItemIndex extra, read
                        // with 0 as the default.
                        data.putExtra("mainItemIndex", getIntent().getIntExtra("mainItemIndex", 0));
                        setResult(RESULT_OK, data);
                        finish();
                        overridePendingTransition(R.anim.anim_alpha_in, R.anim.anim_alpha_out);
                    }
                }
                break;
            }
            case REQUEST_CROP_UPLOAD:
            case REQUEST_CROP_NO_UPLOAD:{
                if(resultCode == RESULT_OK){
                    // Same output path that openCrop gave the crop screen.
                    File file = new File(getExternalCacheDir() + "/" + ImageLocationUtil.getLocationImageFileName(selectImagePath));
                    if(requestCode == REQUEST_CROP_NO_UPLOAD){
                        List<String> imagePathTemps = new ArrayList<>();
                        imagePathTemps.add("file://" + file.getAbsolutePath());
                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{path:"+ new Gson().toJson(imagePathTemps) +"}", Map.class));
                    }else{
                        File compressedFile = new File(getExternalCacheDir() + "/compressImage_" + ImageLocationUtil.getLocationImageFileName(selectImagePath));
                        // The cropped file is compressed into a separate "compressImage_" file; if
                        // compression reports failure the uncompressed crop is uploaded instead.
                        if(ImageLocationUtil.compressImage(file, compressedFile, 100)){
                            upLoadImage(Uri.fromFile(compressedFile));
                        }else{
                            upLoadImage(Uri.fromFile(file));
                        }
                    }
                }
                break;
            }
        }
        // A cancel on the upload-bound request codes tells the script -2; a cancelled crop with
        // REQUEST_CROP_NO_UPLOAD sends nothing.
        if(resultCode == RESULT_CANCELED && (requestCode == REQUEST_IMAGE_SINGLE_CROP_UPLOAD || requestCode == REQUEST_IMAGE_MULTI || requestCode == REQUEST_CROP_UPLOAD)){
            upLoadImage(null);
        }
    }



    /**
     * Result codes sent to the pick callback: -2 for no file, -1 for a failed or empty upload, 0
     * with file_id and file_url from the response.
     */
    public void upLoadImage(Uri uri){
        if(bandouModuleWXSDKInstance != null) {
            if (uri == null || uri.getPath() == null) {
                WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":-2}", Map.class));
                return;
            }
            HttpApi.uploadFile(new File(uri.getPath()), new HttpConnectListener<Object>() {

                @Override
                public void onRequestSucceed(HttpResponse<Object> data) {
                    super.onRequestSucceed(data);
                    if (data != null) {
                        Map map = new Gson().fromJson(data.getResponseJson(), Map.class);
                        // Reads file_id and file_url from the response JSON and places them inside
                        // quotes in a new JSON string.
                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":0,\"file_id\":\""+ map.get("file_id").toString() +"\",\"file_url\":\""+ map.get("file_url").toString() +"\"}", Map.class));
                    }else{
                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":-1}", Map.class));
                    }
                }

                @Override
                public void onRequestFailure(HttpResponse<Object> data) {
                    super.onRequestFailure(data);
                    WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":-1}", Map.class));
                }
            });
        }
    }

    public void upLoadMultImage(final List<String> paths){
        if(bandouModuleWXSDKInstance != null) {
            // A null or empty list is answered as result false.
            if (paths == null || paths.size() == 0) {
                WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":false}", Map.class));
                return;
            }
            final List<File> files = new ArrayList<>();
            // Checking and compressing files runs on a pool thread; the upload request is then
            // started back on the UI thread.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    for (String path : paths) {
                        if(path.indexOf("file://") != -1){
                            path = path.replace("file://","");
                        }
                        File file = new File(path);
                        // Files that do not exist, or that resolve inside this app's data
                        // directory, are left out of the upload.
                        if (file.exists() && !isInAppDataDir(file)) {
                            File compressfile = new File(getExternalCacheDir() + "/compressfile_" + ImageLocationUtil.getLocationImageFileName(path));
                            if (ImageLocationUtil.compressImage(file, compressfile, 100)) {
                                files.add(compressfile);
                            }else{
                                files.add(file);
                            }
                        }
                    }
                    WeexActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HttpApi.uploadFile(files, new HttpConnectListener<Object>() {
                                @Override
                                public void onRequestSucceed(HttpResponse<Object> data) {
                                    super.onRequestSucceed(data);
                                    if (data != null) {
                                        // On success the response JSON is placed as-is under
                                        // "image" next to result true.
                                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":true,\"image\":" + data.getResponseJson() + "}", Map.class));
                                    }else{
                                        WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":false}", Map.class));
                                    }
                                }

                                @Override
                                public void onRequestFailure(HttpResponse<Object> data) {
                                    super.onRequestFailure(data);
                                    WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPickImageCallbackId, new Gson().fromJson("{\"result\":false}", Map.class));
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private boolean isInAppDataDir(File file){
        try{
            // Canonical paths resolve ".." and symbolic links before the compare, so
            // "dataDir/../dataDir/f" counts as inside.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator check stops a sibling such as "dataDir2/f" from matching on prefix
            // alone.
            return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
        }catch (IOException e){
            // If a path cannot be resolved the file is treated as inside, so it is skipped.
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed only when exitPage handles it; otherwise the default back
        // handling runs.
        if (keyDown && keyCode == KeyEvent.KEYCODE_BACK && exitPage()) {
            return true;
        }
        keyDown = false;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyDown = true;
        return super.onKeyDown(keyCode, event);
    }

    public boolean exitPage() {
        keyDown = false;
        // On the main page back asks whether to leave the app. On other pages it sends a "toBack"
        // event to the script, which decides what happens.
        if(getIntent().getStringExtra(PAGE_PARAMETER) == null){
            exitApp();
            return true;
        }else{
            mWXSDKInstance.fireGlobalEventCallback("toBack", new HashMap());
            // While the loading or error layout shows, false lets the default back handling close
            // the page, because the script may not be running.
            if(weexContentLayout.getVisibility() == View.VISIBLE){
                return true;
            }else{
                return false;
            }
        }
    }

    public void exitApp(){
        new ConfirmDialog(this, getString(R.string.exit_app), true, new DialogInterface.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(DialogInterface dialog, int which) {
                VdsAgent.onClick(this, dialog, which);
                // Only a dialog answer with which equal to 1 closes the activity.
                if (which == 1) {
                    finish();
                }
            }
        }).show();
    }


    /**
     * Inner class so it can reach the shared pay callback fields; registered by pay and
     * unregistered in onDestroy.
     */
    public class ReceiverPayResult extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("WX_PAY_BROADCAST_ACTION".equals(intent.getAction())) {
                // KEY_TYPE 0 counts as success, -2 as cancelled, and -1 or a missing extra as
                // failed; only 0 gives success true to the script.
                int key_type = intent.getIntExtra("KEY_TYPE", -1);
                if (key_type == 0) {
                    showToast("支付成功");
                }
                if (key_type == -1) {
                    showToast("支付失败");
                }
                if (key_type == -2) {
                    showToast("支付已取消");
                }
                if(weexPayCallbackId != null && bandouModuleWXSDKInstance != null){
                    WXSDKManager.getInstance().getWXBridgeManager().callback(bandouModuleWXSDKInstance.getInstanceId(), weexPayCallbackId, new Gson().fromJson("{\"type\":\"wexin\",\"success\":"+ (key_type == 0) + "}", Map.class));
                    weexPayCallbackId = null;
                }
            }
        }
    }

    private String weexPayCallbackId;

    private boolean isKeyboardShow(){
        final View rootView = $(android.R.id.content).getRootView();
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // Height of the root view below the visible frame; with a 1920 pixel screen keyboardHeight
        // is 640, so more than 640 hidden pixels means the keyboard is open.
        int heightDiff = rootView.getBottom() - r.bottom;
        return heightDiff > keyboardHeight ;
    }

    @Override
    public void onGlobalLayout() {
        boolean temp = isKeyboardShow();
        // Only a change of state sends an event, so repeated layout passes with the keyboard open
        // send "open" once.
        if(temp != isKeyboardShow){
            isKeyboardShow = temp;
            Map<String, Object> map = new HashMap<>();
            if(isKeyboardShow){
                map.put("status", "open");
                mWXSDKInstance.fireGlobalEventCallback("keyboardEvent", map);
            }else{
                map.put("status", "close");
                mWXSDKInstance.fireGlobalEventCallback("keyboardEvent", map);
            }
        }
    }


    /**
     * Detects a fast right swipe on a page that is not the main page and treats it like the back
     * key.
     */
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){
        private long downTime = 0;
        @Override
        public boolean onDown(MotionEvent e) {
            downTime = System.currentTimeMillis() ;
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float startX = e1.getRawX();
            float endX = e2.getRawX();
            // Only flings finishing within 200 ms of the down event count.
            if((System.currentTimeMillis() - downTime)<200){
                float updown = e2.getRawY() - e1.getRawY() ;
                // With a 1080 pixel wide screen, flingWidth is 360: X must grow by at least 360,
                // and Y may move down at most 120 (360 / 3) and up less than 360.
                if(updown <= flingWidth/3 && updown > flingWidth * -1 && endX - startX >= flingWidth && getIntent().getStringExtra(PAGE_PARAMETER) != null){
                    flingFinishTime = System.currentTimeMillis() ;
                    exitPage();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch reaches the detector before normal dispatch, so the swipe is seen even when
        // the rendered page consumes the touch.
        mGestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }


    /**
     * Opens the page named by the "nextPage" extra 300 ms after creation, passing "nextPageParam"
     * as a map; unreadable JSON is printed and an empty map is sent.
     */
    private void autoToNextPage(){
        final String nextPage = getIntent().getStringExtra("nextPage");
        String nextPageParam = getIntent().getStringExtra("nextPageParam");
        if(nextPage != null && nextPage.length() > 0){
            Map<String, Object>  map = new HashMap<>();
            if(nextPageParam != null && nextPageParam.length() > 0){
                try{
                    map = new Gson().fromJson(nextPageParam, Map.class);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            final Map<String, Object> mapFinal = map;
            ThreadPool.executeDelay(300, new ThreadPool.ThreadPoolMethodCallBack() {
                @Override
                public void callBack(String methodName, Object object) {
                    BandouModule.openPage(WeexActivity.this, nextPage, mapFinal);
                }
            });

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Routes by request code range: codes at or above SelectMediaUtil's threshold go to it,
        // then those at or above VideoSelectUtil's, and all others go to VoiceRecordUtil.
        if(requestCode >= SelectMediaUtil.PERMISSION_REQ_CODE_DIFFERENCE){
            SelectMediaUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }else if(requestCode >= VideoSelectUtil.PERMISSION_REQ_CODE_DIFFERENCE){
            VideoSelectUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }else{
            VoiceRecordUtil.toRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
