/*
 * Drives a title bar with only a left text and a title. hideLeft, both image setters and the
 * right-text setter do nothing, so visibility stays as the layout defines it.
 */
package com.cytarex.android.bandou.activitys.title;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cytarex.android.bandou.R;

public class HotAcMainTitleHelper extends BaseTitle {
    private TextView tvLeft;
    private TextView tvTitle;

    public HotAcMainTitleHelper(Context context, int type) {
        super(context, type);
    }

    @Override
    public View initTitleView() {
        return View.inflate(mContext, R.layout.layout_title_hotacmain, null);
    }

    @Override
    public void initTitle() {
        tvLeft = $(LEFT_TEXT_ID);
        tvTitle = $(TITLE_ID);
    }

    @Override
    public void hideLeft() {

    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // Only the two views found in initTitle get the listener, since this bar looks up no other
        // slots.
        tvLeft.setOnClickListener(onClickListener);
        tvTitle.setOnClickListener(onClickListener);
    }

    @Override
    public View getTitle() {
        return tvTitle;
    }

    @Override
    public void setLeftTitle(String leftTitle, String textColor) {
        // Changes text and color only, never visibility, so the left text appears only where the
        // layout already shows it.
        if (leftTitle != null && leftTitle.length() > 0) {

            tvLeft.setText(leftTitle);
            if (textColor != null) {
                try {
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

    }

    @Override
    public void setTitle(String title) {
        // Has no empty check, unlike the other bars: null or empty clears the title text.
        tvTitle.setText(title);
    }

    @Override
    public void setRightTitle(String btnText, String textColor) {

    }

    @Override
    public void setRightImage(String imageUrl) {

    }

}
