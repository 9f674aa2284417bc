/*
 * Drives the equalizer screen and the two-deck mixer under Robolectric through their own views
 * (right-menu rows, spinner, sliders, knobs, dialogs) and checks the results on the Equalizer, the
 * service's BassBoost and Virtualizer, the shared preferences, the preset database and the two
 * MediaPlayers in PlayerState. Before each test, device() calls leave() for fresh players and a
 * cleared screen equalizer, then resets the other static state, makes both decks fail on calls
 * made in the wrong state, and installs three songs. Helpers open screens and then idle the main
 * looper, so work the screens post has run before any assertion reads a result. Because the none
 * flag, the screen's equalizer and the players are static, leave() also runs after each test.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import com.fenbezo.musicplayer.djActivity.DjPlayerActivity;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.equalizer.EquaLizerScreen;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.PlayerState;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EqualizerDjTest extends AppTest {
    /**
     * Song file paths indexed 0 Alpha, 1 Bravo, 2 Charlie; deck() maps a player's data source back
     * to one of these indexes.
     */
    String[] paths = new String[3];
    SharedPreferences prefs;

    @Before
    public void device() throws Exception {
        // Must run before the lines below, because it replaces both PlayerState players and the
        // ASSERT behaviour has to be set on the new ones.
        leave();
        MusicService.mediaPlayer = null;
        // Effects on audio session 0 with priority 0, so the service getters find them without the
        // service being started.
        MusicService.bassBoost = new BassBoost(0, 0);
        MusicService.virtualizer = new Virtualizer(0, 0);
        // A device answers a deck call in the wrong state with an error, then onCompletion; here it fails the test.
        shadowOf(PlayerState.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        shadowOf(PlayerState.secondaryMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // An empty DJ song list and both deck indexes at 0 keep the mixer from starting with songs
        // or positions left by an earlier test.
        PlayerState.djSongs = new ArrayList<Object>();
        DjPlayerActivity.deckOneIndex = DjPlayerActivity.deckTwoIndex = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both first-run flags are cleared so the main screen shows neither the language prompt
        // nor the tour, which would cover the right menu.
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            // The assertions below treat each song as 20 seconds long: a seek to 50 lands at 10000
            // ms, and 5 seconds of play is 25 on the other deck's bar.
            paths[i] = MediaLibrary.song(music, titles[i] + ".mp3", 20, titles[i], "Artist " + i, "Album").getPath();
        }
        // Installing after the files are written lets the library list all three songs.
        MediaLibrary.install(music);
    }

    /** Leaves no equalizer of this device and no failing deck to the next test. */
    @After
    public void leave() throws Exception {
        // Lets the bass boost and virtualizer shadows construct normally again in the next test.
        none = false;
        // The equalizer is a private static field of EquaLizerScreen, reachable only by
        // reflection; setting it to null drops the one built in this test.
        Field eq = EquaLizerScreen.class.getDeclaredField("equalizer");
        eq.setAccessible(true);
        eq.set(null, null);
        // Fresh players carry no data source or playing state into the next test.
        PlayerState.mediaPlayer = new MediaPlayer();
        PlayerState.secondaryMediaPlayer = new MediaPlayer();
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; 0 runs only what is
     * already due.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Opens the screen of right-menu row {@code row} as the system starts it. */
    <T extends Activity> T fromRightMenu(int row, Class<T> screen) {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Lets the library finish loading before the menu is used.
        MediaLibrary.settle();
        shadowOf((ListView) main.findViewById(R.id.optionmenulist)).performItemClick(row);
        // The click's activity start may be posted, so the looper runs once before the started
        // intent is read.
        idle(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Builds the screen from the very intent the menu sent, so extras reach it as on a device.
        return open(screen, intent);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume; a null intent opens the screen as if started with
        // no extras.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // 100 ms is enough for the short delays the screens post during setup to run.
        idle(100);
        return activity;
    }

    static Equalizer eq() {
        return EquaLizerScreen.getEqualizer();
    }

    static void touch(View v, int action, float x, float y) {
        // Down and event time are both 0 and meta state is 0; dispatching through the view runs
        // its own touch handling as a finger would.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static Object preset(Activity a) {
        return ((Spinner) a.findViewById(R.id.spinner)).getSelectedItem();
    }

    static int progress(Activity a, int id) {
        return ((SeekBar) a.findViewById(id)).getProgress();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    void startService() {
        // Creates the service and delivers one start command (flags 0, start id 1), so whatever
        // the service applies on start can be checked.
        Robolectric.buildService(MusicService.class, new Intent(app, MusicService.class)).create().startCommand(0, 1);
    }

    @Test
    public void theRightMenuOpensTheEqualizerWhoseSwitchTurnsAllEffectsOff() {
        EquaLizerScreen screen = fromRightMenu(4, EquaLizerScreen.class);
        // The equalizer is on when the screen first opens.
        assertTrue(eq().getEnabled());
        click(screen, R.id.equilizer_ON_OFF);
        // The one switch has to turn off the equalizer and both service effects together.
        assertFalse(eq().getEnabled() || MusicService.getBassBoost().getEnabled() || MusicService.getVirtualizer().getEnabled());
        assertFalse(prefs.getBoolean("equilizer_on_off", true));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.equilizer_OFF).getVisibility());
        // Starting the service must not turn the equalizer back on, so the off state has to come
        // from the saved preference.
        startService();
        assertFalse(eq().getEnabled());
    }

    @Test
    public void aBandSliderSetsItsBandAndSwitchesToManual() {
        EquaLizerScreen screen = open(EquaLizerScreen.class, null);
        assertEquals("Normal", preset(screen));
        View slider = screen.findViewById(R.id.SeekBar02);
        // A quarter of the slider's height from the top, x just inside its edge; the down and up
        // pair is a plain tap.
        touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 4f);
        touch(slider, MotionEvent.ACTION_UP, 1, slider.getHeight() / 4f);
        idle(100);
        // With the band range -1500..1500 and the top at the maximum, a quarter of the way down
        // gives 1500 - 0.25 * 3000 = 750.
        assertEquals(750, eq().getBandLevel((short) 1));
        assertEquals("Manual", preset(screen));
    }

    @Test
    public void presetsBuiltInAndTheUsersOwnAreAppliedKeptAndAppliedAgainByTheService() {
        MusicDatabase.getInstance(app).addPreset("Mine");
        // A user preset is a database name plus a preference under that name holding its band
        // levels as JSON.
        prefs.edit().putString("Mine", "{\"curPreset\":-1,\"numBands\":5,\"bandLevels\":[100,200,300,400,500]}").commit();
        EquaLizerScreen screen = open(EquaLizerScreen.class, null);
        Spinner spinner = (Spinner) screen.findViewById(R.id.spinner);
        // Five entries: the three device presets, Mine, and one more entry ahead of them.
        assertEquals(5, spinner.getCount());
        // Position 2 gives device preset 1, so device presets start at position 1 of the spinner.
        spinner.setSelection(2);
        idle(100);
        assertEquals(1, eq().getCurrentPreset());
        assertEquals(2, prefs.getInt("spinner_item", 0));
        // Position 4 is Mine, the entry after the three device presets.
        spinner.setSelection(4);
        idle(100);
        assertEquals(300, eq().getBandLevel((short) 2));
        // Band progress is the level plus 1500, so 300 shows as 1800 on a 0..3000 bar.
        assertEquals(1800, progress(screen, R.id.SeekBar03));
        assertEquals("Mine", prefs.getString("presetname", ""));
        // Changes the band directly on the equalizer, so only the service reapplying the saved
        // preset can bring back 300.
        eq().setBandLevel((short) 2, (short) 0);
        startService();
        assertEquals(300, eq().getBandLevel((short) 2));
    }

    @Test
    public void theCurveIsSavedAsAPresetThatCanBeDeletedWhileBuiltInsCannotAndResetFlattensIt() {
        EquaLizerScreen screen = open(EquaLizerScreen.class, null);
        // Set straight on the equalizer so that Save has to read the curve from the equalizer
        // itself.
        eq().setBandLevel((short) 0, (short) 600);
        click(screen, R.id.equilizer_save);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Custom", ((EditText) shadowOf(save).getView()).getText().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(MusicDatabase.getInstance(app).getPresets().contains("Custom"));
        assertTrue(prefs.getString("Custom", "").contains("600"));
        assertEquals("Custom", preset(screen));
        click(screen, R.id.equilizer_save);
        save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(save).getView()).setText("Custom");
        // Saving a second time under a name that already exists; the count below shows it adds no
        // second entry.
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        screen = open(EquaLizerScreen.class, null);
        // Still five after reopening: one leading entry, three device presets and a single Custom.
        assertEquals(5, ((Spinner) screen.findViewById(R.id.spinner)).getCount());

        // A nonzero bass strength shows that Reset clears the effects too, not only the bands.
        MusicService.getBassBoost().setStrength((short) 500);
        click(screen, R.id.equilizer_reset);
        idle(100);
        assertEquals(0, eq().getBandLevel((short) 0));
        // Level 0 shows as progress 1500, the middle of the bar.
        assertEquals(1500, progress(screen, R.id.SeekBar01));
        assertEquals(0, MusicService.getBassBoost().getRoundedStrength());
        assertEquals("Manual", preset(screen));

        click(screen, R.id.equilizer_edit);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        // Row 2 of the edit list is Rock, a device preset, which only raises a toast.
        shadowOf(list).performItemClick(2);
        assertEquals("Rock cannot be deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(4);
        // In this confirmation dialog the negative button is the one that deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(MusicDatabase.getInstance(app).getPresets().contains("Custom"));
        assertFalse(prefs.contains("Custom"));
        // The open edit list drops the deleted row at once, going from five to four.
        assertEquals(4, list.getCount());
        assertEquals("Normal", preset(open(EquaLizerScreen.class, null)));
    }

    /** A device that has no bass boost or virtualizer to give, once {@code none} is set. */
    static boolean none;

    @Implements(BassBoost.class)
    public static class NoBassBoost {
        @Implementation
        protected void __constructor__(int priority, int session) {
            if (none) throw new UnsupportedOperationException("no bass boost");
        }
    }

    @Implements(Virtualizer.class)
    public static class NoVirtualizer {
        @Implementation
        protected void __constructor__(int priority, int session) {
            if (none) throw new UnsupportedOperationException("no virtualizer");
        }
    }

    @Test
    @Config(shadows = {NoBassBoost.class, NoVirtualizer.class})
    public void withoutBassBoostAndVirtualizerTheSwitchStillTurnsTheEqualizerOffAndOn() {
        // From here on any new BassBoost or Virtualizer throws, and the service fields are emptied
        // so nothing already built is reused.
        none = true;
        MusicService.bassBoost = null;
        MusicService.virtualizer = null;
        EquaLizerScreen screen = open(EquaLizerScreen.class, null);
        click(screen, R.id.equilizer_ON_OFF);
        assertFalse(eq().getEnabled());
        click(screen, R.id.equilizer_ON_OFF);
        assertTrue(eq().getEnabled());
    }

    @Test
    public void theKnobsSetBassBoostAndVirtualizerStrength() {
        EquaLizerScreen screen = open(EquaLizerScreen.class, null);
        // Each knob is turned by the same quarter turn, so both effects and both saved strengths
        // must end up equal.
        turn(screen, R.id.b);
        turn(screen, R.id.vertualizer_options_rotation);
        assertEquals(830, MusicService.getBassBoost().getRoundedStrength());
        assertEquals(830, MusicService.getVirtualizer().getRoundedStrength());
        assertEquals(830, prefs.getInt("bbstrength", 0));
        assertEquals(830, prefs.getInt("vstrength", 0));
    }

    /** Drags the knob in the given holder from the top to three o'clock. */
    void turn(Activity a, int holder) {
        ViewGroup group = (ViewGroup) a.findViewById(holder);
        // The knob is the holder's last child.
        View knob = group.getChildAt(group.getChildCount() - 1);
        float x = knob.getWidth() / 2f, y = knob.getHeight() / 2f;
        // Down at half the centre's height, straight above the centre: twelve o'clock.
        touch(knob, MotionEvent.ACTION_DOWN, x, y / 2);
        // Moves to three quarters of the width at centre height, straight right of the centre:
        // three o'clock.
        touch(knob, MotionEvent.ACTION_MOVE, x * 1.5f, y);
        touch(knob, MotionEvent.ACTION_UP, x * 1.5f, y);
    }

    @Test
    public void theVolumeSliderSetsTheMediaVolume() {
        EquaLizerScreen screen = open(EquaLizerScreen.class, null);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) screen.findViewById(R.id.equilizer_volume_SeekBar);
        // Slider progress is taken as a stream volume index one to one, 7 giving 7.
        volume.setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Picks the song of this title from the deck's searchable list. */
    static void pick(Activity dj, int deck, String title) {
        // Tapping the deck's top area shows the song list as a dialog fragment tagged "TAG".
        dj.findViewById(deck).performClick();
        // Commits the fragment at once so its dialog exists before it is looked up.
        dj.getFragmentManager().executePendingTransactions();
        Dialog dialog = ((DialogFragment) dj.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listItems);
        for (int i = 0; i < list.getCount(); i++) {
            // Titles are unique, so at most one row is clicked; a missing title clicks none.
            if (list.getItemAtPosition(i).equals(title)) shadowOf(list).performItemClick(i);
        }
        // Commits the dismissal the click starts, then runs posted work such as the deck's start.
        dj.getFragmentManager().executePendingTransactions();
        idle(0);
    }

    /** Which song the deck has (0 Alpha, 1 Bravo, 2 Charlie), and whether it plays. */
    String deck(MediaPlayer deck) {
        for (int i = 0; i < 3; i++) {
            // Compares data sources, not paths, because the shadow player stores what
            // setDataSource was given as a DataSource.
            if (DataSource.toDataSource(paths[i]).equals(shadowOf(deck).getDataSource())) return i + (deck.isPlaying() ? " playing" : "");
        }
        // Null when the player holds none of the three songs.
        return null;
    }

    @Test
    public void theRightMenuOpensTheMixerWhereEachDeckPlaysTheSongPickedForIt() {
        DjPlayerActivity dj = fromRightMenu(2, DjPlayerActivity.class);
        pick(dj, R.id.seek_top_lay, "Bravo");
        pick(dj, R.id.seek_top_lay2, "Charlie");
        // Picking a song starts its deck at once, with no play button press.
        assertEquals("1 playing", deck(PlayerState.mediaPlayer));
        assertEquals("2 playing", deck(PlayerState.secondaryMediaPlayer));
    }

    @Test
    public void theDecksPauseStopMixSeekAndGoOnToTheNextSong() {
        MediaPlayer one = PlayerState.mediaPlayer, two = PlayerState.secondaryMediaPlayer;
        DjPlayerActivity dj = open(DjPlayerActivity.class, null);
        pick(dj, R.id.seek_top_lay, "Alpha");
        pick(dj, R.id.seek_top_lay2, "Bravo");
        // play1 toggles: the first press pauses deck one, the second resumes it.
        click(dj, R.id.play1);
        assertEquals("0", deck(one));
        click(dj, R.id.play1);
        assertEquals("0 playing", deck(one));
        ((SeekBar) dj.findViewById(R.id.vol)).setProgress(25);
        // The expected deck-one volume is logarithmic in the slider: 1 - ln 25 / ln 50, about
        // 0.177.
        assertEquals(1 - Math.log(25) / Math.log(50), shadowOf(one).getLeftVolume(), 0.001);
        ((SeekBar) dj.findViewById(R.id.vol2)).setProgress(90);
        assertEquals(0.5, shadowOf(two).getLeftVolume(), 0.001);
        SeekBar seek = (SeekBar) dj.findViewById(R.id.prog1);
        seek.setProgress(50);
        // setProgress alone does not end a touch, so the listener's onStopTrackingTouch is called
        // to make the deck seek.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertEquals(10000, one.getCurrentPosition());
        // Deck one sits at 10 of 20 seconds, so 10.5 s more passes the end and the deck moves on
        // to Bravo.
        idle(10500);
        assertEquals("1 playing", deck(one));
        // Deck two started Bravo 20.5 s before this check, so it has moved on to Charlie.
        idle(10000);
        assertEquals("2 playing", deck(two));
        assertEquals("Charlie", text(dj, R.id.song_title2));
        click(dj, R.id.play1);
        // Pauses deck one first, then Stop halts both decks and resets the shown time.
        click(dj, R.id.stop);
        assertFalse(one.isPlaying() || two.isPlaying());
        assertEquals("00.00", text(dj, R.id.duration1));
        // After Stop, play1 starts deck one's song again from the start.
        click(dj, R.id.play1);
        idle(100);
        assertEquals("1 playing", deck(one));
    }

    @Test
    public void theDecksShowTitlesArtistsCoversAndTheirPositionsWhilePlaying() {
        DjPlayerActivity dj = open(DjPlayerActivity.class, null);
        ImageView cover = (ImageView) dj.findViewById(R.id.djpad1);
        // Clearing the cover first means the non-null check proves that picking set a new one.
        cover.setImageDrawable(null);
        pick(dj, R.id.seek_top_lay, "Charlie");
        pick(dj, R.id.seek_top_lay2, "Alpha");
        assertEquals("Charlie Artist 2", text(dj, R.id.song_title1) + " " + text(dj, R.id.singer1));
        assertEquals("Alpha Artist 0", text(dj, R.id.song_title2) + " " + text(dj, R.id.singer2));
        assertNotNull(cover.getDrawable());
        idle(5000);
        // Five seconds into deck one's song.
        assertEquals("0:05", text(dj, R.id.duration1));
        // Deck two's bar is in percent of the song: 5 of 20 seconds is 25.
        assertEquals(25, progress(dj, R.id.prog2));
    }

    @Test
    public void leavingTheMixerWithNoDeckOrOneDeckLoadedStopsOnlyWhatPlays() {
        // Closing a mixer with no deck loaded must make no player call that the ASSERT behaviour
        // would reject.
        Robolectric.buildActivity(DjPlayerActivity.class).setup().pause().stop().destroy();
        ActivityController<DjPlayerActivity> controller = Robolectric.buildActivity(DjPlayerActivity.class).setup();
        pick(controller.get(), R.id.seek_top_lay, "Bravo");
        idle(2000);
        controller.pause().stop().destroy();
        idle(100);
        // The loaded deck is stopped on close.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(PlayerState.mediaPlayer).getState());
        // The empty deck stays IDLE, so it received no call at all.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(PlayerState.secondaryMediaPlayer).getState());
    }

    @Test
    public void theMixerLeavesNoPositionUpdatesRunningOnceClosed() {
        ActivityController<DjPlayerActivity> controller = Robolectric.buildActivity(DjPlayerActivity.class).setup();
        pick(controller.get(), R.id.seek_top_lay, "Alpha");
        pick(controller.get(), R.id.seek_top_lay2, "Bravo");
        idle(1000);
        controller.pause().stop().destroy();
        idle(100);
        // Duration.ZERO means nothing at all is scheduled on the main looper, so no periodic
        // update is left behind.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void theMixerOfADeviceWithoutSongsTakesItsButtons() throws Exception {
        // With the files gone, reinstalling leaves the library empty.
        for (String path : paths) new java.io.File(path).delete();
        MediaLibrary.install(music);
        DjPlayerActivity dj = open(DjPlayerActivity.class, null);
        click(dj, R.id.play1);
        click(dj, R.id.play2);
        click(dj, R.id.stop);
        assertFalse(PlayerState.mediaPlayer.isPlaying() || PlayerState.secondaryMediaPlayer.isPlaying());
    }
}
