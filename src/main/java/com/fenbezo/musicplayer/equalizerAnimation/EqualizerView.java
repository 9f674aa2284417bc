/*
 * Draws three equal-width bars with gaps of the same width between them, and each bar is filled
 * from the bottom to the fraction of the view height held in levels. While animating, step runs on
 * the view's message queue every 150 ms, picks new levels and invalidates, so onDraw repaints with
 * them. startAnimation, stopAnimation and the attach and detach hooks add and remove that one
 * callback, and removing it before posting keeps a single copy queued.
 */
package com.fenbezo.musicplayer.equalizerAnimation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Three bars that jump to random heights while animating, shown beside the playing song.
 */
public class EqualizerView extends View {

    private final Paint paint = new Paint();
    private final float[] levels = {0.4f, 0.8f, 0.6f};
    private final Random random = new Random();
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < levels.length; i++) {
                // Each level lands in [0.2, 1.0) because nextFloat is in [0, 1). For example, 0.5
                // gives 0.2 + 0.4 = 0.6, so a bar never drops below a fifth of the height.
                levels[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            // Reposting itself keeps the loop going until stopAnimation or detaching removes the
            // callback.
            postDelayed(this, 150);
        }
    };

    public EqualizerView(Context context) {
        super(context);
        paint.setColor(Color.rgb(76, 175, 80));
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(76, 175, 80));
    }

    public void startAnimation() {
        // The flag stops a second start from queuing a second copy of step, which would double the
        // rate.
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopAnimation() {
        animating = false;
        removeCallbacks(step);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (animating) {
            // Detaching removed the pending step, so a view still flagged as animating restarts
            // here. Removing it first avoids two copies.
            removeCallbacks(step);
            post(step);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(step);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The n bars and n-1 gaps share the width equally. With 3 levels and 250 px, barWidth is
        // 250 / 5 = 50.
        float barWidth = getWidth() / (2f * levels.length - 1);
        for (int i = 0; i < levels.length; i++) {
            // Bar i starts after i bars and i gaps, so at 0, 100 and 200 px in the example.
            float left = i * 2 * barWidth;
            // The top is measured down from the top edge, so level 0.8 on a 100 px view fills from
            // y = 20 to the bottom.
            canvas.drawRect(left, getHeight() * (1 - levels[i]), left + barWidth, getHeight(), paint);
        }
    }
}
