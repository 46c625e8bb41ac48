/*
 * Empty FrameLayout whose every constructor calls the initView hook, so a subclass builds its
 * views in one place however it is created or inflated.
 */
package com.cytarex.android.bandou.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Footer shown by RefreshLayout below its content during an elastic pull up.
 * Subclasses build their views in initView().
 */
public class BaseElasticFooter extends FrameLayout {

    public BaseElasticFooter(Context context) {
        super(context);
        initView();
    }

    public BaseElasticFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseElasticFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public BaseElasticFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Runs from the superclass constructor, before a subclass's own field initializers, so an
     * override must not rely on those fields.
     */
    public void initView() {
    }
}
