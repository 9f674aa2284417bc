package com.fenbezo.musicplayer.equalizer;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts dp to pixels with the display metrics of the context given to attach().
 */
public class DpConverter {

    private static DpConverter instance;
    private DisplayMetrics metrics;

    public static DpConverter getInstance() {
        if (instance == null)
            instance = new DpConverter();
        return instance;
    }

    public void attach(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public int dpToPx(int dp) {
        return Math.round(dp * metrics.density);
    }
}
