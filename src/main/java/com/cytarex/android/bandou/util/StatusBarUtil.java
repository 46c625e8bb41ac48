/*
 * Sets an activity window's status bar colour and icon contrast, choosing between two candidate
 * colours by API level.
 */
package com.cytarex.android.bandou.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {

    /**
     * Colours the status bar: from API 23 the light colour, with dark icons when that colour is
     * light; below 23 (no dark icons) the dark colour.
     */
    public static void StatusBarDarkLightColorLogic(Activity activity, int darkColor, int lightColor) {
        Window window = activity.getWindow();
        // Translucent status must be off and system-bar backgrounds on, or setStatusBarColor has
        // no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setStatusBarColor(lightColor);
            View decor = window.getDecorView();
            // The existing visibility flags are read and only the light-status-bar bit is changed,
            // so other flags survive.
            int flags = decor.getSystemUiVisibility();
            // Luminance runs from 0 to 1: white (1.0) gets dark icons, and black (0.0) gets light
            // icons back.
            if (ColorUtils.calculateLuminance(lightColor) > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        } else {
            window.setStatusBarColor(darkColor);
        }
    }
}
