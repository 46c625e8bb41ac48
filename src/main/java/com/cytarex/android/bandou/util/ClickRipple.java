/*
 * Adds a ripple touch effect to a view by wrapping it in a MaterialRippleLayout.
 */
package com.cytarex.android.bandou.util;

import android.view.View;

import com.cytarex.android.bandou.R;
import com.balysv.materialripple.MaterialRippleLayout;

public class ClickRipple {

    public static void applyRipple(View contentView) {
        applyRipple(contentView, contentView.getResources().getColor(R.color.bar_bg_color));
    }

    public static void applyRipple(View contentView, int rippleColor) {
        applyRipple(contentView, rippleColor, false);
    }

    public static void applyRipple(View contentView, int rippleColor, boolean rippleDelayClick) {
        // The ripple draws over the content at 30 percent alpha with hover enabled; the shorter
        // overloads default to the bar_bg_color resource and no click delay.
        MaterialRippleLayout.on(contentView).rippleOverlay(true).rippleColor(rippleColor).rippleDelayClick(rippleDelayClick).rippleAlpha(0.3f).rippleHover(true).create();
    }
}
