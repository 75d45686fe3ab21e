package com.app.horrormusic;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts for ColumnGridLayoutManager.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean useDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_dynamic_columns);
    }

    /**
     * The display's width in portrait, in pixels: the smaller of its width and height.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
