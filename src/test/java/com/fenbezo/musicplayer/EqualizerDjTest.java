package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbezo.musicplayer.djActivity.DjPlayerActivity;
import com.fenbezo.musicplayer.e.MusicDatabase;
import com.fenbezo.musicplayer.equalizer.EquaLizerScreen;
import com.fenbezo.musicplayer.equalizer.RotaryKnobView;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerDjTest.Device.class)
public class EqualizerDjTest extends AppTest {
    String[] paths = new String[3];
    SharedPreferences prefs;

    /** The device's equalizer: 5 bands of -1500..1500 mB and the presets Normal, Rock, Jazz. */
    @Implements(Equalizer.class)
    public static class Device extends ShadowEqualizer {
        @RealObject Equalizer eq;
        static final String[] PRESETS = {"Normal", "Rock", "Jazz"};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            key.order(ByteOrder.nativeOrder());
            ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                case 1: v.putShort((short) -1500).putShort((short) 1500); break;
                case 2: case 6: v.putShort((short) 0); break;
                case 7: v.putShort((short) PRESETS.length); break;
                case 8: v.put(PRESETS[key.getInt(4)].getBytes()).put((byte) 0); break;
                case 9:
                    v.putShort(eq.getCurrentPreset()).putShort((short) 5);
                    for (short b = 0; b < 5; b++) v.putShort(eq.getBandLevel(b));
                    break;
                default: return super.getDefaultParameter(key);
            }
            v.flip();
            return Optional.of(v);
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            if (ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) != 9) {
                return super.native_setParameter(psize, param, vsize, value);
            }
            ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            super.native_setParameter(4, new byte[]{6, 0, 0, 0}, 2, new byte[]{value[0], value[1]});
            for (short b = 0; b < 5; b++) eq.setBandLevel(b, v.getShort(4 + 2 * b));
            return 0;
        }
    }

    @Before
    public void device() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Field eq = EquaLizerScreen.class.getDeclaredField("equalizer");
        eq.setAccessible(true);
        eq.set(null, null);
        MusicService.mediaPlayer = null;
        MusicService.bassBoost = new BassBoost(0, 0);
        MusicService.virtualizer = new Virtualizer(0, 0);
        PlayerState.mediaPlayer = new MediaPlayer();
        PlayerState.secondaryMediaPlayer = new MediaPlayer();
        for (MediaPlayer p : new MediaPlayer[]{PlayerState.mediaPlayer, PlayerState.secondaryMediaPlayer}) {
            shadowOf(p).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        }
        PlayerState.extraItems = new ArrayList<Object>();
        DjPlayerActivity.deckOneIndex = DjPlayerActivity.deckTwoIndex = 0;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            paths[i] = MediaLibrary.song(music, titles[i] + ".mp3", 20, titles[i], "Artist " + i, "Album").getPath();
        }
        MediaLibrary.install(music);
    }

    @After
    public void spinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Opens the screen of right-menu row {@code row} as the system starts it. */
    <T extends Activity> T fromRightMenu(int row, Class<T> screen) {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();
        shadowOf((ListView) main.findViewById(R.id.optionmenulist)).performItemClick(row);
        idle(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    EquaLizerScreen equalizer() {
        return open(EquaLizerScreen.class, null);
    }

    static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    Spinner spinner(Activity a) {
        return (Spinner) a.findViewById(R.id.spinner);
    }

    void select(Activity a, String preset) {
        Spinner s = spinner(a);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).equals(preset)) s.setSelection(i);
        }
        idle(100);
    }

    MusicService startService() {
        return Robolectric.buildService(MusicService.class, new Intent(app, MusicService.class)).create().startCommand(0, 1).get();
    }

    @Test
    public void theRightMenuOpensTheEqualizerWhoseSwitchTurnsAllEffectsOff() throws Exception {
        EquaLizerScreen screen = fromRightMenu(4, EquaLizerScreen.class);
        assertTrue(EquaLizerScreen.getEqualizer().getEnabled());
        screen.findViewById(R.id.equilizer_ON_OFF).performClick();
        assertFalse(EquaLizerScreen.getEqualizer().getEnabled());
        assertFalse(MusicService.getBassBoost().getEnabled());
        assertFalse(MusicService.getVirtualizer().getEnabled());
        assertFalse(prefs.getBoolean("equilizer_on_off", true));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.equilizer_OFF).getVisibility());
        startService();
        assertFalse(EquaLizerScreen.getEqualizer().getEnabled());
    }

    @Test
    public void aBandSliderSetsItsBandAndSwitchesToManual() {
        EquaLizerScreen screen = equalizer();
        assertEquals("Normal", spinner(screen).getSelectedItem());
        View slider = screen.findViewById(R.id.SeekBar02);
        touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 4f);
        touch(slider, MotionEvent.ACTION_UP, 1, slider.getHeight() / 4f);
        idle(100);
        assertEquals(750, EquaLizerScreen.getEqualizer().getBandLevel((short) 1));
        assertEquals("Manual", spinner(screen).getSelectedItem());
    }

    @Test
    public void presetsBuiltInAndTheUsersOwnAreAppliedKeptAndAppliedAgainByTheService() {
        MusicDatabase.getInstance(app).addPreset("Mine");
        prefs.edit().putString("Mine", "{\"curPreset\":-1,\"numBands\":5,\"bandLevels\":[100,200,300,400,500]}").commit();
        EquaLizerScreen screen = equalizer();
        assertEquals(5, spinner(screen).getCount());
        select(screen, "Rock");
        assertEquals(1, EquaLizerScreen.getEqualizer().getCurrentPreset());
        assertEquals(2, prefs.getInt("spinner_item", 0));
        select(screen, "Mine");
        assertEquals(300, EquaLizerScreen.getEqualizer().getBandLevel((short) 2));
        assertEquals(1800, ((SeekBar) screen.findViewById(R.id.SeekBar03)).getProgress());
        assertEquals("Mine", prefs.getString("presetname", ""));
        EquaLizerScreen.getEqualizer().setBandLevel((short) 2, (short) 0);
        startService();
        assertEquals(300, EquaLizerScreen.getEqualizer().getBandLevel((short) 2));
    }

    @Test
    public void theCurveIsSavedAsAPresetThatCanBeDeletedWhileBuiltInsCannotAndResetFlattensIt() {
        EquaLizerScreen screen = equalizer();
        EquaLizerScreen.getEqualizer().setBandLevel((short) 0, (short) 600);
        screen.findViewById(R.id.equilizer_save).performClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Custom", ((EditText) shadowOf(save).getView()).getText().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(MusicDatabase.getInstance(app).getPresets().contains("Custom"));
        assertTrue(prefs.getString("Custom", "").contains("600"));
        assertEquals("Custom", spinner(screen).getSelectedItem());

        screen.findViewById(R.id.equilizer_edit).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        shadowOf(list).performItemClick(2);
        assertEquals("Rock cannot be deleted", ShadowToast.getTextOfLatestToast());
        shadowOf(list).performItemClick(4);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(MusicDatabase.getInstance(app).getPresets().contains("Custom"));
        assertFalse(prefs.contains("Custom"));

        MusicService.getBassBoost().setStrength((short) 500);
        screen.findViewById(R.id.equilizer_reset).performClick();
        idle(100);
        assertEquals(0, EquaLizerScreen.getEqualizer().getBandLevel((short) 0));
        assertEquals(1500, ((SeekBar) screen.findViewById(R.id.SeekBar01)).getProgress());
        assertEquals(0, MusicService.getBassBoost().getRoundedStrength());
        assertEquals("Manual", spinner(screen).getSelectedItem());
    }

    @Test
    public void theKnobsSetBassBoostAndVirtualizerStrength() {
        EquaLizerScreen screen = equalizer();
        turn(screen, R.id.b);
        turn(screen, R.id.vertualizer_options_rotation);
        assertEquals(830, MusicService.getBassBoost().getRoundedStrength());
        assertEquals(830, MusicService.getVirtualizer().getRoundedStrength());
        assertTrue(MusicService.getBassBoost().getEnabled());
        assertEquals(830, prefs.getInt("bbstrength", 0));
        assertEquals(830, prefs.getInt("vstrength", 0));
    }

    /** Drags the knob in the given holder from the top to three o'clock. */
    void turn(Activity a, int holder) {
        ViewGroup group = (ViewGroup) a.findViewById(holder);
        View knob = group.getChildAt(group.getChildCount() - 1);
        assertTrue(knob instanceof RotaryKnobView);
        float x = knob.getWidth() / 2f, y = knob.getHeight() / 2f;
        touch(knob, MotionEvent.ACTION_DOWN, x, y / 2);
        touch(knob, MotionEvent.ACTION_MOVE, x * 1.5f, y);
        touch(knob, MotionEvent.ACTION_UP, x * 1.5f, y);
    }

    @Test
    public void theVolumeSliderSetsTheMediaVolume() {
        EquaLizerScreen screen = equalizer();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = (SeekBar) screen.findViewById(R.id.equilizer_volume_SeekBar);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(7);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Picks the song of this title from the deck's searchable list. */
    void pick(Activity dj, int deck, String title) {
        dj.findViewById(deck).performClick();
        dj.getFragmentManager().executePendingTransactions();
        Dialog dialog = ((DialogFragment) dj.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        ListView list = (ListView) dialog.findViewById(R.id.listItems);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(title)) shadowOf(list).performItemClick(i);
        }
        dj.getFragmentManager().executePendingTransactions();
        idle(0);
    }

    String source(MediaPlayer deck) {
        for (int i = 0; i < 3; i++) {
            if (DataSource.toDataSource(paths[i]).equals(shadowOf(deck).getDataSource())) return "" + i;
        }
        return null;
    }

    @Test
    public void theRightMenuOpensTheMixerWhereEachDeckPlaysTheSongPickedForIt() {
        DjPlayerActivity dj = fromRightMenu(2, DjPlayerActivity.class);
        pick(dj, R.id.seek_top_lay, "Bravo");
        pick(dj, R.id.seek_top_lay2, "Charlie");
        assertEquals("1", source(PlayerState.mediaPlayer));
        assertEquals("2", source(PlayerState.secondaryMediaPlayer));
        assertTrue(PlayerState.mediaPlayer.isPlaying() && PlayerState.secondaryMediaPlayer.isPlaying());
    }

    @Test
    public void theDecksPauseStopMixSeekAndGoOnToTheNextSong() {
        DjPlayerActivity dj = open(DjPlayerActivity.class, null);
        pick(dj, R.id.seek_top_lay, "Alpha");
        pick(dj, R.id.seek_top_lay2, "Bravo");
        dj.findViewById(R.id.play1).performClick();
        assertFalse(PlayerState.mediaPlayer.isPlaying());
        dj.findViewById(R.id.play1).performClick();
        assertTrue(PlayerState.mediaPlayer.isPlaying());
        ((SeekBar) dj.findViewById(R.id.vol)).setProgress(25);
        assertEquals(1 - Math.log(25) / Math.log(50), shadowOf(PlayerState.mediaPlayer).getLeftVolume(), 0.001);
        ((SeekBar) dj.findViewById(R.id.vol2)).setProgress(90);
        assertEquals(0.5, shadowOf(PlayerState.secondaryMediaPlayer).getLeftVolume(), 0.001);
        SeekBar seek = (SeekBar) dj.findViewById(R.id.prog1);
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        idle(0);
        assertEquals(10000, PlayerState.mediaPlayer.getCurrentPosition());
        idle(10500);
        assertEquals("1", source(PlayerState.mediaPlayer));
        idle(10000);
        assertEquals("2", source(PlayerState.secondaryMediaPlayer));
        assertEquals("Charlie", ((TextView) dj.findViewById(R.id.song_title2)).getText().toString());
        dj.findViewById(R.id.play1).performClick();
        dj.findViewById(R.id.stop).performClick();
        assertFalse(PlayerState.mediaPlayer.isPlaying() || PlayerState.secondaryMediaPlayer.isPlaying());
        assertEquals("00.00", ((TextView) dj.findViewById(R.id.duration1)).getText().toString());
        dj.findViewById(R.id.play1).performClick();
        idle(100);
        assertEquals("1", source(PlayerState.mediaPlayer));
        assertTrue(PlayerState.mediaPlayer.isPlaying());
    }

    @Test
    public void theDecksShowTitlesArtistsCoversAndTheirPositionsWhilePlaying() {
        DjPlayerActivity dj = open(DjPlayerActivity.class, null);
        pick(dj, R.id.seek_top_lay, "Charlie");
        pick(dj, R.id.seek_top_lay2, "Alpha");
        assertEquals("Charlie", ((TextView) dj.findViewById(R.id.song_title1)).getText().toString());
        assertEquals("Artist 2", ((TextView) dj.findViewById(R.id.singer1)).getText().toString());
        assertEquals("Alpha", ((TextView) dj.findViewById(R.id.song_title2)).getText().toString());
        assertEquals("Artist 0", ((TextView) dj.findViewById(R.id.singer2)).getText().toString());
        idle(5000);
        assertEquals("0:05", ((TextView) dj.findViewById(R.id.duration1)).getText().toString());
        assertEquals(25, ((SeekBar) dj.findViewById(R.id.prog2)).getProgress());
        assertNotNull(((android.widget.ImageView) dj.findViewById(R.id.djpad1)).getDrawable());
    }

    @Test
    public void leavingTheMixerWithNoDeckOrOneDeckLoadedLeavesBothDecksSilent() {
        Robolectric.buildActivity(DjPlayerActivity.class).setup().pause().stop();
        idle(100);
        assertFalse(PlayerState.mediaPlayer.isPlaying() || PlayerState.secondaryMediaPlayer.isPlaying());
        ActivityController<DjPlayerActivity> controller = Robolectric.buildActivity(DjPlayerActivity.class).setup();
        pick(controller.get(), R.id.seek_top_lay, "Bravo");
        idle(2000);
        assertFalse(PlayerState.secondaryMediaPlayer.isPlaying());
        controller.pause().stop();
        idle(100);
        assertFalse(PlayerState.mediaPlayer.isPlaying() || PlayerState.secondaryMediaPlayer.isPlaying());
    }
}
