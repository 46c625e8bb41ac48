/*
 * Defines the screen title bar. A subclass inflates its own layout, finds its slot views by the id
 * constants below, and shows, fills or hides them through the abstract setters.
 * createTitleInstance picks the subclass for a type code. The constructor stores context and type
 * before inflating, so subclasses can read type in initTitleView.
 */
package com.cytarex.android.bandou.activitys.title;

import android.content.Context;
import android.view.View;

import com.cytarex.android.bandou.R;

public abstract class BaseTitle {

    protected Context mContext;
    protected int type = TITLE_TYPE_NORMAL;

    protected View viewTitle;
    protected View.OnClickListener onClickListener;

    public static final int TITLE_TYPE_NORMAL = 0;
    public static final int TITLE_TYPE_ACT = 1;
    public static final int TITLE_TYPE_SP_SEARCH = 2;
    public static final int TITLE_TYPE_ALL_SEARCH = 3;
    public static final int TITLE_TYPE_CLICK_SEARCH = 4;

    public static final int LEFT_TEXT_ID = R.id.layout_title_base_left;
    public static final int LEFT_IMG_ID = R.id.layout_title_base_left_img;
    public static final int RIGHT_TEXT_ID = R.id.layout_title_base_right;
    public static final int RIGHT_IMG_ID = R.id.layout_title_base_right_img;
    public static final int TITLE_ID = R.id.layout_title_base_title;

    /**
     * Returns title unchanged when it is non-null and already has this type, which keeps its views
     * and listener. Otherwise it builds a new instance with a freshly inflated view and no click
     * listener, so the caller must store the result, attach the new view and set the listener
     * again. An unknown type yields null.
     */
    public static BaseTitle createTitleInstance(BaseTitle title, Context context, int type) {
        if (title == null || title.getTitleType() != type) {
            switch (type){
                case BaseTitle.TITLE_TYPE_ACT:
                    title = new HotAcMainTitleHelper(context, type);
                    break;
                case BaseTitle.TITLE_TYPE_ALL_SEARCH:
                    title = new SearchTitleHelper(context, type);
                    break;
                case BaseTitle.TITLE_TYPE_CLICK_SEARCH:
                    title = new SearchTitleHelper(context, type);
                    break;
                case BaseTitle.TITLE_TYPE_SP_SEARCH:
                    title = new SpecialSearchTitleHelper(context, type);
                    break;
                case BaseTitle.TITLE_TYPE_NORMAL:
                    title = new BaseTitleHelper(context, type);
                    break;
                default:
                    title = null;
                    break;
            }
        }
        return title;
    }

    /**
     * initTitleView and initTitle run here, before any subclass field initializer, so giving a
     * subclass view field an initializer such as = null would wipe what initTitle found.
     */
    public BaseTitle(Context context, int type) {
        this.mContext = context;
        this.type = type;
        this.viewTitle = initTitleView();
        this.initTitle();
    }

    public abstract View initTitleView();

    public abstract void initTitle();

    public abstract void hideLeft();

    public abstract View getTitle();

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public View getViewTitle() {
        return viewTitle;
    }

    public int getTitleType() {
        return type;
    }

    public abstract void setLeftTitle(String btnText, String textColor);

    public abstract void setLeftImage(String imageUrl);

    public abstract void setTitle(String title);

    public abstract void setRightTitle(String btnText, String textColor);

    public abstract void setRightImage(String imageUrl);

    /**
     * Returns 0 when no view was inflated, else the title_height dimension in whole pixels.
     */
    public int getTitleHeight() {
        return viewTitle != null ? mContext.getResources().getDimensionPixelOffset(R.dimen.title_height) : 0;
    }

    /**
     * The cast is unchecked, so a wrong view type surfaces as a ClassCastException at the caller's
     * assignment, not here. Null comes back when there is no view or no matching id.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return viewTitle == null ? null : (T) viewTitle.findViewById(id);
    }

}
