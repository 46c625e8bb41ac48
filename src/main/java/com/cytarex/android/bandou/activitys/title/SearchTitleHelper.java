/*
 * Drives the search title bars, whose middle view is a search field that shows the title as its
 * hint. The type chosen at construction fixes the layout, the starting visibility and margins, and
 * which views receive clicks. In all-search mode only the field is shown and clickable, and all
 * four slot setters ignore their input. The other modes accept left and right texts or images.
 */
package com.cytarex.android.bandou.activitys.title;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytarex.android.bandou.R;
import com.squareup.picasso.Picasso;
import com.taobao.weex.WXEnvironment;

public class SearchTitleHelper extends BaseTitle {
    private TextView tvLeft;
    private TextView tvTitle;
    private TextView tvRight;
    private ImageView ivLeft, ivRight;

    public SearchTitleHelper(Context context, int type) {
        super(context, type);
    }


    @Override
    public View initTitleView() {
        // type is already stored by the BaseTitle constructor, so it can pick the layout here;
        // only the special-search code gets the input layout.
        return View.inflate(mContext, type == BaseTitle.TITLE_TYPE_SP_SEARCH ? R.layout.layout_title_search_input : R.layout.layout_title_search, null);
    }

    @Override
    public void initTitle() {
        tvLeft = $(LEFT_TEXT_ID);
        tvTitle = $(TITLE_ID);
        tvRight = $(RIGHT_TEXT_ID);
        ivLeft = $(LEFT_IMG_ID);
        ivRight = $(RIGHT_IMG_ID);

        // INVISIBLE views still take up layout space and GONE views do not, so each mode decides
        // which hidden slots keep their room.
        switch (type) {
            case TITLE_TYPE_SP_SEARCH:
                ivLeft.setVisibility(View.VISIBLE);
                tvLeft.setVisibility(View.INVISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvRight.setVisibility(View.INVISIBLE);
                ivRight.setVisibility(View.GONE);
                break;
            // All-search shows only the field, with 40-pixel margins (raw pixels, not dp) on both
            // sides. The cast needs the field's parent in the layout to be a RelativeLayout.
            case TITLE_TYPE_ALL_SEARCH:
                ivLeft.setVisibility(View.GONE);
                tvLeft.setVisibility(View.GONE);
                tvTitle.setVisibility(View.VISIBLE);
                tvRight.setVisibility(View.GONE);
                ivRight.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(40, 0, 40, 0);
                break;

            // Click-search and any unknown type show the left image and keep a 40-pixel right
            // margin until a right slot is filled.
            case TITLE_TYPE_CLICK_SEARCH:
            default:
                ivLeft.setVisibility(View.VISIBLE);
                tvLeft.setVisibility(View.INVISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvRight.setVisibility(View.GONE);
                ivRight.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(0, 0, 40, 0);
                break;
        }

    }

    @Override
    public void hideLeft() {

    }

    @Override
    public View getTitle() {
        return tvTitle;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);
        // In all-search mode only the field takes clicks. Special-search gives the listener to
        // every slot but leaves the field itself without it.
        switch (type) {
            case TITLE_TYPE_SP_SEARCH:
                tvLeft.setOnClickListener(onClickListener);
                tvRight.setOnClickListener(onClickListener);
                ivRight.setOnClickListener(onClickListener);
                ivLeft.setOnClickListener(onClickListener);
                break;
            case TITLE_TYPE_ALL_SEARCH:
                tvTitle.setOnClickListener(onClickListener);
                break;
            case TITLE_TYPE_CLICK_SEARCH:
            default:
                tvLeft.setOnClickListener(onClickListener);
                tvTitle.setOnClickListener(onClickListener);
                ivLeft.setOnClickListener(onClickListener);
                tvRight.setOnClickListener(onClickListener);
                ivRight.setOnClickListener(onClickListener);
                break;
        }
    }

    @Override
    public void setLeftTitle(String leftTitle, String textColor) {
        // The left and right setters act only in special-search and click-search modes; all-search
        // ignores them.
        if (leftTitle != null && leftTitle.length() > 0 && (type == TITLE_TYPE_SP_SEARCH || type == TITLE_TYPE_CLICK_SEARCH)) {
            ivLeft.setVisibility(View.GONE);
            tvLeft.setVisibility(View.VISIBLE);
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
        if (imageUrl != null && imageUrl.length() > 0 && (type == TITLE_TYPE_SP_SEARCH || type == TITLE_TYPE_CLICK_SEARCH)) {
            ivLeft.setVisibility(View.VISIBLE);
            tvLeft.setVisibility(View.INVISIBLE);
            Picasso.with(WXEnvironment.getApplication()).load(imageUrl).fit().centerInside().into(ivLeft);
        }
    }

    @Override
    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            // Sets the hint, not the text, so the title shows only while the field is empty and
            // never replaces typed input.
            tvTitle.setHint(title);
        }
    }

    @Override
    public void setRightTitle(String btnText, String textColor) {
        // Filling the right slot drops the field's right margin to 0, since the right view now
        // sits beside it.
        if (btnText != null && btnText.length() > 0 && (type == TITLE_TYPE_SP_SEARCH || type == TITLE_TYPE_CLICK_SEARCH)) {
            ((RelativeLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(0, 0, 0, 0);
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
        // The right text turns INVISIBLE rather than GONE, so its space stays reserved next to the
        // image.
        if (imageUrl != null && imageUrl.length() > 0 && (type == TITLE_TYPE_SP_SEARCH || type == TITLE_TYPE_CLICK_SEARCH)) {
            ((RelativeLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(0, 0, 0, 0);
            ivRight.setVisibility(View.VISIBLE);
            tvRight.setVisibility(View.INVISIBLE);
            Picasso.with(WXEnvironment.getApplication()).load(imageUrl).fit().centerInside().into(ivRight);
        }
    }

}
