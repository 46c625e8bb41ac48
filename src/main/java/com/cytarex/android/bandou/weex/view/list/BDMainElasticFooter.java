/*
 * Supplies the look of a pull-to-refresh footer: a white LinearLayout filling the footer with one
 * full-width image from a mipmap resource. Each constructor only delegates to BaseElasticFooter.
 * The content is built in initView, which overrides that base class's hook.
 */
package com.cytarex.android.bandou.weex.view.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.widget.pulltorefresh.BaseElasticFooter;

/**
 * 功能描述 :首页下拉刷新
 */

public class BDMainElasticFooter extends BaseElasticFooter{
    public BDMainElasticFooter(Context context) {
        super(context);
    }

    public BDMainElasticFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BDMainElasticFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BDMainElasticFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void initView(){

        LinearLayout layout = new LinearLayout(getContext());
        ImageView img = new ImageView(getContext());

        layout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        img.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(img);

        // The image is attached to the layout before the layout is attached to this footer.
        addView(layout);
        layout.setBackgroundColor(Color.WHITE);
        img.setImageResource(R.mipmap.main_footer_down);
        // FIT_XY with adjustViewBounds and a WRAP_CONTENT height lets the image span the full
        // width while its height follows the drawable's aspect ratio.
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setAdjustViewBounds(true);

    }
}
