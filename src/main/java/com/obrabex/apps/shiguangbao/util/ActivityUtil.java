/*
 * initDisplay copies the current display metrics into static fields of ShiGuangApplication and
 * overwrites them on every call, so views that read them later see the values from the last
 * activity that called it.
 */
package com.obrabex.apps.shiguangbao.util;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obrabex.apps.shiguangbao.ShiGuangApplication;

/**
 * Screen values for the views that size themselves from ShiGuangApplication.
 */
public final class ActivityUtil {

    private ActivityUtil() {
    }

    /**
     * Fills the display fields of ShiGuangApplication from the activity's display.
     */
    public static void initDisplay(Activity activity) {
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        ShiGuangApplication.screenWidth = dm.widthPixels;
        ShiGuangApplication.screenHeight = dm.heightPixels;
        ShiGuangApplication.density = dm.density;
        ShiGuangApplication.densityDpi = dm.densityDpi;
        // getIdentifier returns 0 when the system has no such dimension; in that case stateHeight
        // keeps whatever it held before.
        int statusBarId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarId > 0) {
            ShiGuangApplication.stateHeight = res.getDimensionPixelSize(statusBarId);
        }
        // Side of the music CD cover: 5/8 of the shorter screen side (400 px on a 640 px wide
        // screen, where MusicImageViewCenter's middle disc is 101 px).
        ShiGuangApplication.redioImage = Math.min(dm.widthPixels, dm.heightPixels) * 5 / 8;
    }
}
