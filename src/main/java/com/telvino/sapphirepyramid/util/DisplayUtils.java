/*
 * Stateless static helpers; the conversions need no Context because they read
 * Resources.getSystem(), while the size getters read the given Context's resources.
 */
package com.telvino.sapphirepyramid.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Unit conversions with the system display metrics, and the screen size in pixels.
 */
public class DisplayUtils {

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: at density 1.5, 5 dp is 7.5 and becomes 8.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int spToPx(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics()));
    }

    public static int getScreenSizeW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenSizeH(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
