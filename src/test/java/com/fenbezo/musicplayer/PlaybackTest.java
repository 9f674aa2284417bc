/*
 * Drives the app's playback paths end to end under Robolectric, checking results through the
 * player's data source, its play state, its position and the static queue state that the tests and
 * the app share. Before each test, `library()` writes three 20-second tagged MP3s, installs them
 * into the media store and the player shadows, and resets the static mode flags. Tests then act
 * through activities, broadcasts, notification views and the right-hand menu. `idle` advances the
 * main looper clock and drains background tasks. `runService` delivers the start intent the app
 * queued to one reused `ServiceController`, so the service keeps its state from one command to the
 * next.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static com.fenbezo.musicplayer.service.MusicService.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.*;
import android.hardware.*;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.RightMenufragment;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Playback: the service, NowPlaying and its queue, the notification, media keys, interruptions, the right menu. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTest {
    /**
     * Song i's file path in title order (Alpha, Bravo, Charlie), which is also the order that
     * `play()` sorts the queue into.
     */
    String[] paths = new String[3];
    /**
     * Built on the first `runService` call and reused afterwards, so every later start command,
     * and `destroy()`, reaches the same service instance.
     */
    ServiceController<MusicService> service;
    SharedPreferences prefs;

    @Before
    public void library() throws Exception {
        // Each song lasts 20 seconds and has artist "Artist" and album "Album". The titles are
        // what `play()` sorts on and what `row()` looks up.
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            paths[i] = MediaLibrary.song(music, titles[i] + ".mp3", 20, titles[i], "Artist", "Album").getPath();
        }
        // Installing after writing the files lets the scan see all three songs and gives the
        // shadow player each song's duration, so a song ends after about 20 simulated seconds.
        MediaLibrary.install(music);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both first-run flags are set to false before any activity is built, so every
        // `MainScreen` in these tests starts with that state.
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        // These static flags outlive a single test, so a mode left on by an earlier test would
        // otherwise change how this one plays.
        shuffleMode = repeatSong = djModeEnabled = sleepTimerEnabled = false;
        NowPlaying.instance = null;
        // The stream starts at volume 1; the fade tests raise it to 10 themselves so there is room
        // to step down.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(1);
    }

    void idle(long ms) {
        // Advancing the clock runs main-thread posts that fall due within `ms`. `settle` then
        // drains queued background tasks and what they post back. `idle(0)` only flushes work that
        // is already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        MediaLibrary.settle();
    }

    /** Runs the start command the app last sent, as the system does, the service then counting as running. */
    void runService() {
        // Takes the oldest start intent the app queued; the assert fails the test when the app
        // sent none.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("service not started", intent);
        // Registering a running `MusicService` with the `ActivityManager` shadow means code that
        // lists running services finds it, as it would on a device after `startService`.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        if (service == null) {
            service = Robolectric.buildService(MusicService.class, intent).create();
        }
        // Delivers the intent to `onStartCommand` with flags 0 and start id 1; the following
        // `idle(0)` lets the work it posts run.
        service.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    /** The three songs in title order as the queue, song i playing. */
    void play(int i) {
        // `getAllSongs` reads the three installed songs. Sorting by title makes indexes 0, 1 and 2
        // match `paths`, so `play(1)` plays Bravo.
        playlist = MusicUtils.getAllSongs(app);
        Collections.sort(playlist, (x, y) -> ((Song) x).getTitle().compareTo(((Song) y).getTitle()));
        currentIndex = i;
        // The paused flag is cleared before the service is started.
        PlayerState.paused = false;
        MusicUtils.startMusicService(app);
        runService();
    }

    int playing() {
        for (int i = 0; i < 3; i++) {
            // The shadow player records its source as a `DataSource`, so each path is converted
            // the same way before comparing; no match yields -1.
            if (shadowOf(mediaPlayer).getDataSource().equals(DataSource.toDataSource(paths[i]))) return i;
        }
        return -1;
    }

    void assertPlaying(int i) {
        assertEquals(i, playing());
        assertTrue(on());
    }

    boolean on() {
        return mediaPlayer.isPlaying();
    }

    int position() {
        return mediaPlayer.getCurrentPosition();
    }

    MainScreen mainScreen() {
        // `setup()` runs create, start and resume and makes the activity visible; the idle then
        // lets its loading tasks and posts finish.
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle(0);
        return screen;
    }

    void rightMenu(MainScreen screen, int row) {
        shadowOf((ListView) screen.findViewById(R.id.optionmenulist)).performItemClick(row);
        idle(0);
    }

    static View row(RecyclerView list, String text) {
        // Scans only the children that are laid out, so the wanted text must be among the rows
        // currently on screen.
        int row = 0;
        while (!((TextView) list.getChildAt(row).findViewById(R.id.text)).getText().toString().equals(text)) row++;
        return list.getChildAt(row);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void click(View v) {
        v.performClick();
        idle(0);
    }

    @Test
    public void playFromTheSongListSavesTheQueueThatMainScreenRestores() {
        // Tapping Bravo's row starts the service. The saved "position" preference must equal the
        // current index. After the static queue is wiped, a fresh `MainScreen` must restore the
        // three-song queue, the index and the footer title.
        MainScreen screen = mainScreen();
        row((RecyclerView) screen.findViewById(R.id.rv), "Bravo").findViewById(R.id.ttl_lay).performClick();
        runService();
        assertPlaying(1);
        int index = currentIndex;
        assertEquals(index, prefs.getInt("position", -1));
        playlist = new ArrayList<Object>();
        currentIndex = 0;
        screen = mainScreen();
        assertEquals(3, playlist.size());
        assertEquals(index, currentIndex);
        assertEquals("Bravo", ((Song) playlist.get(index)).getTitle());
        assertEquals("Bravo", text(screen, R.id.ftitle));
    }

    @Test
    public void nowPlayingShowsTheSongAndItsControlsDriveTheService() {
        play(0);
        NowPlaying np = Robolectric.buildActivity(NowPlaying.class).setup().get();
        // At 3.5 simulated seconds the position reads "0:03". The counter is index + 1 over queue
        // size, giving "1/3".
        idle(3500);
        assertEquals("Alpha", text(np, R.id.nowplaying_title));
        assertEquals("1/3", text(np, R.id.nowplaying_song_number));
        assertEquals("0:03", text(np, R.id.nowplaying_position));
        assertEquals("0:20", text(np, R.id.nowplaying_duration));
        // Previous from index 0 wraps to the last song (2, "3/3"), and next from index 2 wraps
        // back to 0.
        click(np.findViewById(R.id.nowplaying_prev));
        assertPlaying(2);
        assertEquals("3/3", text(np, R.id.nowplaying_song_number));
        click(np.findViewById(R.id.nowplaying_next));
        assertPlaying(0);
        click(np.findViewById(R.id.nowplaying_play));
        assertFalse(on());
        click(np.findViewById(R.id.nowplaying_play));
        assertPlaying(0);
        SeekBar seek = (SeekBar) np.findViewById(R.id.nowplaying_seekbar);
        // The progress is in milliseconds and the seek happens in `onStopTrackingTouch`, so the
        // player must be at 15000 ms or later.
        seek.setProgress(15000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertTrue(position() >= 15000);
        click(np.findViewById(R.id.nowplaying_shuffle));
        click(np.findViewById(R.id.nowplaying_repeat));
        assertTrue(shuffleMode && repeatSong);
    }

    @Test
    public void theEndOfASongPlaysTheNextTheSameOrARandomOne() {
        play(0);
        // 21 seconds pass the 20-second end of Alpha, so completion moves on to Bravo.
        idle(21000);
        assertPlaying(1);
        // With repeat on, Bravo's end replays Bravo, and the finished play is recorded in the
        // database.
        repeatSong = true;
        idle(21000);
        assertPlaying(1);
        assertTrue(MusicDatabase.getInstance(app).hasPlayCount(paths[1]));
        repeatSong = false;
        shuffleMode = true;
        // With shuffle on, another song starts at Bravo's end; playing from under 5 seconds shows
        // a track began within the last few seconds.
        idle(21000);
        assertTrue(on());
        assertTrue(position() < 5000);
    }

    @Test
    public void theQueuePlaysATappedRowAndADragKeepsThePlayingSong() {
        play(0);
        NowPlaying np = Robolectric.buildActivity(NowPlaying.class).setup().get();
        idle(0);
        DragSortListView queue = (DragSortListView) np.findViewById(android.R.id.list);
        // Tapping row 2 plays Charlie at index 2.
        shadowOf(queue).performItemClick(2);
        idle(0);
        assertPlaying(2);
        // Moving Alpha from the top to the bottom gives Bravo, Charlie, Alpha. The playing Charlie
        // therefore shifts to index 1 and the counter reads "2/3".
        queue.moveItem(0, 2);
        assertEquals(1, currentIndex);
        assertEquals("Charlie", ((Song) playlist.get(1)).getTitle());
        assertEquals("2/3", text(np, R.id.nowplaying_song_number));
    }

    @Test
    public void theNotificationButtonsReachTheService() {
        play(0);
        // Applying the expanded notification layout to real views makes its buttons clickable;
        // each click sends that button's start intent, which `tap` delivers.
        View v = shadowOf(service.get()).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
        tap(v, R.id.status_bar_next);
        assertPlaying(1);
        tap(v, R.id.status_bar_prev);
        assertPlaying(0);
        tap(v, R.id.status_bar_play);
        assertFalse(on());
        // Collapse must end in `System.exit(0)` and leave the service stopped by itself.
        exits(() -> tap(v, R.id.status_bar_collapse));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    void tap(View v, int id) {
        v.findViewById(id).performClick();
        runService();
    }

    void key(int code) {
        // Only an ACTION_DOWN event is sent, with no matching up event.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idle(0);
    }

    @Test
    public void mediaKeysPlayPauseAndSkip() {
        play(0);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(1);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(0);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(on());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(0);
    }

    @Test
    public void unpluggingACallAndAShakeInterruptPlayback() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        play(0);
        // A plug (state 1) followed by an unplug (state 0) must pause playback; the media key then
        // resumes it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertFalse(on());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the player. After the call goes idle, playback resumes within 3
        // simulated seconds on the same song.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(on());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(3000);
        assertPlaying(0);
        prefs.edit().putBoolean("prefShakeIt", true).commit();
        for (int i = 0; i < 3; i++) {
            // X-axis readings go 12, 0, 12 (`(i + 1) % 2` is 1, 0, 1). With "prefShakeIt" on, this
            // jolt must restart or change the song, leaving the position under 3 seconds and
            // shuffle still off.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{(i + 1) % 2 * 12, 0, 0}).build());
        }
        idle(0);
        assertTrue(position() < 3000);
        assertFalse(shuffleMode);
    }

    @Test
    public void theRightMenuPlaysShufflesClearsAndExits() {
        MainScreen screen = mainScreen();
        // Row 0 queues every song (`PlayerState.items`) and opens `NowPlaying`; row 1 turns on
        // shuffle and keeps playing.
        rightMenu(screen, 0);
        runService();
        assertEquals(PlayerState.items, playlist);
        assertEquals(NowPlaying.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        rightMenu(screen, 1);
        assertTrue(shuffleMode);
        assertTrue(on());
        // Row 6 empties the queue, drops the saved "jsonCurlist" and stops the service; row 11
        // exits and finishes the screen.
        rightMenu(screen, 6);
        assertTrue(playlist.isEmpty());
        assertFalse(prefs.contains("jsonCurlist"));
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        exits(() -> rightMenu(screen, 11));
        assertTrue(screen.isFinishing());
    }

    AlertDialog sleepDialog(MainScreen screen) {
        // Row 8 opens the sleep dialog; the shadow keeps the last dialog shown, which is that one.
        rightMenu(screen, 8);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theSleepTimerPausesAfterTheMinutesSetAndStopCancelsIt() {
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        // The first OK starts the timer, so the reopened dialog offers Stop. Pressing Stop cancels
        // it, and music is still on after 61 seconds.
        click(sleepDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog dialog = sleepDialog(screen);
        assertEquals(app.getString(R.string.stop), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        idle(61000);
        assertTrue(on());
        dialog = sleepDialog(screen);
        assertEquals(app.getString(R.string.state_act_inact), ((TextView) dialog.findViewById(R.id.tv_state)).getText().toString());
        // With the fade box ticked, the "fedout" preference is stored. Playback continues at 59
        // seconds and pauses at 60, clearing the sleep flag.
        dialog.findViewById(R.id.fadechek).performClick();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(app.getSharedPreferences("fadeout", 0).getBoolean("fedout", false));
        idle(59000);
        assertTrue(on());
        idle(1000);
        assertFalse(on());
        assertFalse(sleepTimerEnabled);
    }

    @Test
    public void djShufflePlaysARandomSongEverySetTimeUntilTurnedOff() {
        // A DJ interval of "5": at 4 seconds the first song is still going, and by 6 seconds a new
        // one has started under 2 seconds in.
        prefs.edit().putString("prefSelectDJtime", "5").commit();
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        rightMenu(screen, 7);
        assertEquals(app.getString(R.string.dj_shuffle_off), RightMenufragment.menuItems.get(7));
        idle(4000);
        assertTrue(position() >= 4000);
        idle(2000);
        assertTrue(position() < 2000);
        // Pressing row 7 again turns DJ off, so the song then plays uninterrupted past 8 seconds.
        rightMenu(screen, 7);
        idle(8000);
        assertTrue(position() >= 8000);
    }

    @Test
    public void djShuffleFromAPlaylistPopupRelabelsTheDjRowOnly() {
        MusicDatabase db = MusicDatabase.getInstance(app);
        // A playlist named "Mix" holding every song gives the Playlists screen a row whose popup
        // offers DJ shuffle.
        db.createPlaylist("Mix");
        for (Object o : MusicUtils.getAllSongs(app)) {
            Song s = (Song) o;
            db.addSongToPlaylist("Mix", s.getId(), s.getTitle(), s.getArtist(), s.getFilePath(), s.getDuration(), s.getAlbum(), s.getYear(), s.getDateAdded(), s.getFileName(), s.getAlbumId());
        }
        MainScreen screen = mainScreen();
        String clearLabel = RightMenufragment.menuItems.get(6);
        int i = 0;
        while (!MainScreen.sliderItems.get(i).getLabel().equals(app.getString(R.string.playlists))) i++;
        screen.onSliderItemSelected(i);
        idle(0);
        row((RecyclerView) screen.findViewById(R.id.playlistview), "Mix").findViewById(R.id.selected_song_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.dj_shuffle));
        runService();
        assertTrue(djModeEnabled);
        assertTrue(on());
        // Starting DJ from the popup must relabel row 7 only, leaving row 6's label as it was
        // before.
        assertEquals(clearLabel, RightMenufragment.menuItems.get(6));
        assertEquals(app.getString(R.string.dj_shuffle_off), RightMenufragment.menuItems.get(7));
    }

    int volume() {
        return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void djShuffleFadesStepByStepLeavingTheScreenFreeAndTurnedOffMidwayRestoresTheVolume() {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(10);
        prefs.edit().putString("prefSelectDJtime", "5").commit();
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        rightMenu(screen, 7);
        // Turning DJ on at volume 10 drops it one step to 9; turning it off restores 10 and the
        // song keeps playing.
        assertEquals(9, volume());
        rightMenu(screen, 7);
        idle(1000);
        assertEquals(10, volume());
        assertTrue(position() >= 1000);
        // After DJ is turned on again, within 3 seconds a new song has begun (position under 1000
        // ms) and the volume is back at 10.
        rightMenu(screen, 7);
        idle(3000);
        assertEquals(10, volume());
        assertTrue(position() < 1000);
    }

    @Test
    public void theSleepTimersFadeRunsStepByStepThenPauses() {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(10);
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        AlertDialog dialog = sleepDialog(screen);
        dialog.findViewById(R.id.fadechek).performClick();
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // At 60 seconds the faded sleep timer has started stepping down (volume 9) but still
        // plays. Three seconds later it has paused and put the volume back to 10.
        idle(60000);
        assertTrue(on());
        assertEquals(9, volume());
        idle(3000);
        assertFalse(on());
        assertEquals(10, volume());
    }

    @Test
    public void djSkipsWithAnEmptyQueueDoNothingAndStopFadingWhereTheVolumeStopsDropping() {
        play(0);
        // An emptied queue in DJ mode: both skips must return without changing anything.
        djModeEnabled = true;
        playlist = new ArrayList<Object>();
        MediaControls.skipNext(app);
        MediaControls.skipPrevious(app);
        play(0);
        djModeEnabled = true;
        // With the stream minimum at 1 and the volume at 5, a DJ skip must start the next song
        // within 100 ms and leave the volume at 5.
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamMinVolume(1);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(5);
        MediaControls.skipNext(app);
        idle(100);
        assertEquals(5, volume());
        assertTrue(position() < 1000);
        djModeEnabled = false;
    }

    @Test
    public void eachStartCommandKeepsOneListenerReceiverAndEffectsAndDestroyReleasesThemAndThePausedPlayer() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        play(0);
        Object bass = getBassBoost();
        // A second start command (start id 2) must reuse the same bass boost and leave exactly one
        // registered headset receiver.
        service.withIntent(new Intent(app, MusicService.class).setAction(PlayerState.actionNext)).startCommand(0, 2);
        assertSame(bass, getBassBoost());
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver == service.get().headsetReceiver) receivers++;
        }
        assertEquals(1, receivers);
        // The media key pauses first, so `destroy()` meets a paused player; it must end in END
        // state with no sensor listeners, receiver or phone listener left.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        android.media.MediaPlayer player = mediaPlayer;
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(service.get().headsetReceiver, w.broadcastReceiver);
        }
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(android.telephony.PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    /** Runs what ends in System.exit(0), stopping the exit. */
    static void exits(Runnable r) {
        // Every permission check passes, so installing and later removing this manager still
        // works; only an exit is turned into an exception carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            // Reached only when the runnable returned without calling exit.
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager restores normal exit for later tests and the runner.
            System.setSecurityManager(null);
        }
    }
}
