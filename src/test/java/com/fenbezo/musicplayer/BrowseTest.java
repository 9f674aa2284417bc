/*
 * Robolectric tests that drive MainScreen, ParticularAlbumScreen and the footer over a small
 * library written into the base class's temporary Music folder, then check what the lists show and
 * what MusicService ends up queued with. Each test saves a list choice to the default preferences,
 * builds the screen, acts through views or popups, and reads results back from shown rows or from
 * the static playlist. Helpers call MediaLibrary.settle after every action and before every read.
 * The shared statics (playlist, current index, PlayerState lists and flags) are reset per test by
 * the base class and by the setup here.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenbezo.musicplayer.adapter.AlbumAdapter;
import com.fenbezo.musicplayer.adapter.SongListAdapter;
import com.fenbezo.musicplayer.djActivity.DjPlayerActivity;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.ParticularAlbumScreen;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;
import com.google.gson.Gson;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

/** Browsing the library from MainScreen: songs, albums and the like, folders, search, the footer, the left menu. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTest {
    /**
     * Default preferences of the app, written before a screen is built because MainScreen reads
     * the list choice and the first-run flags while it sets up.
     */
    SharedPreferences prefs;

    /**
     * Gives every test the same three songs. The arguments after the length are title, artist and
     * album, then two more fields, composer and year, which later tests read back (composers Carl
     * and Dora, year 1999 for b).
     */
    @Before
    public void library() throws Exception {
        // Same length each, file order a b c, album order c b a, year order b a c.
        MediaLibrary.song(music, "Rock/a.mp3", 3, "Alpha", "Ann", "Zulu", "Pop", "Carl", "2001");
        MediaLibrary.song(music, "Jazz/b.mp3", 3, "Bravo", "Bob", "Mike", "Jazz", "Dora", "1999");
        MediaLibrary.song(music, "Jazz/c.mp3", 3, "Charlie", "Cat", "Alpha", "Jazz", "Dora", "2005");
        MediaLibrary.install(music);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Both first-run flags are set false so the screen starts as on a later launch.
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        // These modes are static and outlive a test; the shuffle and DJ tests turn them on, so
        // they are cleared here.
        MusicService.djModeEnabled = MusicService.shuffleMode = PlayerState.crossfading = false;
    }

    /**
     * The list index picks the shown list: 0 songs in rv, 1 the search list in lv, 4 folders, 5
     * the albums grid, 7 composers. It must be committed before the activity is built.
     */
    MainScreen start(int list) {
        prefs.edit().putInt(PlayerState.selectedListKey, list).commit();
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();
        return screen;
    }

    /** The titles of the list's rows, as shown. */
    static String rows(Activity screen, int listId) {
        // Only attached children are read, so rows scrolled off screen are not counted; the tall
        // h2000dp qualifier on some tests keeps all nine search rows attached.
        MediaLibrary.settle();
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            // Grid rows carry their title in albumTitle and every other list in text.
            rows += " " + ((TextView) list.getChildAt(i).findViewById(listId == R.id.gridalbumview ? R.id.albumTitle : R.id.text)).getText();
        }
        return rows.trim();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static View row(Activity screen, int listId, int position, int viewId) {
        // Called only to settle and lay out the list first; its result is dropped.
        rows(screen, listId);
        // The position counts attached children, not adapter positions; viewId 0 means the whole
        // row.
        View row = ((RecyclerView) screen.findViewById(listId)).getChildAt(position);
        return viewId == 0 ? row : row.findViewById(viewId);
    }

    static void search(MainScreen screen, String text) {
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        MediaLibrary.settle();
    }

    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the latest popup's listener directly with the chosen item, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        MediaLibrary.settle();
    }

    String started() {
        // Each call takes the next started activity off the queue, so two calls in a row see two
        // successive starts.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    static String queue() {
        String titles = "";
        // Each entry is cast to Song, so an ad entry that got into the playlist would throw here.
        for (Object song : MusicService.playlist) {
            titles += " " + ((Song) song).getTitle();
        }
        return titles.trim();
    }

    void serviceRunning() {
        // Makes ActivityManager report MusicService as running, for screens that check running
        // services before starting or switching it; the list is replaced, not added to.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new android.content.ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void songsFollowTheSortDialogAndTheSearchAndATapPlaysTheSong() {
        MainScreen screen = start(0);
        // Option menu item 3 opens the sort dialog; its third row gives the reversed order, and
        // namelay brings back name order.
        shadowOf((ListView) screen.findViewById(R.id.optionmenulist)).performItemClick(3);
        ListView sorts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sortlist);
        sorts.getAdapter().getView(2, null, sorts).findViewById(R.id.row).performClick();
        assertEquals("Charlie Bravo Alpha", rows(screen, R.id.rv));
        shadowOf((ListView) screen.findViewById(R.id.optionmenulist)).performItemClick(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.namelay).performClick();
        assertEquals("Alpha Bravo Charlie", rows(screen, R.id.rv));

        search(screen, "bra");
        assertEquals("Bravo", rows(screen, R.id.rv));
        // Tapping the filtered row queues only Bravo, starts the service and opens NowPlaying.
        row(screen, R.id.rv, 0, R.id.ttl_lay).performClick();
        assertEquals("Bravo", queue());
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NowPlaying.class.getName(), started());
        assertTrue(((Song) PlayerState.items.get(1)).isPlaying());
    }

    @Test
    public void songsSortByYearAndMarkThePlayingFileNotTheFirstOfTheSameLength() throws Exception {
        MediaLibrary.song(music, "Pop/d.mp3", 3, "Delta", "Dan");
        MediaLibrary.install(music);
        prefs.edit().putInt("sorting", 4).commit();
        // Album id 2 holds Charlie, so Charlie is the queued song; all four songs share one
        // length, so the mark must match the file and land only on the fourth row.
        MusicService.playlist.addAll(MusicUtils.getSongs(app, "2", "album"));
        serviceRunning();
        MainScreen screen = start(0);
        assertEquals("Delta Bravo Alpha Charlie", rows(screen, R.id.rv));
        String marks = "";
        for (Object song : PlayerState.items) marks += ((Song) song).isPlaying() ? "x" : "-";
        assertEquals("---x", marks);
    }

    @Test
    public void anAlbumIsSearchedOpenedAndItsScreenPlaysQueuesAndShufflesIt() throws Exception {
        File png = temp.newFile("cover.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        AudioFile mike = AudioFileIO.read(new File(music, "Jazz/b.mp3"));
        mike.getTag().setField(ArtworkFactory.createArtworkFromFile(png));
        mike.commit();
        MediaLibrary.install(music);
        MainScreen screen = start(5);
        assertEquals("Alpha Mike Zulu", rows(screen, R.id.gridalbumview));
        ImageView cover = (ImageView) row(screen, R.id.gridalbumview, 1, R.id.albumImage);
        // Art loads off the main thread, so this polls up to 100 times at 50 ms, about five
        // seconds, until the cd placeholder is replaced.
        for (int i = 0; i < 100 && shadowOf(cover.getDrawable()).getCreatedFromResId() == R.drawable.cd; i++) {
            Thread.sleep(50);
            MediaLibrary.settle();
        }
        assertNotEquals(R.drawable.cd, shadowOf(cover.getDrawable()).getCreatedFromResId());
        search(screen, "mi");
        assertEquals("Mike", rows(screen, R.id.gridalbumview));
        row(screen, R.id.gridalbumview, 0, R.id.main_lay).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ParticularAlbumScreen album = Robolectric.buildActivity(ParticularAlbumScreen.class, intent).setup().get();
        assertEquals("Mike, Bob, Released: 1999", text(album, R.id.albumName_text) + ", "
                + text(album, R.id.albumName_belowtext) + ", " + text(album, R.id.album_releasedate_text));
        assertEquals("Bravo", rows(album, R.id.particularAlbum_list));

        // Play all replaces the queue, queue all appends to it, and shuffle replaces it again and
        // turns shuffleMode on.
        album.findViewById(R.id.play_all_text).performClick();
        assertEquals("Bravo", queue());
        album.findViewById(R.id.Queue_all_text).performClick();
        assertEquals("Bravo Bravo", queue());
        album.findViewById(R.id.Shuffle_text).performClick();
        assertEquals("Bravo", queue());
        assertTrue(MusicService.shuffleMode);
    }

    @Test
    public void aComposersPopupPlaysTheComposersSongs() {
        MainScreen screen = start(7);
        // Composers sort Carl then Dora; Dora's popup plays b and c.
        assertEquals("Carl Dora", rows(screen, R.id.gridalbumview));
        row(screen, R.id.gridalbumview, 1, R.id.album_option).performClick();
        pick(R.id.play);
        assertEquals("Bravo Charlie", queue());
    }

    @Test
    public void eachGridKeepsItsOwnCategorysRows() {
        // The grid refreshed after a second adapter is made for artists must still show albums,
        // which fails if the category's rows were shared across adapter instances.
        MainScreen screen = start(5);
        // Another screen's artists grid made after this albums grid.
        new AlbumAdapter(screen, MusicUtils.getArtists(app), "artist", 480, 800);
        ((RecyclerView) screen.findViewById(R.id.gridalbumview)).getAdapter().notifyDataSetChanged();
        assertEquals("Alpha Mike Zulu", rows(screen, R.id.gridalbumview));
    }

    /** Taps a view of a row of a list that may hold ad rows (rows() reads song rows only). */
    static void tap(Activity screen, int listId, int position, int viewId) {
        RecyclerView list = (RecyclerView) screen.findViewById(listId);
        list.getAdapter().notifyDataSetChanged();
        MediaLibrary.settle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        MediaLibrary.settle();
    }

    static String current() {
        // Reads the song at MusicService.currentIndex, the one the service treats as current.
        return ((Song) MusicService.playlist.get(MusicService.currentIndex)).getTitle();
    }

    @Test
    public void aSongTappedBelowAnAdPlaysAndATapOnThePlayingSongKeepsItsPlace() {
        MainScreen screen = start(0);
        // With an ad at 0, adapter position 2 holds songs.get(2); that song must play, not the
        // song at index 2 of a songs-only list.
        SongListAdapter.songs.add(0, "ad");
        String title = ((Song) SongListAdapter.songs.get(2)).getTitle();
        tap(screen, R.id.rv, 2, R.id.ttl_lay);
        assertEquals(title, current());

        // Playing it, from a queue that has lost its first song since.
        serviceRunning();
        PlayerState.paused = false;
        MusicService.playlist.remove(0);
        MusicService.currentIndex = 0;
        tap(screen, R.id.rv, 2, R.id.ttl_lay);
        assertEquals(title, current());
    }

    @Test
    public void aFoldersSongBelowAnAdPlaysAndShuffleQueuesOnlySongs() {
        MainScreen screen = start(4);
        // Folders sort Jazz then Rock; row 0 opens Jazz's two songs.
        row(screen, R.id.lv, 0, 0).performClick();
        assertEquals("Bravo Charlie", rows(screen, R.id.rv));
        // With the ad at 0, adapter position 2 is Charlie; the queue must hold only the two songs,
        // with Charlie current.
        PlayerState.queue.add(0, "ad");
        tap(screen, R.id.rv, 2, R.id.ttl_lay);
        assertEquals("Bravo Charlie", queue());
        assertEquals("Charlie", current());

        // Position 1 is Bravo's options; shuffling the folder must still leave the ad out of the
        // queue.
        tap(screen, R.id.rv, 1, R.id.optionlay);
        pick(R.id.shuffle);
        assertEquals("Bravo Charlie", queue());
    }

    @Test
    public void playAllOnTheAlbumScreenSwitchesTheRunningService() {
        // Starts the service for real with a full queue so play all has to switch a running
        // player, not a new one.
        MusicService.playlist.addAll(MusicUtils.getAllSongs(app));
        Robolectric.buildService(MusicService.class, new Intent().setAction(PlayerState.actionStartForeground)).create().startCommand(0, 1);
        serviceRunning();
        // Artist id 2 is Cat, whose only song is Charlie.
        ParticularAlbumScreen artist = Robolectric.buildActivity(ParticularAlbumScreen.class,
                new Intent().putExtra("name", "artist").putExtra("id", "2")).setup().get();
        MediaLibrary.settle();
        artist.findViewById(R.id.play_all_text).performClick();
        MediaLibrary.settle();
        assertEquals("Charlie", queue());
        // The running player must now point at c.mp3, not only the static queue.
        assertEquals(DataSource.toDataSource(new File(music, "Jazz/c.mp3").getPath()), shadowOf(MusicService.mediaPlayer).getDataSource());
    }

    @Test
    public void aFoldersSongsArePlayable() {
        MainScreen screen = start(4);
        assertEquals("Jazz Rock", rows(screen, R.id.lv));
        row(screen, R.id.lv, 0, 0).performClick();
        assertEquals("Bravo Charlie", rows(screen, R.id.rv));
        // The second song row queues the whole folder and sets the index to 1.
        row(screen, R.id.rv, 1, R.id.ttl_lay).performClick();
        assertEquals("Bravo Charlie", queue());
        assertEquals(1, MusicService.currentIndex);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void searchListsArtistsAlbumsAndSongsAndATappedSongPlays() {
        MainScreen screen = start(1);
        // Search lists artists, then albums, then songs, so row 7 is Bravo.
        assertEquals("Ann Bob Cat Alpha Mike Zulu Alpha Bravo Charlie", rows(screen, R.id.lv));
        row(screen, R.id.lv, 7, R.id.row).performClick();
        assertEquals("Bravo", ((Song) MusicService.playlist.get(MusicService.currentIndex)).getTitle());

        search(screen, "a");
        // The first match for "a" is an artist, opened with name "artist" and id "3".
        row(screen, R.id.lv, 0, R.id.row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("artist 3", intent.getStringExtra("name") + " " + intent.getStringExtra("id"));
    }

    @Test
    public void anArtistsPopupTurnsDjShuffleOnWithTheArtistsSongs() {
        MainScreen screen = start(1);
        // Row 2 is Cat; its DJ shuffle turns DJ mode on with Cat's song.
        row(screen, R.id.lv, 2, R.id.selected_song_option).performClick();
        pick(R.id.dj_shuffle);
        assertTrue(MusicService.djModeEnabled);
        assertEquals("Charlie", queue());
    }

    @Test
    public void theFooterShowsTheSavedSongAndPlaysAndOpensTheRightScreen() {
        ArrayList<Object> songs = MusicUtils.getAllSongs(app);
        // A saved JSON queue, position 1 and song id let the footer restore Bravo by Bob.
        prefs.edit().putString("jsonCurlist", new Gson().toJson(songs)).putInt("position", 1)
                .putLong("songid", ((Song) songs.get(1)).getId()).commit();
        MainScreen screen = start(0);
        assertEquals("Bravo Bob", text(screen, R.id.ftitle) + " " + text(screen, R.id.fartist));
        screen.findViewById(R.id.playimg_lay).performClick();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NowPlaying.class.getName(), started());
        // Next moves the index from the saved 1 to 2.
        screen.findViewById(R.id.nxt_lay).performClick();
        assertEquals(2, MusicService.currentIndex);
        screen.findViewById(R.id.footer_lay).performClick();
        assertEquals(NowPlaying.class.getName(), started());
        // With crossfading on, the footer opens the DJ player instead of NowPlaying.
        PlayerState.crossfading = true;
        screen.findViewById(R.id.footer_lay).performClick();
        assertEquals(DjPlayerActivity.class.getName(), started());
    }

    @Test
    public void theLeftMenuCountsTheLibraryAndSwitchesTheList() throws Exception {
        // Delta has only title and artist, and shows up in the grid under album Pop.
        MediaLibrary.song(music, "Pop/d.mp3", 3, "Delta", "Dan");
        MediaLibrary.install(music);
        MainScreen screen = start(0);
        String counts = "";
        for (int i = 0; i < MainScreen.sliderItems.size(); i++) counts += " " + MainScreen.sliderItems.get(i).getDetail();
        // The first count, 4, is the song total, which becomes 5 once Echo is added.
        assertEquals("4 12 0 2 3 4 4 2 2", counts.trim());
        shadowOf((ListView) screen.findViewById(R.id.leftmenu_list)).performItemClick(5);
        MediaLibrary.settle();
        assertEquals("Albums", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Alpha Mike Pop Zulu", rows(screen, R.id.gridalbumview));
        MediaLibrary.song(music, "Pop/e.mp3", 3, "Echo", "Dan");
        MediaLibrary.install(music);
        // A new screen keeps the Albums choice made from the left menu and counts the added song.
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertEquals("Albums 5", screen.getSupportActionBar().getTitle() + " " + MainScreen.sliderItems.get(0).getDetail());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void everyListLoadsAfterARotationWhileLoadingAndLeavesNoDialogUp() {
        // Each of the nine lists is built, then recreated before loading settles, as a rotation
        // would do.
        for (int list = 0; list < 9; list++) {
            prefs.edit().putInt(PlayerState.selectedListKey, list).commit();
            ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
            main.recreate();
            MediaLibrary.settle();
            // Only the songs and search lists are checked for rows; every list is checked for a
            // dialog left showing.
            if (list < 2) {
                assertEquals(list == 0 ? "Alpha Bravo Charlie" : "Ann Bob Cat Alpha Mike Zulu Alpha Bravo Charlie",
                        rows(main.get(), list == 0 ? R.id.rv : R.id.lv));
            }
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                assertFalse(d.isShowing());
            }
        }
    }
}
