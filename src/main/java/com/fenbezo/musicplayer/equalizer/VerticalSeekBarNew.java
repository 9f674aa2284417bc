/*
 * The base SeekBar is given swapped width and height when it is measured and sized, so it lays out
 * a horizontal bar along the view's height. The canvas is then rotated to draw that bar upright.
 * Touches bypass the base handling: progress is computed straight from the Y position. Start and
 * stop tracking go to the stored listener.
 */
package com.fenbezo.musicplayer.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn rotated by -90 degrees: the top is the maximum, the bottom the minimum.
 */
public class VerticalSeekBarNew extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBarNew(Context context) {
        super(context);
    }

    public VerticalSeekBarNew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base sees the view's height as its width, so the track length is the vertical size.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measured with swapped specs, so its result is swapped back for the real view.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree rotation the bar would lie outside the view, and shifting by the
        // height brings it back into view.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // A copy is kept because onTouchEvent calls the tracking callbacks itself.
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed for the rotated size again.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // The top edge gives max and the bottom gives 0. For example, max 100, height 400
                // and y 100 give 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed, so the whole gesture keeps arriving here.
        return true;
    }
}
