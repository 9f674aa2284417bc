package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbezo.musicplayer.e.MusicDatabase;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.RightMenufragment;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTest {
    String[] paths = new String[3];
    ServiceController<MusicService> service;
    SharedPreferences prefs;

    @Before
    public void library() throws Exception {
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            paths[i] = MediaLibrary.song(music, titles[i] + ".mp3", 20, titles[i], "Artist", "Album").getPath();
        }
        MediaLibrary.install(music);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        MusicService.shuffleMode = MusicService.repeatSong = MusicService.djModeEnabled = MusicService.sleepTimerEnabled = false;
        NowPlaying.instance = null;
        NowPlaying.partPlaying = false;
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(1);
    }

    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** The service the app asked for, run as the system runs it. */
    MusicService runService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("service not started", intent);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        if (service == null) {
            service = Robolectric.buildService(MusicService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        idle(0);
        return service.get();
    }

    /** Queue of the three songs, playing song i. */
    void play(int i) {
        MusicService.playlist = MusicUtils.getAllSongs(app);
        Collections.sort(MusicService.playlist, (x, y) -> ((Song) x).getTitle().compareTo(((Song) y).getTitle()));
        MusicService.currentIndex = i;
        PlayerState.playbackEnabled = false;
        MusicUtils.startMusicService(app);
        runService();
    }

    String playing() {
        for (int i = 0; i < 3; i++) {
            if (shadowOf(MusicService.mediaPlayer).getDataSource().equals(DataSource.toDataSource(paths[i]))) return "" + i;
        }
        return null;
    }

    void assertPlaying(int i) {
        assertEquals("" + i, playing());
        assertTrue(MusicService.mediaPlayer.isPlaying());
    }

    MainScreen mainScreen() {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle(0);
        return screen;
    }

    void rightMenu(MainScreen screen, int row) {
        shadowOf((ListView) screen.findViewById(R.id.optionmenulist)).performItemClick(row);
        idle(0);
    }

    @Test
    public void playFromTheSongListSavesTheQueueThatMainScreenRestores() {
        MainScreen screen = mainScreen();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv);
        int row = 0;
        while (!((TextView) list.getChildAt(row).findViewById(R.id.text)).getText().equals("Bravo")) row++;
        list.getChildAt(row).findViewById(R.id.ttl_lay).performClick();
        runService();
        assertPlaying(1);
        assertEquals(row, prefs.getInt("position", -1));
        assertTrue(prefs.getString("jsonCurlist", "").contains("Charlie"));
        MusicService.playlist = new ArrayList<Object>();
        MusicService.currentIndex = 0;
        screen = mainScreen();
        assertEquals(3, MusicService.playlist.size());
        assertEquals("Bravo", ((Song) MusicService.playlist.get(MusicService.currentIndex)).getTitle());
        assertEquals("Bravo", ((TextView) screen.findViewById(R.id.ftitle)).getText().toString());
    }

    @Test
    public void nowPlayingShowsTheSongAndItsControlsDriveTheService() {
        play(0);
        NowPlaying np = Robolectric.buildActivity(NowPlaying.class).setup().get();
        idle(3000);
        assertEquals("Alpha", text(np, R.id.nowplaying_title));
        assertEquals("1/3", text(np, R.id.nowplaying_song_number));
        assertEquals("0:03", text(np, R.id.nowplaying_position));
        assertEquals("0:20", text(np, R.id.nowplaying_duration));
        click(np, R.id.nowplaying_prev);
        assertPlaying(2);
        assertEquals("3/3", text(np, R.id.nowplaying_song_number));
        click(np, R.id.nowplaying_next);
        assertPlaying(0);
        click(np, R.id.nowplaying_play);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        click(np, R.id.nowplaying_play);
        assertPlaying(0);
        SeekBar seek = (SeekBar) np.findViewById(R.id.nowplaying_seekbar);
        seek.setProgress(15000);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() >= 15000);
        click(np, R.id.nowplaying_shuffle);
        click(np, R.id.nowplaying_repeat);
        assertTrue(MusicService.shuffleMode && MusicService.repeatSong);
    }

    String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void theEndOfASongPlaysTheNextOrRepeatsAndCountsIt() {
        play(0);
        idle(21000);
        assertPlaying(1);
        MusicService.repeatSong = true;
        idle(21000);
        assertPlaying(1);
        assertTrue(MusicDatabase.getInstance(app).isMostPlayed(paths[1]));
    }

    @Test
    public void withShuffleOnAndNowPlayingClosedTheEndOfASongStartsAnother() {
        play(0);
        MusicService.shuffleMode = true;
        idle(21000);
        assertNotNull(playing());
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() < 5000);
    }

    @Test
    public void theQueuePlaysATappedRowAndADragKeepsThePlayingSong() {
        play(0);
        NowPlaying np = Robolectric.buildActivity(NowPlaying.class).setup().get();
        idle(0);
        DragSortListView queue = (DragSortListView) np.findViewById(android.R.id.list);
        shadowOf(queue).performItemClick(2);
        idle(0);
        assertPlaying(2);
        queue.moveItem(0, 2);
        assertEquals(1, MusicService.currentIndex);
        assertEquals("Charlie", ((Song) MusicService.playlist.get(1)).getTitle());
        assertEquals("2/3", text(np, R.id.nowplaying_song_number));
    }

    @Test
    public void theNotificationButtonsReachTheService() {
        play(0);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        View v = n.bigContentView.apply(app, new FrameLayout(app));
        v.findViewById(R.id.status_bar_next).performClick();
        runService();
        assertPlaying(1);
        v.findViewById(R.id.status_bar_prev).performClick();
        runService();
        assertPlaying(0);
        v.findViewById(R.id.status_bar_play).performClick();
        runService();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        v.findViewById(R.id.status_bar_collapse).performClick();
        exits(this::runService);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void mediaKeysPlayPauseAndSkip() {
        play(0);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(1);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(0);
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(0);
    }

    void key(int code) {
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        idle(0);
    }

    @Test
    public void unpluggingACallAndAShakeInterruptPlayback() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        play(0);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle(0);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle(0);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(3000);
        assertPlaying(0);
        prefs.edit().putBoolean("prefShakeIt", true).commit();
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{i % 2 * 12, 0, 0}).build());
        }
        idle(0);
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() < 3000);
        assertFalse(MusicService.shuffleMode);
    }

    @Test
    public void theRightMenuPlaysShufflesClearsAndExits() {
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        assertEquals(3, MusicService.playlist.size());
        assertEquals(PlayerState.items.get(0), MusicService.playlist.get(0));
        assertEquals(NowPlaying.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        rightMenu(screen, 1);
        assertTrue(MusicService.shuffleMode);
        assertNotNull(playing());
        rightMenu(screen, 6);
        assertTrue(MusicService.playlist.isEmpty());
        assertFalse(prefs.contains("jsonCurlist"));
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        exits(() -> rightMenu(screen, 11));
        assertTrue(screen.isFinishing());
    }

    AlertDialog sleepDialog(MainScreen screen) {
        rightMenu(screen, 8);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theSleepTimerFadesOutAndPausesAfterTheMinutesSet() {
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        AlertDialog dialog = sleepDialog(screen);
        dialog.findViewById(R.id.btnplus1).performClick();
        dialog.findViewById(R.id.btnless1).performClick();
        dialog.findViewById(R.id.fadechek).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.getSharedPreferences("fadeout", 0).getBoolean("fedout", false));
        idle(59000);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        idle(1000);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertFalse(MusicService.sleepTimerEnabled);
    }

    @Test
    public void stoppingTheSleepTimerCancelsIt() {
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        sleepDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog dialog = sleepDialog(screen);
        assertEquals(app.getString(R.string.stop), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(61000);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(app.getString(R.string.state_act_inact), ((TextView) sleepDialog(screen).findViewById(R.id.tv_state)).getText().toString());
    }

    @Test
    public void djShufflePlaysARandomSongEverySetTimeUntilTurnedOff() {
        prefs.edit().putString("prefSelectDJtime", "5").commit();
        MainScreen screen = mainScreen();
        rightMenu(screen, 0);
        runService();
        rightMenu(screen, 7);
        assertTrue(MusicService.djModeEnabled);
        assertEquals(app.getString(R.string.dj_shuffle_off), RightMenufragment.menuItems.get(7));
        idle(4000);
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() >= 4000);
        idle(2000);
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() < 2000);
        rightMenu(screen, 7);
        idle(8000);
        assertTrue(MusicService.mediaPlayer.getCurrentPosition() >= 8000);
    }

    @Test
    public void djShuffleFromAPlaylistPopupRelabelsTheDjRowOnly() {
        MusicDatabase db = MusicDatabase.getInstance(app);
        db.createPlaylist("Mix");
        for (Object o : MusicUtils.getAllSongs(app)) {
            Song s = (Song) o;
            db.addSongToPlaylist("Mix", s.getLength(), s.getTitle(), s.getArtist(), s.getAlbum(), s.getPath(), s.getArtUrl(), s.getGenre(), s.getYear(), s.getComposer(), s.getLyrics());
        }
        MainScreen screen = mainScreen();
        String clearLabel = RightMenufragment.menuItems.get(6);
        int i = 0;
        while (!MainScreen.sliderItems.get(i).getLabel().equals(app.getString(R.string.playlists))) i++;
        screen.onSliderItemSelected(i);
        idle(0);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.playlistview);
        int row = 0;
        while (!((TextView) list.getChildAt(row).findViewById(R.id.text)).getText().equals("Mix")) row++;
        list.getChildAt(row).findViewById(R.id.selected_song_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.dj_shuffle));
        runService();
        assertTrue(MusicService.djModeEnabled);
        assertNotNull(playing());
        assertEquals(clearLabel, RightMenufragment.menuItems.get(6));
        assertEquals(app.getString(R.string.dj_shuffle_off), RightMenufragment.menuItems.get(7));
    }

    /** Runs what ends in System.exit(0), catching the exit. */
    static void exits(Runnable r) {
        SecurityManager old = System.getSecurityManager();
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
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }
}
