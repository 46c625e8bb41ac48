/*
 * Drives the plain title bar: a title text between a left and a right slot, each showing at most
 * one of a text and an image. It starts with only the left image visible. Each setter switches its
 * slot over when given a non-empty value and leaves the bar unchanged on null or empty input.
 */
package com.cytarex.android.bandou.activitys.title;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytarex.android.bandou.R;
import com.cytarex.android.bandou.application.BandouApplication;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.taobao.weex.WXEnvironment;

public class BaseTitleHelper extends BaseTitle {
    private TextView tvLeft;
    private TextView tvTitle;
    private TextView tvRight;
    private ImageView ivLeft, ivRight;

    public BaseTitleHelper(Context context, int type) {
        super(context, type);
    }


    @Override
    public View initTitleView() {
        return View.inflate(mContext, R.layout.layout_title_base, null);
    }

    @Override
    public void initTitle() {
        tvLeft = $(LEFT_TEXT_ID);
        tvTitle = $(TITLE_ID);
        tvRight = $(RIGHT_TEXT_ID);
        ivLeft = $(LEFT_IMG_ID);
        ivRight = $(RIGHT_IMG_ID);

        // Starting state: only the left image shows, and callers can hide it with hideLeft or swap
        // it for text with setLeftTitle.
        tvLeft.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        tvRight.setVisibility(View.GONE);
        ivRight.setVisibility(View.GONE);
        ivLeft.setVisibility(View.VISIBLE);

    }

    @Override
    public void hideLeft() {
        ivLeft.setVisibility(View.GONE);
        tvLeft.setVisibility(View.GONE);
    }

    @Override
    public View getTitle() {
        return tvTitle;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        tvLeft.setOnClickListener(onClickListener);
        tvTitle.setOnClickListener(onClickListener);
        tvRight.setOnClickListener(onClickListener);
        ivRight.setOnClickListener(onClickListener);
        ivLeft.setOnClickListener(onClickListener);
    }

    @Override
    public void setLeftTitle(String leftTitle, String textColor) {
        if (leftTitle != null && leftTitle.length() > 0) {
            ivLeft.setVisibility(View.GONE);
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(leftTitle);
            if (textColor != null) {
                // A value such as "#336699" parses to 0x336699 and becomes 0xFF336699. Eight hex
                // digits such as "#80336699" overflow parseInt, and the caught exception leaves
                // the old color.
                try {
                    // "#RRGGBB" with a fully opaque alpha channel
                    int color = Integer.parseInt(textColor.substring(1), 16) + 0xFF000000;
                    tvLeft.setTextColor(color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setLeftImage(String imageUrl) {
        if (imageUrl != null && imageUrl.length() > 0) {
            ivLeft.setVisibility(View.VISIBLE);
            tvLeft.setVisibility(View.GONE);
            // Loads through the application context from WXEnvironment. fit waits until the view
            // has a size, and centerInside scales the image to lie within it.
            Picasso.with(WXEnvironment.getApplication()).load(imageUrl).fit().centerInside().into(ivLeft);
        }
    }

    @Override
    public void setTitle(String title) {
        // Null or empty keeps the previous title rather than clearing it.
        if (title != null && title.length() > 0) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
    }

    @Override
    public void setRightTitle(String btnText, String textColor) {
        if (btnText != null && btnText.length() > 0) {
            ivRight.setVisibility(View.GONE);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(btnText);
            if (textColor != null) {
                try {
                    int color = Integer.parseInt(textColor.substring(1), 16) + 0xFF000000;
                    tvRight.setTextColor(color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void setRightImage(String imageUrl) {
        if (imageUrl != null && imageUrl.length() > 0) {
            ivRight.setVisibility(View.VISIBLE);
            tvRight.setVisibility(View.GONE);

            String current_url;
            // Absolute links and anything not starting with a dot load as given. A dot-relative
            // path loses its dot and is joined to DOMAIN_NAME_URL with a slash, so ".img/a.png"
            // becomes DOMAIN_NAME_URL + "/img/a.png".
            if (imageUrl.startsWith("http://") || !imageUrl.startsWith(".")) {
                current_url = imageUrl;
            } else {
                current_url = BandouApplication.DOMAIN_NAME_URL + "/" + imageUrl.substring(1, imageUrl.length());
            }
            // NO_CACHE skips Picasso's memory cache lookup, so every call runs a new load instead
            // of reusing the in-memory bitmap.
            Picasso.with(WXEnvironment.getApplication()).load(current_url).memoryPolicy(MemoryPolicy.NO_CACHE).into(ivRight);
        }
    }

}
