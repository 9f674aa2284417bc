package com.fenbezo.musicplayer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.PlaylistAdapter;
import com.fenbezo.musicplayer.adapter.SongAdapter;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.equalizer.EquaLizerScreen;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.FolderSongsFragment;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.RightMenufragment;
import com.fenbezo.musicplayer.musicplay.SongsFragment;
import com.fenbezo.musicplayer.notification.NotificationBroadcast;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.settings.ShakeDetector;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public static MediaPlayer mediaPlayer;
    public static Handler playbackHandler;
    public static Runnable randomTrackRunnable;
    public static Runnable sleepTimerRunnable;
    public static ArrayList<Object> playlist = new ArrayList<>();
    public static int currentIndex = 0;
    private static boolean lockScreenEnabled = false;
    public static boolean shuffleMode = false;
    public static boolean djModeEnabled = false;
    public static boolean repeatSong = false;
    public static boolean sleepTimerEnabled = false;

    public static BassBoost bassBoost = null;
    public static Virtualizer virtualizer = null;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    private ComponentName mediaButtonComponent;
    Bitmap albumArt;
    private RemoteControlClient remoteControlClient;
    AudioManager audioManager;
    private SensorManager sensorManager;
    private ShakeDetector shakeDetector;
    PhoneStateListener phoneStateListener;
    private final String serviceName = "NotificationService";
    int notificationId = 1111;
    int headsetState = 0;
    boolean pausedByCall = false;
    public Notification notification;
    public static int spareCounter = 0;
    public HeadsetPlugReceiver headsetReceiver;
    private boolean listenersRegistered = false;

    public MusicService() {

    }

    @Override
    public void onCreate() {

        // Both crossfade players are stopped before the new MediaPlayer is built, so the
        // crossfade's audio does not overlap with this service's playback.
        if ( PlayerState.crossfading ) {
            PlayerState.mediaPlayer.stop();
            PlayerState.secondaryMediaPlayer.stop();
            PlayerState. crossfading = false;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        mediaPlayer = new MediaPlayer();

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        //Set shake detection listener
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake() {
                if (preferences.getBoolean("prefShakeIt", false)) {
                    // Skip to a random track while playing.
                    if ( !PlayerState.paused ) {
                        // Shuffle is forced on only around skipNext and then set back to what
                        // it was before the shake.
                        boolean userShuffle = shuffleMode;
                        shuffleMode = true;
                        djModeEnabled = false;
                        NowPlaying.djShuffleOn = true;
                        MediaControls.skipNext(getApplicationContext());
                        if (NowPlaying.instance != null) {
                            // skipNext already plays the song: the screen only shows it.
                            NowPlaying.suppressUpdates = true;
                            NowPlaying.instance.setCurrentSong(currentIndex);
                            NowPlaying.suppressUpdates = false;
                        }
                        shuffleMode = userShuffle;
                    }
                }

            }
        });

        headsetReceiver = new HeadsetPlugReceiver();
        lockScreenEnabled = MusicUtils.isLockScreenSupported();
        playbackHandler = new Handler();
        randomTrackRunnable = new Runnable() {
            // The volume before the fade, or -1 while no fade is under way.
            int fadeFromVolume = -1;
            // The next fade step; once DJ mode is off or playback paused it ends the fade and
            // restores the volume instead.
            final Runnable fadeStep = new Runnable() {
                @Override
                public void run() {
                    if (djModeEnabled && !PlayerState.paused) {
                        randomTrackRunnable.run();
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, fadeFromVolume, 0);
                        fadeFromVolume = -1;
                    }
                }
            };

            @Override
            public void run() {
                // With no song there is nothing to fade to.
                if (playlist.isEmpty()) {
                    return;
                }
                // Each run lowers the volume one step and posts the next step 300 ms later on
                // playbackHandler, so the fade never blocks its thread; a volume of 15 takes about
                // 4.5 s to fade out. The volume is read back after every step so the fade ends as
                // soon as the stream reports 0 or stops dropping.
                playbackHandler.removeCallbacks(fadeStep);
                if (fadeFromVolume < 0) {
                    fadeFromVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                int stepDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (stepDownVolume > 0) {
                    audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, stepDownVolume - 1, 0 );
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (volume > 0 && volume < stepDownVolume) {
                        playbackHandler.postDelayed(fadeStep, 300);
                        return;
                    }
                }
                final int initialVolume = fadeFromVolume;
                fadeFromVolume = -1;
                Random random = new Random();
                currentIndex = random.nextInt(playlist.size());
                MainScreen.updatePlayerInfo();
                NowPlaying.reloadSongDisplay();
                try {
                    NowPlaying.updatePlayButton();
                } catch ( Exception ex ) {
                    ex.printStackTrace();
                }
                Song s = (Song) playlist.get(currentIndex);
                playSong(s.getFilePath(), s);
                // Update notification.
                updateNotification();
                if ( NowPlaying.instance != null ) {
                    NowPlaying.suppressUpdates = true;
                    NowPlaying.instance.setCurrentSong(currentIndex);
                    NowPlaying.suppressUpdates = false;
                }
                // prefSelectDJtime is stored as a string of seconds. A value of 0 means the whole
                // track, e.g. a duration of 245000 ms gives a limit of 245 s.
                int timeLimit = Integer.parseInt( preferences.getString("prefSelectDJtime", String.valueOf(  PlayerState.djTimeLimit ) ));
                if ( timeLimit == 0 ) {
                    PlayerState.djTimeLimit = mediaPlayer.getDuration() / 1000;
                } else {
                    PlayerState.djTimeLimit = timeLimit;
                }
                // Call this method every PlayerState.djTimeLimit seconds.
                playbackHandler.postDelayed(randomTrackRunnable, (PlayerState.djTimeLimit  * 1000 ));

                // The original volume is restored 100 ms later, so the new track starts silent and
                // then jumps back to full level.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, initialVolume, 0 );
                    }
                }, 100 );

            }
        };

        // These static flags outlive the service instance, so a recreated service resumes DJ mode
        // or the sleep timer that was already active.
        if ( djModeEnabled ) {
            randomTrackRunnable.run();
        }
        sleepTimerRunnable = new Runnable() {
            // The volume before the fade, or -1 while no fade is under way.
            int fadeFromVolume = -1;
            // The next fade step; once the timer is stopped it ends the fade and restores the
            // volume instead.
            final Runnable fadeStep = new Runnable() {
                @Override
                public void run() {
                    if (sleepTimerEnabled) {
                        sleepTimerRunnable.run();
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, fadeFromVolume, 0);
                        fadeFromVolume = -1;
                    }
                }
            };

            @Override
            public void run() {
                if ( RightMenufragment.fadeoutPrefs.getBoolean("fedout", false) ) {
                    // Volume of music.
                    if (fadeFromVolume < 0) {
                        fadeFromVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }
                    int stepDownVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Fade to 0 in steps 200 ms apart, each posted on playbackHandler like the DJ
                    // fade's, so the fade never blocks its thread. The pause only happens if
                    // music is still playing when the fade ends.
                    if ( stepDownVolume > 0 ) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, stepDownVolume - 1, 0);
                        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (volume > 0 && volume < stepDownVolume) {
                            playbackHandler.postDelayed(fadeStep, 200);
                            return;
                        }
                    }
                    final int initialVolume = fadeFromVolume;
                    fadeFromVolume = -1;
                    // Pause playback.
                    if ( !PlayerState.paused ) {
                        MediaControls.pause();
                    }
                    // Set all the volumes back to normal.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume, 0);
                        }
                    }, 100 );
                } else {
                    if ( !PlayerState.paused ) {
                        MediaControls.pause();
                    }
                }
                // The sleep timer fires once; clearing the flag keeps onCreate from scheduling it
                // again.
                sleepTimerEnabled = false;



            }
        };


        if (sleepTimerEnabled) {
            scheduleSleepTimer();
        }


        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //play ringing or started to ring
                    if (!PlayerState.paused) {
                        // pausedByCall is set only when the call interrupted active playback, so
                        // the idle state later resumes only music this listener paused itself.
                        pausedByCall = true;
                        MediaControls.pause();
                    }

                } else if(state == TelephonyManager.CALL_STATE_IDLE){
                    if (pausedByCall) {
                        MediaControls.play();
                        pausedByCall = false;
                    }
                    //over from call
                } else if(state == TelephonyManager.CALL_STATE_OFFHOOK){
                    //playing and talking
                    if (!PlayerState.paused) {
                        pausedByCall = true;
                        MediaControls.pause();
                    }
                }

                super.onCallStateChanged(state, incomingNumber);
            }


        };

        // Register the PhoneStateListener with the telephony manager object.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Check if there was an active playlist and restore it.
        if (!playlist.isEmpty()) {
            // The index is clamped to the last song in case the restored list is now shorter than
            // the saved position.
            if ( currentIndex >= playlist.size() ) {
                currentIndex = playlist.size() - 1;
            }
            Song s = (Song) playlist.get(currentIndex);
            playSong(s.getFilePath(), s);
        }

        if (lockScreenEnabled && preferences.getBoolean("prefLockScreen", true)) {
            registerMediaButton();
        }
        super.onCreate();
    }

    @Override

    public void onDestroy() {

        // The player is released whether it plays or is paused. The call listener, the shaking
        // detector, the headset receiver, the effects and the pending DJ and sleep timer steps go
        // with the service; a recreated service starts the timers again from their flags.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        playbackHandler.removeCallbacksAndMessages(null);
        if (listenersRegistered) {
            sensorManager.unregisterListener(shakeDetector);
            unregisterReceiver(headsetReceiver);
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            // A START_STICKY restart can deliver a null intent. The NullPointerException from
            // getAction is caught below, and the rest of the setup still runs.
            if ( intent.getAction().equals( PlayerState.actionStartForeground )) {
                // Start and update notification.
                updateNotification();

                // If either a previous or the next action is requested from the notification.
            } else if ( intent.getAction().equals(PlayerState.actionPrev) ) {
                // Notification requested previous song.
                MediaControls.skipPrevious(this);


            } else if (intent.getAction().equals(PlayerState.actionPlay)) {
                // Nothing to do for the play action.
            }

            else if ( intent.getAction().equals( PlayerState.actionPause ) ) {
                // Notification requested play/pause toggle.
                // Check if playback is currently paused.
                if ( PlayerState.paused ) {
                    MediaControls.play();
                    // Playback is currently paused, so start it.
                } else {
                    MediaControls.pause();
                    // Playback is currently playing, so pause it.
                }

            } else if ( intent.getAction().equals( PlayerState.actionNext )) {
                // Notification requested next song.
                MediaControls.skipNext(this);

            } else if ( intent.getAction().equals( PlayerState.actionStopForeground ) ) {
                // Stop pressed from notification.
                if ( MainScreen.instance != null ) {
                    MainScreen.instance.finish();
                }
                stopForeground(true);
                stopSelf();
                // System.exit ends the whole process, so the code after the try block does not run
                // for this action.
                System.exit(0);
            }

        } catch ( NullPointerException npex ) {
            npex.printStackTrace();
        }

        Song s = null;

        try {
            s = (Song) playlist.get(currentIndex);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }

        if (lockScreenEnabled && preferences.getBoolean("prefLockScreen", true)) {
            if (s != null) {
                updateLockScreenMetadata(s);
            }

            if (remoteControlClient != null) {
                remoteControlClient
                        .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
        }

        // Cancel crossfade if a track has been selected in the list view.
        if ( PlayerState.crossfading ) {
            PlayerState.mediaPlayer.stop();
            PlayerState.secondaryMediaPlayer.stop();
            PlayerState. crossfading = false;
        }

        // Register the shaking detector and the headset plug recogniser on the first start
        // command only; onDestroy unregisters them.
        if (!listenersRegistered) {
            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, intentFilter);
            listenersRegistered = true;
        }

        // Handler for next track, previous track and notify change events.
        PlayerState.mainHandler = new Handler(new Handler.Callback() {
            // Every message replays the song at currentIndex from the start, whatever the message
            // contains.
            public boolean handleMessage(Message message) {
                // Cancel crossfade if a track has been selected in the list view.
                if (PlayerState.crossfading) {
                    PlayerState.mediaPlayer.stop();
                    PlayerState.secondaryMediaPlayer.stop();
                    PlayerState.crossfading = false;
                }
                Song s = null;
                // Get current song.
                if ( playlist.size() > 0 ) {
                    s = (Song) playlist.get(currentIndex);
                }

                if ( s != null ) {
                    String path = s.getFilePath();
                    updateNotification();
                    try {
                        playSong(path, s);
                        // Refresh currently playing track indicator in the list views.
                        if (SongsFragment.instance != null) {
                            SongsFragment.instance
                                    .markPlayingSong(MusicService.this.getApplicationContext());
                        }
                        if (SongAdapter.instance != null) {
                            SongAdapter.instance
                                    .syncPlayingPosition(MusicService.this.getApplicationContext());
                        }
                        if (PlaylistAdapter.current != null) {
                            PlaylistAdapter.current
                                    .highlightCurrentSong(MusicService.this.getApplicationContext());
                        }

                        if (FolderSongsFragment.adapter != null) {
                            FolderSongsFragment.adapter
                                    .syncPlayingPosition(MusicService.this.getApplicationContext());
                            FolderSongsFragment.adapter.notifyDataSetChanged();
                        }
                        MainScreen.refreshAll();
                        // Update the song in the sliding panel.
                        NowPlaying.reloadSongDisplay();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                return false;
            }
        });

        try {
            // Priority 0 attaches the effects to this player's audio session. Each is made once,
            // on the first start command, and released in onDestroy. The constructors throw on
            // devices without these effects, and the fields are then left null.
            if (bassBoost == null) {
                bassBoost = new BassBoost(0, mediaPlayer.getAudioSessionId());
            }
            if (virtualizer == null) {
                virtualizer = new Virtualizer(0, mediaPlayer.getAudioSessionId());
            }
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        // apply player effects to the media player.
        if ( preferences.getBoolean("equilizer_on_off", true)) {
            if (bassBoost != null) {
                bassBoost.setEnabled(true);
                // BassBoost and Virtualizer strengths range from 0 to 1000; the stored int is
                // narrowed to short.
                bassBoost.setStrength((short) preferences.getInt("bbstrength", 0));
            }

            if (virtualizer != null) {
                virtualizer.setEnabled(true);
                virtualizer.setStrength((short) preferences.getInt("vstrength", 0));
            }
        }

        // Playback service handler for responding to notification buttons.
        PlayerState.serviceHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message) {
                // Cancel crossfade if a track has been selected in the list view.
                if (PlayerState.crossfading) {
                    PlayerState.mediaPlayer.stop();
                    PlayerState.secondaryMediaPlayer.stop();
                    PlayerState.crossfading = false;
                }
                // message.obj must be a String. Only "play" and "Pause" (case-insensitive) change
                // state; any other value just refreshes the notification and the UI.
                String str = (String) message.obj;
                if ( mediaPlayer == null ) {
                    return false;
                }
                // Play is pressed from the media notification.
                if ( str.equalsIgnoreCase("play" )) {
                    // Set playback flag.
                    PlayerState.paused = false;
                    if (lockScreenEnabled && preferences.getBoolean("prefLockScreen", true)) {
                        remoteControlClient
                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                    mediaPlayer.start();
                    if ( djModeEnabled ) {
                        playbackHandler.postDelayed(randomTrackRunnable, (PlayerState.djTimeLimit  * 1000 ));
                    }
                    // Pause is pressed from the media notification.
                } else if ( str.equalsIgnoreCase("Pause") ) {
                    PlayerState.paused = true;
                    if ( lockScreenEnabled && preferences.getBoolean("prefLockScreen", true) ) {
                        remoteControlClient
                                .setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    }
                    mediaPlayer.pause();
                    if ( djModeEnabled ) {
                        playbackHandler.removeCallbacks(randomTrackRunnable);
                    }
                }
                // Update notification.
                updateNotification();
                // Update UI in the main activity.
                try {
                    MainScreen.refreshPlayerViews();
                    NowPlaying.updatePlayButton();
                } catch (Exception ex) {
                }
                Log.d("TAG", "TAG Pressed: " + str);
                return false;
            }
        });

        applyEqualizerSettings();
        // START_STICKY asks the system to recreate the service after it is killed; see the
        // null-intent handling above.
        return START_STICKY;
    }

    public void applyEqualizerSettings() {
        if ( preferences.getBoolean("equilizer_on_off", true) ) {
            if ( EquaLizerScreen.getEqualizer() != null ) {
                EquaLizerScreen.getEqualizer().setEnabled(true);
            }

            try {
                // spinner_item is 1-based: item 3 selects preset 2. Any value outside the preset
                // range falls back to custom Settings JSON, stored under the key whose name is
                // kept in "presetname". A null equalizer throws here and is caught below.
                if ((preferences.getInt("spinner_item", 1) >= 1) && (preferences.getInt("spinner_item", 1) <= EquaLizerScreen.getEqualizer().getNumberOfPresets())) {
                    short userPreset = (short) (preferences.getInt("spinner_item", 1) - 1);
                    EquaLizerScreen.getEqualizer().usePreset(userPreset);

                } else {
                    Gson gson = new Gson();
                    String json = preferences.getString(preferences.getString("presetname", ""), "");
                    Equalizer.Settings eqSettings = new Equalizer.Settings();
                    eqSettings = gson.fromJson(json, Equalizer.Settings.class);
                    EquaLizerScreen.getEqualizer().setProperties(eqSettings);
                }
            } catch ( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service only works when started, not bound.
        return null;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after an error, so an error advances
        // like a finished track.
        return false;
    }

    public static BassBoost getBassBoost() {
        return bassBoost;
    }

    public static Virtualizer getVirtualizer() {
        return virtualizer;
    }

    @SuppressLint("NewApi")
    private void updateNotification() {

        // Only the upper bound is checked; currentIndex is assumed to be non-negative.
        if (currentIndex < playlist.size()) {
            // Get title, artist and album of the current song.
            String songName = ((Song) playlist.get(currentIndex)).getTitle();
            String artist = ((Song) playlist.get(currentIndex)).getArtist();
            String album_name = ((Song) playlist.get(currentIndex)).getAlbum();


            RemoteViews simpleContentView = new RemoteViews(getPackageName(), R.layout.status_bar);
            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);




            Bitmap bm = MusicUtils.getAlbumArt(getApplicationContext(), ((Song) playlist.get(currentIndex)).getAlbumId() );
            if (bm != null) {
                simpleContentView.setImageViewBitmap(R.id.status_bar_album_art, bm);
                expandedView.setImageViewBitmap(R.id.status_bar_album_art, bm);

            } else {
                simpleContentView.setImageViewResource(R.id.status_bar_album_art, R.drawable.cd);
                expandedView.setImageViewResource(R.id.status_bar_album_art, R.drawable.cd);
            }

            Intent notificationIntent = new Intent(this, MainScreen.class);
            notificationIntent.setAction(PlayerState.actionMain);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // Bind the button actions as well as the state of the play pause button.
            bindNotificationButtons(simpleContentView);
            bindNotificationButtons(expandedView);


            // Show the correct resource for playback state, toggle image.
            if (PlayerState.paused) {
                simpleContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_black_24dp);
                expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_play_arrow_black_24dp);
            } else {
                simpleContentView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);
                expandedView.setImageViewResource(R.id.status_bar_play, R.drawable.ic_pause_black_24dp);
            }

            // Assign song name and artist name.
            simpleContentView.setTextViewText(R.id.status_bar_track_name, songName);
            // A later call writes status_bar_artist_name again, so the expanded view shows the
            // artist, not this value.
            expandedView.setTextViewText(R.id.status_bar_artist_name,album_name);
            expandedView.setTextViewText(R.id.status_bar_track_name, songName);
            expandedView.setTextViewText(R.id.status_bar_artist_name, artist);

            expandedView.setTextViewText(R.id.status_bar_album_name, album_name);

            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notifi_icon)
                    .build()
            ;
            notification.contentView = simpleContentView;
            notification.bigContentView = expandedView;
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.mipmap.ic_launcher;
            notification.contentIntent = pendingIntent;

            // Start the notification in the foreground.
            startForeground(notificationId, notification);

        }
    }

    public void bindNotificationButtons(RemoteViews remoteView) {
        Intent prevIntent = new Intent(this,
                MusicService.class);
        prevIntent.setAction(PlayerState.actionPrev);
        // Every PendingIntent here uses request code 0, but each Intent has a different action, so
        // the system keeps them as separate PendingIntents rather than reusing one.
        PendingIntent prevPending = PendingIntent.getService(this,
                0, prevIntent, 0);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(PlayerState.actionStopForeground);
        PendingIntent stopPending = PendingIntent.getService(this, 0,
                stopIntent, 0);

        Intent pauseIntent = new Intent(this,
                MusicService.class);
        pauseIntent.setAction(PlayerState.actionPause);
        PendingIntent pausePending = PendingIntent.getService(this, 0,
                pauseIntent, 0);

        Intent nextIntent = new Intent(this,
                MusicService.class);
        nextIntent.setAction(PlayerState.actionNext);
        PendingIntent nextPending = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent playIntent = new Intent(this,
                MusicService.class);
        playIntent.setAction(PlayerState.actionPlay);
        PendingIntent playPending = PendingIntent.getService(this, 0,
                playIntent, 0);

        remoteView.setOnClickPendingIntent(R.id.status_bar_play, playPending);
        // Both calls target status_bar_play and the later one replaces the first, so the button
        // always sends actionPause, which onStartCommand treats as a play/pause toggle.
        remoteView.setOnClickPendingIntent(R.id.status_bar_play, pausePending);
        remoteView.setOnClickPendingIntent(R.id.status_bar_next, nextPending);
        remoteView.setOnClickPendingIntent(R.id.status_bar_prev, prevPending);
        remoteView.setOnClickPendingIntent(R.id.status_bar_collapse, stopPending);

    }

    public void playSong(String songPath, Song song) {
        try {
            if (lockScreenEnabled && preferences.getBoolean("prefLockScreen", true)) {
                updateLockScreenMetadata(song);
                if (remoteControlClient != null) {
                    remoteControlClient
                            .setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                }
            }

            // MediaPlayer requires this order: reset returns to the idle state, setDataSource and
            // a synchronous prepare follow, and only then can start be called.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(songPath);
            mediaPlayer.prepare();
            mediaPlayer.start();

            // The playlist and position are saved with commit, which writes synchronously, so they
            // can be restored on a later launch.
            preferencesEditor.putLong("songid",
                    ((Song) playlist.get(currentIndex)).getId());

            Gson gson = new Gson();
            preferencesEditor.putString("jsonCurlist", gson.toJson(playlist));
            preferencesEditor.putInt("position", currentIndex);
            preferencesEditor.commit();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        mediaPlayer.stop();
        mediaPlayer.release();

        return false;
    }

    @SuppressWarnings("deprecation")
    private void registerMediaButton() {

        mediaButtonComponent = new ComponentName(getApplicationContext(),
                new NotificationBroadcast().getClassName());
        // The client is created and registered only once; the transport flags are set again on
        // every call.
        if (remoteControlClient == null) {
            audioManager
                    .registerMediaButtonEventReceiver(mediaButtonComponent);

            Intent mediaButtonIntent = new Intent(
                    Intent.ACTION_MEDIA_BUTTON);

            mediaButtonIntent.setComponent(mediaButtonComponent);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    this, 0, mediaButtonIntent, 0);


            remoteControlClient = new RemoteControlClient(mediaPendingIntent);
            audioManager.registerRemoteControlClient(remoteControlClient);
        }

        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
        );

    }

    // Update lock screen controls.
    private void updateLockScreenMetadata(Song s) {

        // Lock screen client is not registered, do not execute method.
        if (remoteControlClient == null) {
            return;
        }

        // Get metadata editor and clear previous data.
        RemoteControlClient.MetadataEditor mediaEditor = remoteControlClient.editMetadata(true);

        // Update all the album information from the song.
        mediaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, s.getAlbum());
        mediaEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, s.getArtist());
        mediaEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, s.getTitle());

        // Bitmap used to display album art.
        albumArt = MusicUtils.getAlbumArt(getApplicationContext(), s.getAlbumId());
        mediaEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, albumArt);

        mediaEditor.apply();
    }



    // Pause playback when audio focus is lost for good.
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss pauses playback; transient focus losses are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            MediaControls.pause();
        }
    }

    // Called when file has finished playing.
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Repeat the same track at the end of playback is enabled.
        if ( repeatSong ) {
            // Repeat song.
            Song s = (Song) playlist.get(currentIndex);
            // Increase play count by one.
            if ( MusicDatabase.getInstance(getApplicationContext()).hasPlayCount(s.getFilePath())) {
                // Play counts are keyed by the file path, the same value passed to playSong.
                MusicDatabase.getInstance(getApplicationContext()).incrementPlayCount(s.getFilePath());
            } else {
                MusicDatabase.getInstance(getApplicationContext()).addMostPlayed(s.getFilePath(), 1);
            }

            playSong(s.getFilePath(), s);

            // Shuffle mode.
        } else if ( shuffleMode ) {
            // Get a random track index when shuffle is enabled.
            Random rand = new Random();
            try {
                // On an empty playlist nextInt throws, and the index falls back to 0.
                currentIndex = rand.nextInt(playlist.size());
            } catch (Exception ex) {
                ex.printStackTrace();
                currentIndex = 0;
            }
            // Set the current song position.
            if ( NowPlaying.instance != null ) {
                NowPlaying.instance.setCurrentSong(currentIndex);
            } else {
                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
            }

            // Continue playing the playlist.
        } else {
            // Check if part playing is enabled.
            if ( NowPlaying.partPlaying ) {
                // Nothing to do while part playing.



                // If the player is open.
            } else if ( NowPlaying.instance != null ) {
                // Go to the next track in the list.
                if ( currentIndex < playlist.size() - 1 ) {
                    currentIndex += 1;
                }
                // Set the current song position.
                NowPlaying.instance.setCurrentSong(currentIndex);
            }
            // If the player is closed, play the next song.
            else {
                // Play next song
                MediaControls.skipNext(getApplicationContext());
            }
        }
    }

    // Pauses playback when the headset is unplugged.
    public class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!action.equals(Intent.ACTION_HEADSET_PLUG)) {
                return;
            }
            // ACTION_HEADSET_PLUG is a sticky broadcast, so registerReceiver delivers the current
            // state right away. Because headsetState starts at 0, an unplugged report received
            // before any plug-in does not pause playback.
            boolean connectedHeadset = (intent.getIntExtra("state", 0) == 1);

            if (connectedHeadset) {
                // Headset is connected.
                headsetState = 1;

            } else {
                // Headset is disconnected.
                if (MusicService.mediaPlayer != null && headsetState != 0) {
                    MediaControls.pause();
                }
                headsetState = 0;
            }
        }
    }

    public static void scheduleSleepTimer() {
        if (RightMenufragment.playLastPrefs.getBoolean("playlast", false)) {
            // The delay is minutes * 60 * 1000 in int arithmetic, e.g. 30 minutes gives 1,800,000
            // ms. Above 35,791 minutes the product wraps around. With "playlast" set, the longer
            // of the timer and the current track's duration is used.
            if (((RightMenufragment.sleepMinutes * 60) * 1000) > mediaPlayer.getDuration()) {
                playbackHandler.postDelayed(sleepTimerRunnable, ((RightMenufragment.sleepMinutes * 60) * 1000));
            } else {
                playbackHandler.postDelayed(sleepTimerRunnable, mediaPlayer.getDuration());
            }
        } else {
            playbackHandler.postDelayed(sleepTimerRunnable, ((RightMenufragment.sleepMinutes * 60) * 1000));
        }

    }

}
