/*
 * Shows a list of images in a full-size ViewPager inside a RelativeLayout that a Weex gesture
 * listener can watch. init builds the pager and its PreviewImageAdapter, and routes the pager's
 * touches back into this layout's onTouchEvent. That method first hands every event to the
 * registered WXGesture. It then passes downs, moves and only short, small taps on to
 * RelativeLayout's own handling. setImages and the read-image callback setter write into the
 * adapter that init created.
 */
package com.cytarex.android.bandou.weex.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cytarex.android.bandou.activitys.PreviewImageAdapter;
import com.cytarex.android.bandou.widget.CustomViewPager;
import com.taobao.weex.ui.view.gesture.WXGesture;
import com.taobao.weex.ui.view.gesture.WXGestureObservable;

import java.util.List;

/**
 * 控件名:图片显示
 */

public class BDWXImageViewPager extends RelativeLayout implements WXGestureObservable{

    private CustomViewPager viewPager;
    private PreviewImageAdapter adapter;
    private WXGesture wxGesture;
    /**
     * The press time and position are stored on ACTION_DOWN and read again on ACTION_UP to tell a
     * tap from a swipe.
     */
    long downTime = 0;
    float downx = 0;
    float downy = 0;

    public BDWXImageViewPager(Context context) {
        super(context);
        init();
    }

    public BDWXImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BDWXImageViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BDWXImageViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void registerGestureListener(@Nullable WXGesture wxGesture) {
        // Passing null stops forwarding touches to Weex.
        this.wxGesture = wxGesture;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (wxGesture != null) {
            wxGesture.onTouch(this, event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
            downx = event.getX();
            downy = event.getY();
        }
        // An up counts as a tap only within 300 ms of the down and 150 px of it; a slower or
        // longer up never reaches the superclass.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            // 只把短时间、短距离的点击交给父类处理
            if (System.currentTimeMillis() - downTime < 300) {
                float _x = Math.abs(event.getX() - downx);
                float _y = Math.abs(event.getY() - downy);
                // Example: a release 90 px right and 120 px down gives sqrt(8100 + 14400) = 150,
                // which is not below 150, so it is dropped; 90 and 100 gives about 134.5, which
                // passes.
                if (Math.sqrt(_x * _x + _y * _y) < 150) {
                    super.onTouchEvent(event);
                }
            }
        }else {
            super.onTouchEvent(event);
        }
        // Returning false from the pager's touch listener lets the ViewPager still handle the
        // event itself, so swiping keeps working.
        return false;
    }


    private void init(){

        viewPager = new CustomViewPager(getContext());
        viewPager.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewPager);

        //设置图片间间隙
        int pageMargin = (int)(20 * getResources().getDisplayMetrics().density);
        // 20 dp becomes pixels here, e.g. density 3 gives a 60 px gap between pages.
        viewPager.setPageMargin(pageMargin);
        //设置viewpager背景颜色
        viewPager.setBackgroundColor(Color.TRANSPARENT);
        //设置适配器
        viewPager.setAdapter(adapter = new PreviewImageAdapter(getContext()));
        //设置适配器图片背景
        adapter.setBackgroundResource(Color.TRANSPARENT);
        //设置初始化item
        viewPager.setCurrentItem(0);

        // Without this listener, touches on the pager would never reach wxGesture or the tap
        // filter above.
        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return BDWXImageViewPager.this.onTouchEvent(event);
            }
        });


    }



    public void setImages(List<String> imgs){

        adapter.setData(imgs);

    }

    /**
     * 设置图片加载方式
     * @param readImageCallBack
     */
    public void setPreviewImageAdapterReadImageCallBack(PreviewImageAdapter.PreviewImageAdapterReadImageCallBack readImageCallBack){

        adapter.setPreviewImageAdapterReadImageCallBack(readImageCallBack);

    }


}
