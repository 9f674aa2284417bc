/*
 * Shows the song at MusicService.currentIndex and keeps the screen in step with the service
 * through shared static state: currentIndex, playlist, PlayerState.paused and mediaPlayer.
 * setCurrentSong sets the index and, unless suppressUpdates is true, either starts the service or
 * messages PlayerState.mainHandler. reloadSongDisplay and updatePlayButton are static, so other
 * classes can refresh the open screen through instance and do nothing while it is closed. While
 * the screen is resumed, progressUpdater polls the player once a second to fill the seek bar and
 * the times. The art pager has one page per playlist entry, and showingSong separates the pager
 * following the song from a user swipe.
 */
package com.fenbezo.musicplayer.musicplay;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.demodslv.ClickablePlaylistFragment;
import com.fenbezo.musicplayer.format.TimeFormatter;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

/**
 * The player screen for MusicService.playlist[MusicService.currentIndex]: album art carousel,
 * song info, position, controls and the play queue. instance is null while it is closed.
 */
public class NowPlaying extends AppCompatActivity implements View.OnClickListener {

    public static NowPlaying instance;
    public static TextView songNumberText;
    public static boolean djShuffleOn;
    public static boolean partPlaying;
    /**
     * True while the queue has already asked the service to play the song it passes to
     * setCurrentSong.
     */
    public static boolean suppressUpdates;

