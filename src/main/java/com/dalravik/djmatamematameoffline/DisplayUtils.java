/*
 * Static helpers that read the resource configuration and display metrics. smallestScreenWidthDp
 * is the same in both orientations, so isPhone does not change on rotation, while getScreenWidth
 * does; for example, 411 gives true and 600 gives false.
 */
package com.dalravik.djmatamematameoffline;

import android.content.Context;

/**
 * Screen facts used to lay out the grids.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * A phone is a device whose smallest width is under 600 dp.
     */
    static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    /**
     * The screen width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
