package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts that fit their columns to the width they get.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The screen's width in portrait, its shorter side in pixels, whichever way it is held now.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }
}
