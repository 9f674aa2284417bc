/*
 * The constructor stacks two same-sized, centred ImageViews and sends every touch on the view
 * through one GestureDetector. A tap flips the on flag and swaps the rotor drawable; a drag sets
 * the rotor's rotation from the touch angle. Both changes go to the optional listener. Dragging
 * does not check the on flag, so the knob turns and reports in either state.
 */
package com.fenbezo.musicplayer.equalizer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * A knob: a fixed stator image under a rotor image. Dragging turns the rotor between -135 and
 * 135 degrees from the top and reports 0..100; a tap switches it on or off.
 */
public class RotaryKnobView extends RelativeLayout {

    public interface OnKnobChangeListener {
        void onKnobToggled(boolean on);

        void onKnobChanged(int percent);
    }

    private ImageView rotor;
    private int rotorOn, rotorOff;
    private boolean on = true;
    private OnKnobChangeListener listener;
    private GestureDetector gestureDetector;

    public RotaryKnobView(Context context, int stator, int rotorOn, int rotorOff, int width, int height) {
        super(context);
        this.rotorOn = rotorOn;
        this.rotorOff = rotorOff;

        ImageView statorView = new ImageView(context);
        statorView.setImageResource(stator);
        LayoutParams statorParams = new LayoutParams(width, height);
        statorParams.addRule(CENTER_IN_PARENT);
        addView(statorView, statorParams);

        rotor = new ImageView(context);
        rotor.setImageResource(rotorOn);
        LayoutParams rotorParams = new LayoutParams(width, height);
        rotorParams.addRule(CENTER_IN_PARENT);
        addView(rotor, rotorParams);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, so later events still reach the tap and
                // scroll callbacks below.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The state lives only in this view and starts on. A toggle swaps the drawable but
                // keeps the current rotation.
                on = !on;
                rotor.setImageResource(on ? RotaryKnobView.this.rotorOn : RotaryKnobView.this.rotorOff);
                if (listener != null)
                    listener.onKnobToggled(on);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // x grows to the right and y grows upward from the view's centre.
                float x = e2.getX() - getWidth() / 2f;
                float y = getHeight() / 2f - e2.getY();
                // atan2(x, y) gives degrees clockwise from straight up. A touch right of centre at
                // the same height gives 90, and one straight below gives 180 or -180.
                float angle = (float) Math.toDegrees(Math.atan2(x, y));
                // Touches in the bottom wedge beyond ±135 are ignored, and the rotor keeps its
                // last angle.
                if (angle >= -135 && angle <= 135) {
                    rotor.setRotation(angle);
                    // -135 maps to 0, 0 to 50 and 135 to 100. The cast truncates, so 90 gives
                    // 225*100/270 = 83.33, reported as 83.
                    if (listener != null)
                        listener.onKnobChanged((int) ((angle + 135) * 100 / 270));
                }
                return true;
            }
        });
    }

    public void setOnKnobChangeListener(OnKnobChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
