/*
 * Drives the special search bar: a search field with a drop-down label that opens a list of search
 * modes. setDropDownArrayData fills parallel arrays of searchType values and labels from JSON, and
 * the label shows the entry at the stored position. Picking a dialog row updates the label and
 * hands that row's searchType to the registered callback. The class listens only on the drop-down
 * label, so the caller's listener covers the other views. Slot setters act only in special-search
 * or click-search mode.
 */
package com.cytarex.android.bandou.activitys.title;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytarex.android.bandou.R;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.squareup.picasso.Picasso;
import com.taobao.weex.WXEnvironment;

public class SpecialSearchTitleHelper extends BaseTitle implements View.OnClickListener {
    private TextView tvLeft;
    private TextView tvTitle;
    private TextView tvTitleDropDown;
    private TextView tvRight;
    private ImageView ivLeft, ivRight;

    /**
     * Parallel arrays indexed by list position: dropdownArrayType[i] is the searchType sent to the
     * callback, and dropdownArrayText[i] is the label shown. They start empty, so the bounds
     * checks skip all display work until data arrives.
     */
    private int[] dropdownArrayType = new int[0];
    private String[] dropdownArrayText = new String[0];
    /**
     * A position into the arrays, not a searchType; it may be set before any data is loaded.
     */
    private int dropdownSelectType = 0;
    private DropDownSelectCallBack downSelectCallBack;

    public SpecialSearchTitleHelper(Context context, int type) {
        super(context, type);
    }


    @Override
    public View initTitleView() {
        return View.inflate(mContext, R.layout.layout_title_search_input_special, null);
    }

    @Override
    public void initTitle() {
        tvLeft = $(LEFT_TEXT_ID);
        tvTitle = $(TITLE_ID);
        tvRight = $(RIGHT_TEXT_ID);
        ivLeft = $(LEFT_IMG_ID);
        ivRight = $(RIGHT_IMG_ID);
        tvTitleDropDown = $(R.id.layout_title_base_title_dropdown);

        // Right slots start hidden. The field's parent must be a LinearLayout for the margin cast,
        // and its 40-pixel right margin is dropped once a right slot is filled.
        tvRight.setVisibility(View.GONE);
        ivRight.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(0, 0, 40, 0);

        // Only the drop-down label is wired to this class, and setOnClickListener never touches
        // it, so it keeps opening the list.
        tvTitleDropDown.setOnClickListener(this);
        // The title view may be an EditText in this layout; if so, it is registered with GrowingIO
        // for input tracking.
        if (tvTitle instanceof EditText) {
            GrowingIO.getInstance().trackEditText(((EditText) tvTitle));
        }
    }

    @Override
    public void hideLeft() {
        // The left text turns INVISIBLE and keeps its space, while the image is GONE.
        tvLeft.setVisibility(View.INVISIBLE);
        ivLeft.setVisibility(View.GONE);
    }

    @Override
    public View getTitle() {
        return tvTitle;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        super.setOnClickListener(onClickListener);

        tvLeft.setOnClickListener(onClickListener);
        ivLeft.setOnClickListener(onClickListener);
        tvTitle.setOnClickListener(onClickListener);
        tvRight.setOnClickListener(onClickListener);
        ivRight.setOnClickListener(onClickListener);
    }

    @Override
    public void setLeftTitle(String leftTitle, String textColor) {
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
            tvTitle.setHint(title);
        }
    }

    @Override
    public void setRightTitle(String btnText, String textColor) {
        if (btnText != null && btnText.length() > 0 && (type == TITLE_TYPE_SP_SEARCH || type == TITLE_TYPE_CLICK_SEARCH)) {
            ((LinearLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(0, 0, 0, 0);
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
        if (imageUrl != null && imageUrl.length() > 0 && (type == TITLE_TYPE_SP_SEARCH || type == TITLE_TYPE_CLICK_SEARCH)) {
            ((LinearLayout.LayoutParams) tvTitle.getLayoutParams()).setMargins(0, 0, 0, 0);
            ivRight.setVisibility(View.VISIBLE);
            tvRight.setVisibility(View.INVISIBLE);
            Picasso.with(WXEnvironment.getApplication()).load(imageUrl).fit().centerInside().into(ivRight);
        }
    }

    public void setDropDownSelectType(int type) {
        // Stores the position even when no label exists yet, and setDropDownArrayData shows it
        // later. Only the upper bound is checked, so the position must not be negative.
        dropdownSelectType = type;
        if (dropdownSelectType < dropdownArrayText.length) {
            tvTitleDropDown.setVisibility(View.VISIBLE);
            tvTitleDropDown.setText(dropdownArrayText[dropdownSelectType]);
        }
    }

    public void setDropDownArrayData(JSONArray jsonArray) {
        try {
            // Null or empty input keeps the arrays and label from the last call.
            if (jsonArray == null || jsonArray.size() <= 0) {
                return;
            }

            // The old arrays are replaced before the loop, so a JSONException thrown partway
            // leaves the remaining entries at 0 and null.
            dropdownArrayType = new int[jsonArray.size()];
            dropdownArrayText = new String[jsonArray.size()];
            for (int i = 0, length = jsonArray.size(); i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                // A missing searchType reads as 0, and a missing text reads as null.
                dropdownArrayType[i] = object.getIntValue("searchType");
                dropdownArrayText[i] = object.getString("text");
            }

            // Example: entries {searchType 5, "A"} and {searchType 9, "B"} with stored position 1
            // show "B". A stored position of 2 leaves the label as it was.
            if (dropdownSelectType < jsonArray.size()) {
                tvTitleDropDown.setVisibility(View.VISIBLE);
                tvTitleDropDown.setText(dropdownArrayText[dropdownSelectType]);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO agent, then rebuilds the list from the current labels
        // on every click.
        VdsAgent.onClick(this, v);
        selectList(dropdownArrayText);
    }

    public void setDropDownSelectCallBack(DropDownSelectCallBack callBack) {
        downSelectCallBack = callBack;
    }

    private void selectList(String[] data) {
        // No labels loaded means no dialog.
        if (data == null || data.length == 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setItems(data, new DialogInterface.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(DialogInterface dialog, int which) {
                        VdsAgent.onClick(this, dialog, which);
                        // Rows beyond either array are ignored. With the data above, tapping row 0
                        // shows "A", stores 0 and calls back with 5.
                        if (which < dropdownArrayType.length && which < dropdownArrayText.length) {
                            tvTitleDropDown.setText(dropdownArrayText[which]);
                            // Stores the list position, which the other methods use as an index,
                            // and passes the searchType to the callback.
                            dropdownSelectType = which;

                            // The callback is optional; without one, only the label and stored
                            // position change.
                            if (downSelectCallBack != null) {
                                downSelectCallBack.callback(dropdownArrayType[which]);
                            }
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        VdsAgent.showDialog(dialog);
    }

    /**
     * Implemented by the caller and registered with setDropDownSelectCallBack; it is invoked from
     * the dialog's item click handler on the UI thread.
     */
    public interface DropDownSelectCallBack {
        public void callback(int selectSearchType);
    }

}
