package com.fenbezo.musicplayer.settings;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Fires the listener when SHAKE_MIN_SHAKES jumps, each under SHAKE_MAX_GAP ms after the last, all
 * start under SHAKE_MAX_TIME ms after the first.
 */
public class ShakeDetector implements SensorEventListener{

    /**
     * Accelerometer parameters (ShakeDetector) & counters
     */
    private static final float SHAKE_THRESHOLD = 10; //Minimum change of the summed axis values that counts as a shake
    private static final int SHAKE_MIN_SHAKES = 3; //Determines how many shakes are needed per burst
    private static final int SHAKE_MAX_GAP = 200; //Maximum gap in ms between two shakes of a burst
    private static final int SHAKE_MAX_TIME = 400; //Maximum time in ms from the first shake of a burst
    private long burstStartTime = 0;
    private long lastShakeTime;
    private int shakeCount = 0;
    private float lastX = 0, lastY = 0, lastZ = 0;
    private OnShakeListener listener;

    public void setListener(OnShakeListener listener) {
        this.listener = listener;
    }

	@Override
	public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Compares the axis sum with the last counted reading, which is 0 after reset. A sum of 12
        // against 0 changes by 12 and counts.
        if (Math.abs(x + y + z - lastX - lastY - lastZ) > SHAKE_THRESHOLD) {

            long now = System.currentTimeMillis();

            // The first jump opens a burst; its gap to itself is 0, so it counts.
            if (burstStartTime == 0) {
                burstStartTime = now;
                lastShakeTime = now;
            }

            if ((now - lastShakeTime) < SHAKE_MAX_GAP) {
                lastShakeTime = now;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;

                if (shakeCount >= SHAKE_MIN_SHAKES) {
                    // A burst of 400 ms or more neither fires nor resets; only a later gap of 200
                    // ms or more ends it.
                    if (now - burstStartTime < SHAKE_MAX_TIME) {
                        listener.onShake();
                        reset();
                    }
                }
            } else {
                reset();
            }
        }
	}
	
	private void reset() {
		burstStartTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastX = 0;lastY = 0;lastZ = 0;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    public interface OnShakeListener {
        void onShake();
    }
}
