/*
 * Turns media-button broadcasts into playback commands: onReceive keeps only key-down events from
 * an ACTION_MEDIA_BUTTON intent and routes the key code to static MediaControls calls. The
 * play/pause toggle reads the shared static PlayerState.paused flag, so that flag must match the
 * real playback state for the toggle to choose correctly.
 */
package com.fenbezo.musicplayer.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.util.PlayerState;

public class NotificationBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            int eventCode;
            if (!intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
                return;
            }
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            int action = event.getAction();
            // A single button press arrives as a down event and then an up event, so acting only
            // on down keeps one press from firing twice.
            if (action != KeyEvent.ACTION_DOWN) {
                return;
            }
            eventCode = event.getKeyCode();
            switch (eventCode) {
                // A play/pause key and a headset hook click both toggle: when paused is true,
                // play() runs.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Toggle between pause and play
                    if (!PlayerState.paused) {
                        MediaControls.pause();
                    } else {
                        MediaControls.play();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_NEXT" );
                    MediaControls.skipNext(context);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_PREVIOUS" );
                    MediaControls.skipPrevious(context); //Skip back
                    break;
            }
    }

    /**
     * Returns the fully qualified runtime class name, so a subclass reports its own name.
     */
    public String getClassName() {
        return this.getClass().getName();
    }
}