    TextView titleText, artistText, positionText, durationText;
    ImageView playButton;
    SeekBar seekBar;
    ToggleButton shuffleButton, repeatButton;
    ViewPager artPager;
    ViewFlipper artFlipper;
    ArtPagerAdapter artAdapter;
    /**
     * True only while showSong moves the pager, so onPageSelected ignores that move.
     */
    boolean showingSong;
    TimeFormatter timeFormatter = new TimeFormatter();
    Handler progressHandler = new Handler();

    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            showProgress();
            // Reposts itself once a second until onPause removes it.
            progressHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nowplaying);
        instance = this;
        ActivityTracker.trackActivity(this);

        titleText = (TextView) findViewById(R.id.nowplaying_title);
        artistText = (TextView) findViewById(R.id.nowplaying_artist);
        songNumberText = (TextView) findViewById(R.id.nowplaying_song_number);
        positionText = (TextView) findViewById(R.id.nowplaying_position);
        durationText = (TextView) findViewById(R.id.nowplaying_duration);
        playButton = (ImageView) findViewById(R.id.nowplaying_play);
        seekBar = (SeekBar) findViewById(R.id.nowplaying_seekbar);
        shuffleButton = (ToggleButton) findViewById(R.id.nowplaying_shuffle);
        repeatButton = (ToggleButton) findViewById(R.id.nowplaying_repeat);
        artPager = (ViewPager) findViewById(R.id.nowplaying_pager);
        artFlipper = (ViewFlipper) findViewById(R.id.nowplaying_flipper);

        playButton.setOnClickListener(this);
        findViewById(R.id.nowplaying_prev).setOnClickListener(this);
        findViewById(R.id.nowplaying_next).setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar's scale is milliseconds, because showProgress sets its max to the
                // duration, so progress goes straight to seekTo. Only the end of a drag seeks, not
                // every step of it.
                if (MusicService.mediaPlayer != null)
                    MusicService.mediaPlayer.seekTo(seekBar.getProgress());
            }
        });

        artAdapter = new ArtPagerAdapter();
        // Keeps two pages on each side of the current one alive.
        artPager.setOffscreenPageLimit(2);
        artPager.setAdapter(artAdapter);
        artPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only a swipe plays the page's song, not the pager following the current song.
                if (!showingSong && position != MusicService.currentIndex)
                    setCurrentSong(position);
            }
        });

        BannerAds.showNativeBanner((LinearLayout) findViewById(R.id.native_ad_container), null);

        // On recreation, such as a rotation, the fragment manager restores the queue fragment, and
        // the intent's start position is not applied again, so the song is not restarted.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.nowplaying_queue, new ClickablePlaylistFragment())
                    .commit();
            // Starters that have just filled the playlist pass where to start playing.
            if (getIntent().hasExtra("cursor_position")) {
                setCurrentSong(getIntent().getIntExtra("cursor_position", 0));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PlayerState.appVisible follows this screen's resume and pause.
        PlayerState.appVisible = true;
        shuffleButton.setChecked(MusicService.shuffleMode);
        repeatButton.setChecked(MusicService.repeatSong);
        reloadSongDisplay();
        updatePlayButton();
        // Posting right away shows the position at once rather than after the first second.
        progressHandler.post(progressUpdater);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PlayerState.appVisible = false;
        progressHandler.removeCallbacks(progressUpdater);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer NowPlaying may already have replaced instance, so the field is cleared only
        // while it still points here.
        if (instance == this)
            instance = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nowplaying_play:
                // With no service running, play starts it and clears paused. Otherwise the button
                // toggles between play and pause according to PlayerState.paused.
                if (!MusicUtils.isServiceRunning(MusicService.class.getName(), this)) {
                    PlayerState.paused = false;
                    MusicUtils.startMusicService(this);
                } else if (PlayerState.paused) {
                    MediaControls.play();
                } else {
                    MediaControls.pause();
                }
                updatePlayButton();
                break;
            case R.id.nowplaying_prev:
                MediaControls.skipPrevious(this);
                updatePlayButton();
                break;
            case R.id.nowplaying_next:
                MediaControls.skipNext(this);
                updatePlayButton();
                break;
            case R.id.nowplaying_shuffle:
                // The toggle has already flipped its checked state when onClick runs, so its new
                // state is copied into the service flag.
                MusicService.shuffleMode = shuffleButton.isChecked();
                break;
            case R.id.nowplaying_repeat:
                MusicService.repeatSong = repeatButton.isChecked();
                break;
        }
    }

    /**
     * Goes to playlist[index]: the service plays it (unless suppressUpdates) and the screen
     * shows it.
     */
    public void setCurrentSong(int index) {
        // The index is set even when updates are suppressed, so the screen shows the song that the
        // queue has already started.
        MusicService.currentIndex = index;
        if (!suppressUpdates) {
            PlayerState.paused = false;
            if (!MusicUtils.isServiceRunning(MusicService.class.getName(), this)) {
                MusicUtils.startMusicService(this);
            } else {
                try {
                    // An empty message to the main handler is the same signal shufflePlaylist
                    // sends to a running service after changing currentIndex. Any exception, such
                    // as one from a null handler, is only logged.
                    PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        reloadSongDisplay();
        updatePlayButton();
    }

    public static void reloadSongDisplay() {
        if (instance != null)
            instance.showSong();
    }

    /**
     * paused true shows "playn", false shows "pausen".
     */
    public static void updatePlayButton() {
        if (instance != null) {
            if (PlayerState.paused) {
                instance.playButton.setBackgroundResource(R.drawable.playn);
            } else {
                instance.playButton.setBackgroundResource(R.drawable.pausen);
            }
        }
    }

    /**
     * Alternates the album art with the ad view once an ad is shown.
     */
    public static void setAutoFlip(boolean on) {
        if (instance != null) {
            if (on) {
                instance.artFlipper.startFlipping();
            } else {
                instance.artFlipper.stopFlipping();
            }
        }
    }

    void showSong() {
        // An index past the end, for example after the playlist shrank, leaves the previous text
        // in place.
        if (MusicService.currentIndex < MusicService.playlist.size()) {
            Song song = (Song) MusicService.playlist.get(MusicService.currentIndex);
            titleText.setText(song.getTitle());
            artistText.setText(song.getArtist());
            // Shown one-based, so index 0 of 12 songs reads "1/12".
            songNumberText.setText((MusicService.currentIndex + 1) + "/" + MusicService.playlist.size());
            // The page listener runs during setCurrentItem, so the flag is set before that call
            // and cleared after it.
            showingSong = true;
            // count changes only here, next to notifyDataSetChanged, as PagerAdapter needs before
            // the pager sees a new page count.
            artAdapter.count = MusicService.playlist.size();
            artAdapter.notifyDataSetChanged();
            artPager.setCurrentItem(MusicService.currentIndex);
            showingSong = false;
        }
    }

    void showProgress() {
        // The playlist check skips polling when nothing is queued. A player in a state that cannot
        // report its time throws IllegalStateException, which is only logged.
        if (MusicService.mediaPlayer != null && !MusicService.playlist.isEmpty()) {
            try {
                // Both values are in milliseconds, the same scale the seek bar uses.
                int duration = MusicService.mediaPlayer.getDuration();
                int position = MusicService.mediaPlayer.getCurrentPosition();
                seekBar.setMax(duration);
                seekBar.setProgress(position);
                positionText.setText(timeFormatter.formatDuration(position));
                durationText.setText(timeFormatter.formatDuration(duration));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * count is the playlist size when the screen last showed a song, so the pager only sees
     * the playlist change together with notifyDataSetChanged().
     */
    class ArtPagerAdapter extends PagerAdapter {
        int count;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView art = new ImageView(NowPlaying.this);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The bound guards pages built from a count larger than the current playlist. Such
            // pages stay blank.
            if (position < MusicService.playlist.size())
                MainScreen.loadAlbumArt(NowPlaying.this, art, ((Song) MusicService.playlist.get(position)).getAlbumId());
            container.addView(art);
            return art;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt on every change, as the queue can be reordered.
            return POSITION_NONE;
        }
    }
}
