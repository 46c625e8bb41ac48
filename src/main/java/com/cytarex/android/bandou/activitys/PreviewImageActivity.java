package com.cytarex.android.bandou.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.util.StatusBarUtil;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class PreviewImageActivity extends Activity implements View.OnClickListener {

    public static final String IMAGES = "images";
    public static final String INDEX = "index";
    private int currentIndex = 0;
    private PreviewImageAdapter adapter;

    private ViewPager viewPager;
    private TextView textPosition;

    private List<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_browse);
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        initViews();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            images = intent.getStringArrayListExtra(IMAGES);
            currentIndex = intent.getIntExtra(INDEX, 0);
        }
        // The intent may lack the extra. An empty list keeps the size() calls below from failing
        // on null.
        if (images == null) {
            images = new ArrayList<String>();
        }
        viewPager = findViewById(R.id.activity_images_viewpager);
        textPosition = findViewById(R.id.activity_images_position);
        float density = getResources().getDisplayMetrics().density;
        viewPager.setPageMargin((int) (density * 20));
        viewPager.setBackgroundColor(Color.TRANSPARENT);
        adapter = new PreviewImageAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Taps outside the displayed image reach onClick here and close the preview.
        adapter.setClickOut(this);
        adapter.setData(images);
        adapter.setIsPhotoViewAttacher(true);
        adapter.setBackgroundResource(0);
        textPosition.setText((currentIndex + 1) + "/" + images.size());
        // The guard avoids modulo by zero. Subtracting the remainder of Integer.MAX_VALUE / 2
        // makes the base a multiple of the list size, so page % size equals currentIndex. With 5
        // images and index 1, the base is 1073741823 - 3 = 1073741820 and the page is 1073741821,
        // and 1073741821 % 5 = 1.
        if (!images.isEmpty()) {
            // start in the middle of the endless pager, aligned to the list size
            viewPager.setCurrentItem(currentIndex + (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % images.size()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // Replaces the exit animation with the zoom-out. It is called after finish().
            overridePendingTransition(0, R.anim.anim_zoom_out);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // position is the virtual page of the endless pager, and the modulo maps it back to a
            // list index. The adapter reports zero pages for an empty list, so size() is not zero
            // here.
            textPosition.setText((position % images.size() + 1) + "/" + images.size());
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        finish();
        overridePendingTransition(0, R.anim.anim_zoom_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        StatusBarUtil.StatusBarDarkLightColorLogic(this, Color.BLACK, Color.WHITE);
    }
}
