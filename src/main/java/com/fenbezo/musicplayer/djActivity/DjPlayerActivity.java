/*
 * Runs a two-deck DJ screen on top of the two shared players in PlayerState: mediaPlayer is deck
 * one, secondaryMediaPlayer is deck two, and each deck plays the song at its index in
 * PlayerState.djSongs. onCreate binds the views, fills djSongs if it is empty, and wires the
 * crossfader, the two volume faders and the two progress bars. Clicks then play, pause or stop a
 * deck, or open the title picker, whose choice comes back through onItemSelected. When a track
 * ends, onCompletion moves that deck to the next song. One handler loop, started by playTrack or
 * by onCreate, refreshes both progress bars each second until onDestroy removes it, and onPause
 * and onDestroy stop both players through resetPlayback.
 */
package com.fenbezo.musicplayer.djActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.equalizer.VerticalSeekBarNew;
import com.fenbezo.musicplayer.format.TimeFormatter;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;
import com.fenbezo.musicplayer.util.SearchListDialogFragment;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * DJ ACTIVITY
 */

public class DjPlayerActivity extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, View.OnClickListener, SearchListDialogFragment.OnItemSelectedListener {
    /**
     * Positions in PlayerState.djSongs for each deck; static, so they outlive a recreated
     * activity.
     */
    public static int deckOneIndex, deckTwoIndex;
    /**
     * Set in onCreate and passed as the Context when updateTrackViews loads cover art.
     */
    public static DjPlayerActivity instance;
    public TextView duration2;
    public static ImageView play1, play2;
    public static SeekBar progress1, progress2, crossfader;
    ImageView stop;
    /**
     * True only after the play button paused that deck, which tells a resume through start() apart
     * from a fresh load through playTrack; resetPlayback clears both.
     */
    private boolean paused1 = false, paused2 = false;
    public static RoundedImageView coverArt1;
    public static RoundedImageView coverArt2;
    public static TextView artist1, artist2, title1, title2;
    public RelativeLayout twoInnerLayout;
    public RelativeLayout seek_top_lay1;
    public RelativeLayout seek_top_lay2;
    private TimeFormatter positionCalculator;
    private List<String> songTitles;
    private SearchListDialogFragment songPickerDialog;
    static boolean deckOneActive = false, deckTwoActive = false;
    VerticalSeekBarNew vol1, vol2;
    public TextView duration1;
    /**
     * Chooses which deck the picker's selection loads: the two top-bar clicks set it just before
     * the dialog opens, and onItemSelected reads it.
     */
    boolean pickingDeckOne = false;
    // Runs the one progress update loop, which serves both decks until onDestroy removes it.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps startProgressUpdates from posting a second loop; nothing clears it, so at most one
     * loop runs per activity instance.
     */
    private boolean progressUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dj);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        instance = this;
        ActivityTracker.trackActivity(instance);

        initViews();
        title1.setSelected(true);
        title2.setSelected(true);

        // Songs are loaded only when the shared list is empty, so a list already in PlayerState
        // keeps its order and the static deck indexes still point into it.
        if(PlayerState.djSongs.size() < 1){
            PlayerState.djSongs = MusicUtils.getAllSongs(this);
        }

        // The views read the songs at both deck indexes; with one song or none they keep what the
        // layout set.
        if (PlayerState.djSongs.size() > 1) {
            updateTrackViews();
        }

        // Only deck one is checked here; for a deck that starts later, playTrack starts the loop.
        if (PlayerState.mediaPlayer.isPlaying())
            startProgressUpdates();
        /**
         * Crossfader: the lower half sets deck one's volume, the upper half deck two's
         */
        crossfader.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The lower half drives deck one only and the upper half deck two only, so the
                // other deck keeps its last volume. Example: progress 25 gives 1 - ln 25 / ln 50 =
                // 1 - 3.219/3.912, about 0.18; 0 gives 0, and 49 gives 1.
                if(progress < 51){
                    float level1 = (float) (1 - Math.log(50 - progress) / Math.log(50));
                    PlayerState.mediaPlayer.setVolume(level1, level1);
                } else {
                    // Example: 51 gives ln 1 = 0, so level 1, and 100 gives ln 50 / ln 50, so
                    // level 0; deck two fades out toward the right end.
                    float level2 = (float) (1 - Math.log(progress - 50) / Math.log(50));
                    PlayerState.secondaryMediaPlayer.setVolume(level2, level2);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The range and the full position are set before the listeners are attached, so this
        // start-up setProgress does not change either player's volume.
        vol1.setMax(100);
        vol2.setMax(100);
        vol1.setProgress(100);
        vol2.setProgress(100);
        vol1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 90 gives 1 - ln 10 / ln 100 = 0.5; 0 gives 0 and 99 gives 1.
                float level = (float) (1 - Math.log(100 - progress) / Math.log(100));
                PlayerState.mediaPlayer.setVolume(level, level);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        vol2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float level = (float) (1 - Math.log(100 - progress) / Math.log(100));
                PlayerState.secondaryMediaPlayer.setVolume(level, level);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        progress1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the finger lifts, not on every move; the bar's progress and deck
                // one's duration go to positionCalculator, and the player seeks to the result.
                int currentDuration = PlayerState.mediaPlayer.getDuration();
                int newPosition = positionCalculator.percentOfDuration(seekBar.getProgress(), currentDuration);
                PlayerState.mediaPlayer.seekTo(newPosition);
            }
        });

        progress2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same seek as deck one, applied to the secondary player.
                int currentDuration = PlayerState.secondaryMediaPlayer.getDuration();
                int newPosition = positionCalculator.percentOfDuration(seekBar.getProgress(), currentDuration);
                PlayerState.secondaryMediaPlayer.seekTo(newPosition);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        deckOneActive = false;
        deckTwoActive = false;
        // Leaving the screen stops both decks and clears their progress, so this screen's playback
        // does not go on behind another one.
        resetPlayback();

        PlayerState.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        PlayerState.appVisible = true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        deckOneActive = false;
        deckTwoActive = false;
        resetPlayback();
        // Drops the pending progress runnable, so the loop stops re-posting itself once the
        // activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @SuppressLint("NewApi")
    void initViews() {
        // Both shared players report their ends to this activity, and onCompletion tells them
        // apart by identity.
        PlayerState.mediaPlayer.setOnCompletionListener(this);
        PlayerState.secondaryMediaPlayer.setOnCompletionListener(this);

        positionCalculator = new TimeFormatter();

        twoInnerLayout = (RelativeLayout) findViewById(R.id.two_inner);

        seek_top_lay1 = (RelativeLayout) findViewById(R.id.seek_top_lay);
        seek_top_lay1.setOnClickListener(this);
        seek_top_lay2 = (RelativeLayout) findViewById(R.id.seek_top_lay2);
        seek_top_lay2.setOnClickListener(this);
        songTitles = new ArrayList<>();
        // The picker is built once with this list; onClick refills the list with the current
        // titles before each show.
        songPickerDialog = SearchListDialogFragment.newInstance(songTitles);
        songPickerDialog.setSelectionCallback(this);

        crossfader = (SeekBar) findViewById(R.id.vol);
        // The centre position is set before the crossfader listener exists, so no volume changes
        // here.
        crossfader.setProgress(50);
        progress1 = (SeekBar) findViewById(R.id.prog1);
        progress2 = (SeekBar) findViewById(R.id.prog2);
        play1 = (ImageView) findViewById(R.id.play1);
        play1.setOnClickListener(this);
        play2 = (ImageView) findViewById(R.id.play2);
        play2.setOnClickListener(this);
        stop = (ImageView) findViewById(R.id.stop);
        stop.setOnClickListener(this);
        coverArt1 = (RoundedImageView) findViewById(R.id.djpad1);
        coverArt2 = (RoundedImageView) findViewById(R.id.djpad2);
        artist1 = (TextView) findViewById(R.id.singer1);
        artist2 = (TextView) findViewById(R.id.singer2);
        title1 = (TextView) findViewById(R.id.song_title1);
        title2 = (TextView) findViewById(R.id.song_title2);
        duration1 = (TextView) findViewById(R.id.duration1);
        duration2 = (TextView) findViewById(R.id.duration2);
        vol1 = (VerticalSeekBarNew) findViewById(R.id.vol1);
        vol2 = (VerticalSeekBarNew) findViewById(R.id.vol2);
    }

    /**
     * Restarts the given player with the file at location and starts the progress updates
     */
    public void playTrack(MediaPlayer player, String location) {
        try {
            // reset, setDataSource, prepare, start follows MediaPlayer's state order: reset
            // returns the player to Idle from any state, so a deck that is playing, paused or
            // stopped can take a new file.
            player.reset();
            player.setDataSource(location);
            // prepare is synchronous, so the calling thread, here the main thread for clicks and
            // completions, waits while the file opens.
            player.prepare();
            player.start();
            // Only a track that loaded starts the progress updates and the crossfade.
            startProgressUpdates();
            PlayerState.crossfading = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows title, artist and cover for the songs at deckOneIndex and deckTwoIndex, so both
     * indexes must be valid positions in djSongs or the get calls throw.
     */
    public void updateTrackViews() {
        title1.setText(((Song) PlayerState.djSongs.get(deckOneIndex)).getTitle());
        title2.setText(((Song) PlayerState.djSongs.get(deckTwoIndex)).getTitle());

        Bitmap art1 = loadCover(coverArt1, instance, ((Song) PlayerState.djSongs.get(deckOneIndex)).getFilePath());
        Bitmap art2 = loadCover(coverArt2, instance, ((Song) PlayerState.djSongs.get(deckTwoIndex)).getFilePath());

        // A null cover keeps whatever image the view already shows.
        if(art1 != null)
            coverArt1.setImageBitmap(art1);
        if(art2 != null)
            coverArt2.setImageBitmap(art2);

        artist1.setText(((Song) PlayerState.djSongs.get(deckOneIndex)).getArtist());
        artist2.setText(((Song) PlayerState.djSongs.get(deckTwoIndex)).getArtist());

        // Icons follow isPlaying, so a paused or stopped deck shows the play icon.
        if (PlayerState.mediaPlayer.isPlaying()) {
            play1.setImageResource(R.drawable.dj_pause);
        } else {
            play1.setImageResource(R.drawable.dj_play);
        }

        if (PlayerState.secondaryMediaPlayer.isPlaying()) {
            play2.setImageResource(R.drawable.dj_pause);
        } else {
            play2.setImageResource(R.drawable.dj_play);
        }
    }

    /**
     * Update timer on seekbar
     */
    void startProgressUpdates() {
        // A second call while the loop runs returns here, so repeated playTrack calls do not speed
        // up the refresh.
        if (progressUpdating)
            return;
        progressUpdating = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int progressPercentage1 = 0, progressPercentage2 = 0;
                try {
                    // Integer percentage, for example 45000 ms of 180000 ms gives 4500000 / 180000
                    // = 25; the product stays within int range for positions up to about 21.4
                    // million ms.
                    if (PlayerState.mediaPlayer.isPlaying())
                    progressPercentage1 = PlayerState.mediaPlayer.getCurrentPosition() * 100 / PlayerState.mediaPlayer
                            .getDuration();
                    if (PlayerState.secondaryMediaPlayer.isPlaying())
                    progressPercentage2 = PlayerState.secondaryMediaPlayer.getCurrentPosition()
                            * 100 / PlayerState.secondaryMediaPlayer.getDuration();
                } catch (Exception e) {
                    // A zero duration makes the division throw; both percentages stay 0 if deck
                    // one's line throws, since deck two's line is then skipped, and any playing
                    // deck's bar is set to 0 for that tick.
                    e.printStackTrace();
                }

                // Displaying time completed playing
                if (PlayerState.mediaPlayer.isPlaying()) {
                    duration1.setText(positionCalculator.formatDuration(PlayerState.mediaPlayer.getCurrentPosition()));
                    progress1.setProgress(progressPercentage1);
                }
                // Displaying time completed playing
                if (PlayerState.secondaryMediaPlayer.isPlaying()) {
                    duration2.setText(positionCalculator.formatDuration(PlayerState.secondaryMediaPlayer.getCurrentPosition()));
                    progress2.setProgress(progressPercentage2);
                }
                // Run again after 1000 milliseconds
                mHandler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity, and
     * returns null for a null context or a chain with none.
     */
    private Activity findActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return findActivity(((ContextWrapper) context).getBaseContext());
        } else {
            return null;
        }
    }

    @Override
    public void onItemSelected(Object item, int index) {
        // The choice is matched back by title, so with duplicate titles the earliest song in
        // djSongs wins; with no match nothing plays and the views stay as they were.
        for (int i = 0; i < PlayerState.djSongs.size(); i++) {
            if (item.equals(((Song) PlayerState.djSongs.get(i)).getTitle())) {
                if (pickingDeckOne) {
                    playTrack(PlayerState.mediaPlayer, ((Song) PlayerState.djSongs.get(i)).getFilePath());
                    deckOneIndex = i;
                } else {
                    playTrack(PlayerState.secondaryMediaPlayer, ((Song) PlayerState.djSongs.get(i)).getFilePath());
                    deckTwoIndex = i;
                }

                // Runs after the deck index is set, so the deck shows the newly chosen song.
                updateTrackViews();
                break;
            }
        }
    }
    @Override
    public void onCompletion(MediaPlayer player) {
        // Any player other than the primary one is handled as deck two.
        if (player.equals(PlayerState.mediaPlayer)){
            // Example: with 10 songs, index 8 moves to 9 and plays; at index 9 the deck stops on
            // the last song.
            if (deckOneIndex < (PlayerState.djSongs.size() - 1)) {
                deckOneIndex += 1;
                playTrack(PlayerState.mediaPlayer, ((Song) PlayerState.djSongs.get(deckOneIndex)).getFilePath());
            } else {
                // The index stays on the last song; since paused1 is false, a later play press
                // loads it again through playTrack.
                PlayerState.mediaPlayer.stop();
            }

        } else{
            if(deckTwoIndex < (PlayerState.djSongs.size() - 1)){
                deckTwoIndex += 1;
                playTrack(PlayerState.secondaryMediaPlayer, ((Song) PlayerState.djSongs.get(deckTwoIndex)).getFilePath());
            } else {
                PlayerState.secondaryMediaPlayer.stop();
            }
        }
        updateTrackViews();
    }

    /**
     * Handles the deck buttons; the top bars open a list of song titles
     * to pick the track for that deck
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play1:
                // Playing pauses; otherwise a deck paused here resumes where it was, and a deck
                // that never started, or was stopped, loads its song from the start.
                if (PlayerState.mediaPlayer.isPlaying()) {
                    PlayerState.mediaPlayer.pause();
                    paused1 = true;
                } else {
                    // Resume song
                    if (paused1) {
                        PlayerState.mediaPlayer.start();
                        paused1 = false;
                    } else if (deckOneIndex < PlayerState.djSongs.size()) {
                        // Start the selected song
                        playTrack(PlayerState.mediaPlayer, ((Song) PlayerState.djSongs.get(deckOneIndex)).getFilePath());
                    }
                }
                break;
            case R.id.play2:
                if (PlayerState.secondaryMediaPlayer.isPlaying()) {
                    PlayerState.secondaryMediaPlayer.pause();
                    paused2 = true;

                } else {
                    // Resume song
                    if (paused2) {
                        PlayerState.secondaryMediaPlayer.start();
                        paused2 = false;
                    } else if (deckTwoIndex < PlayerState.djSongs.size()) {
                        playTrack(PlayerState.secondaryMediaPlayer, ((Song) PlayerState.djSongs.get(deckTwoIndex)).getFilePath());
                    }
                }
                break;

            case R.id.seek_top_lay:
                /*** Pop open song selection ***/
                pickingDeckOne = true;
                // Titles are rebuilt on each open, so the picker lists djSongs in its current
                // order.
                songTitles.clear();
                for (int i = 0; i < PlayerState.djSongs.size(); i++) {
                    songTitles.add(((Song) PlayerState.djSongs.get(i)).getTitle());
                }
                // findActivity returns this activity at once, since it is an Activity; the dialog
                // is shown on its framework FragmentManager.
                songPickerDialog.show(findActivity(this).getFragmentManager(), "TAG");
                break;
            case R.id.seek_top_lay2:
                pickingDeckOne = false;
                songTitles.clear();
                for (int i = 0; i < PlayerState.djSongs.size(); i++) {
                    songTitles.add(((Song) PlayerState.djSongs.get(i)).getTitle());
                }
                songPickerDialog.show(findActivity(this).getFragmentManager(), "TAG");
                break;
            case R.id.stop:

                // Stops both decks and clears their progress and flags, the same reset that
                // onPause and onDestroy do.
                resetPlayback();
                break;
        }
        // Runs after every click so the play/pause icons follow the players' state; with no songs
        // there is nothing to show.
        if (!PlayerState.djSongs.isEmpty())
            updateTrackViews();
    }
    /**
     * Reads the file's embedded picture through MediaMetadataRetriever and decodes it; a file with
     * no picture gets the default pad drawable.
     */
    Bitmap loadCover(RoundedImageView view, Context c, String path) {

        MediaMetadataRetriever metaRetriver = null;
        try {
            metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(c, Uri.parse(path));
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // getEmbeddedPicture returns null when the file has no embedded image.
        byte[] art = metaRetriver.getEmbeddedPicture();
        Bitmap songImage = null;
        try {
            if (metaRetriver.getEmbeddedPicture() == null) {
                songImage = BitmapFactory.decodeResource(c.getResources(), R.drawable.djpad_new);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPurgeable = true;
                // The embedded bytes are decoded whole into a Bitmap.
                songImage = BitmapFactory.decodeByteArray(art, 0, art.length,
                        options);
            }
            // release frees the retriever once the picture has been read.
            metaRetriver.release();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Null when decoding threw; updateTrackViews then keeps the old image.
        return songImage;
    }

    private void resetPlayback(){
        // Stops only a player that is playing or was paused here. Clearing the paused flags
        // afterwards sends the next play press through playTrack, which resets and prepares the
        // stopped player before start.
        if (PlayerState.mediaPlayer.isPlaying() || paused1)
            PlayerState.mediaPlayer.stop();
        if (PlayerState.secondaryMediaPlayer.isPlaying() || paused2)
            PlayerState.secondaryMediaPlayer.stop();
        paused1 = paused2 = false;
        progress1.setProgress(0);
        progress2.setProgress(0);

        // The time labels go back to their zero placeholder along with the bars.
        duration1.setText("00.00");
        duration2.setText("00.00");
        PlayerState.crossfading = false;
    }
}
