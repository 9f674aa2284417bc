/*
 * Drives the playlist features through the app's real screens under Robolectric and checks both
 * the database and the visible rows. Setup writes three songs, Alpha, Bravo and Charlie, and
 * stores a user playlist "Mix" holding Alpha and Bravo. Only after that does it build a
 * MainScreen, which the tests then click through. The helpers share the screen and db fields. Each
 * interaction helper calls MediaLibrary.settle() after acting, so asserts run after it. names()
 * and songs() read the database directly, so a test can compare the stored state with what the
 * rows show.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.model.Playlist;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.AddSongsToPlaylistScreen;
import com.fenbezo.musicplayer.musicplay.DownloadScreen;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.ParticularPlaylistScreen;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest extends AppTest {
    /**
     * File paths of the three songs in setup order: Alpha, Bravo, Charlie. The most-played test
     * keys its play counts by these.
     */
    String[] paths = new String[3];
    MusicDatabase db;
    MainScreen screen;

    @Before
    public void library() throws Exception {
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            // Alpha and Bravo share album "First" and Charlie alone is on "Second" (i < 2). The
            // album test relies on this split.
            File f = MediaLibrary.song(music, titles[i] + ".mp3", 5, titles[i], "Ann", i < 2 ? "First" : "Second");
            // Files are aged 3, 2 and 1 hours (i = 0 gives 3 × 3600000 ms), so Charlie is newest
            // and Alpha oldest. The Recently added test expects the order Charlie, Bravo, Alpha.
            f.setLastModified(System.currentTimeMillis() - (3 - i) * 3600000L);
            paths[i] = f.getPath();
        }
        MediaLibrary.install(music);
        // Written with commit(), which is synchronous, before MainScreen is built, so the screen
        // reads these values when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        // These are static fields and keep their values between tests in one run. Resetting them
        // here stops one test's shuffle, repeat or DJ state from reaching the next.
        MusicService.shuffleMode = MusicService.repeatSong = MusicService.djModeEnabled = false;
        db = MusicDatabase.getInstance(app);
        db.createPlaylist("Mix");
        // Adds every song except Charlie, so Mix holds exactly Alpha and Bravo in the order
        // getAllSongs returns them. Many asserts below expect "[Alpha, Bravo]".
        for (Object o : MusicUtils.getAllSongs(app)) {
            Song s = (Song) o;
            if (!s.getTitle().equals("Charlie")) {
                db.addSongToPlaylist("Mix", s.getId(), s.getTitle(), s.getArtist(), s.getFilePath(), s.getDuration(), s.getAlbum(), s.getYear(), s.getDateAdded(), s.getFileName(), s.getAlbumId());
            }
        }
        // Built after Mix is stored, so the first load of the playlists list already includes it.
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();
    }

    /**
     * Selects the drawer entry whose label matches the given string resource, then returns the
     * list view with the given id. If no label matches, the loop runs past the end of sliderItems
     * and get fails.
     */
    RecyclerView open(int label, int list) {
        int i = 0;
        while (!MainScreen.sliderItems.get(i).getLabel().equals(app.getString(label))) i++;
        screen.onSliderItemSelected(i);
        MediaLibrary.settle();
        return (RecyclerView) screen.findViewById(list);
    }

    RecyclerView playlists() {
        return open(R.string.playlists, R.id.playlistview);
    }

    /**
     * Reads R.id.text from each current child row. For a RecyclerView these are only the rows it
     * has bound, not the whole adapter.
     */
    static List<String> texts(ViewGroup rows) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            l.add(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return l;
    }

    /**
     * If no row has this text, indexOf gives -1 and getChildAt returns null. The caller's
     * findViewById then throws.
     */
    static View row(ViewGroup rows, String text) {
        return rows.getChildAt(texts(rows).indexOf(text));
    }

    /**
     * Clicks the anchor so the app shows its PopupMenu. It then calls that menu's click listener
     * with the chosen item directly, as a tap on the item would.
     */
    void popup(View anchor, int item) {
        anchor.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        MediaLibrary.settle();
    }

    /** Song titles or playlist names. */
    static List<String> titles(List<Object> rows) {
        List<String> l = new ArrayList<String>();
        // Any element that is neither a Song nor a Playlist fails the cast.
        for (Object o : rows) l.add(o instanceof Song ? ((Song) o).getTitle() : ((Playlist) o).getName());
        return l;
    }

    List<String> names() {
        return titles(db.getPlaylists());
    }

    List<String> songs(String playlist) {
        return titles(db.getPlaylistSongs(playlist));
    }

    /**
     * Depth-first search that returns the first EditText under v, or null if there is none.
     */
    static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    static void save(String text) {
        // Fills the first EditText found in the dialog's window, so it assumes the dialog has a
        // single text field.
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        yes();
    }

    static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();
    }

    /** Picks an entry of the latest list dialog (the playlist chooser). */
    static void choose(int which) {
        // Settles before and after the click. Entry 0 of the chooser opens the new-playlist dialog
        // and entry 1 is Mix, as the tests below show.
        MediaLibrary.settle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(which);
        MediaLibrary.settle();
    }

    /** Fills MainScreen's new-playlist dialog and saves it. */
    static void newPlaylist(String name) {
        // MainScreen's dialog uses its own views, playlist_name and a tv_save view, rather than
        // AlertDialog buttons, so save() does not fit it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.playlist_name)).setText(name);
        d.findViewById(R.id.tv_save).performClick();
    }

    Activity next(Class<? extends Activity> cls) {
        // Takes the activity the last click started and checks its class. It then builds that
        // activity from the same intent, so the extras the app put in reach it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        MediaLibrary.settle();
        return a;
    }

    ParticularPlaylistScreen openPlaylist(String name) {
        row(playlists(), name).performClick();
        return (ParticularPlaylistScreen) next(ParticularPlaylistScreen.class);
    }

    @Test
    public void theListShowsTheBuiltInsAndTheUsersPlaylistsAndTheMenuCountsThem() {
        // Two built-in playlists come first, then the user's Mix. The drawer detail counts all
        // three.
        assertEquals("[Recently added, Most played, Mix]", texts(playlists()).toString());
        assertEquals("3", MainScreen.findSliderItem("playlists").getDetail());
    }

    @Test
    public void theListsButtonMakesANewPlaylistAndRefusesAnExistingName() {
        RecyclerView rows = playlists();
        // The floating button on the playlists view asks for a name. Saving "Road" must add it to
        // the table and to the same RecyclerView fetched earlier.
        screen.findViewById(R.id.fab).performClick();
        save("Road");
        assertEquals("[Recently added, Most played, Mix, Road]", names().toString());
        assertEquals(4, rows.getChildCount());
        screen.findViewById(R.id.fab).performClick();
        // A name already in use only shows the playlist_exist toast. Neither the table nor the
        // rows grow.
        save("Mix");
        assertEquals(app.getString(R.string.playlist_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(4, names().size());
        assertEquals(4, rows.getChildCount());
    }

    @Test
    public void aSongsPopupAddsItToAPlaylistOrToANewOne() {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.rv);
        // Entry 1 of the chooser is Mix, so Charlie is appended after Alpha and Bravo.
        popup(row(rows, "Charlie").findViewById(R.id.optionlay), R.id.add_to_playlist);
        choose(1);
        assertEquals("[Alpha, Bravo, Charlie]", songs("Mix").toString());
        popup(row(rows, "Charlie").findViewById(R.id.optionlay), R.id.add_to_playlist);
        // Entry 0 leads to the new-playlist dialog. Solo gets Charlie, and the drawer count rises
        // from 3 to 4.
        choose(0);
        newPlaylist("Solo");
        assertEquals("[Charlie]", songs("Solo").toString());
        assertEquals("4", MainScreen.findSliderItem("playlists").getDetail());
    }

    @Test
    public void anAlbumsPopupAddsItsSongsToANewPlaylist() {
        RecyclerView grid = open(R.string.albums, R.id.gridalbumview);
        int i = 0;
        while (!((TextView) grid.getChildAt(i).findViewById(R.id.albumTitle)).getText().equals("First")) i++;
        popup(grid.getChildAt(i).findViewById(R.id.album_option), R.id.add_to_playlist);
        choose(0);
        newPlaylist("Firsts");
        assertEquals(2, songs("Firsts").size());
        assertTrue(songs("Firsts").containsAll(songs("Mix")));
    }

    @Test
    public void aPlaylistOpensWithItsSongsAndItsButtonsPlayQueueAndShuffle() {
        ParticularPlaylistScreen pps = openPlaylist("Mix");
        assertEquals("[Alpha, Bravo]", texts((RecyclerView) pps.findViewById(R.id.rv)).toString());
        // Play all replaces the queue with the playlist, starts at index 0 and starts the service.
        pps.findViewById(R.id.play_all_text).performClick();
        assertEquals("[Alpha, Bravo]", titles(MusicService.playlist).toString());
        assertEquals(0, MusicService.currentIndex);
        assertNotNull(shadowOf(app).getNextStartedService());
        // Queue all appends, doubling the two songs to four.
        pps.findViewById(R.id.Queue_all_text).performClick();
        assertEquals("[Alpha, Bravo, Alpha, Bravo]", titles(MusicService.playlist).toString());
        // Shuffle replaces the queue again and turns shuffleMode on.
        pps.findViewById(R.id.shuffle_textvieWithImage).performClick();
        assertEquals("[Alpha, Bravo]", titles(MusicService.playlist).toString());
        assertTrue(MusicService.shuffleMode);
    }

    @Test
    public void theBuiltInsHoldAllSongsNewestFirstAndTheSongsPlayedMoreThanThreeTimes() {
        ParticularPlaylistScreen pps = openPlaylist("Recently added");
        // Recently added holds every song, newest first, per the file ages set in setup.
        assertEquals("[Charlie, Bravo, Alpha]", texts((RecyclerView) pps.findViewById(R.id.rv)).toString());
        // Alpha gets 3 plays and Bravo 4, and only Bravo is listed. So 3 plays are not enough to
        // appear.
        db.addMostPlayed(paths[0], 3);
        db.addMostPlayed(paths[1], 4);
        pps = openPlaylist("Most played");
        assertEquals("[Bravo]", texts((RecyclerView) pps.findViewById(R.id.rv)).toString());
    }

    @Test
    public void aSongsPopupInAPlaylistRemovesItAndTheListStillFollowsItsButton() {
        ParticularPlaylistScreen pps = openPlaylist("Mix");
        RecyclerView rows = (RecyclerView) pps.findViewById(R.id.rv);
        // Removing Alpha must change both the stored playlist and the open screen's rows.
        popup(row(rows, "Alpha").findViewById(R.id.optionlay), R.id.remove_from_playlist);
        assertEquals("[Bravo]", songs("Mix").toString());
        assertEquals("[Bravo]", texts(rows).toString());
        // After the playlist screen's change, MainScreen's list must still refresh when a new
        // playlist is made there.
        screen.findViewById(R.id.fab).performClick();
        save("Road");
        assertEquals("[Recently added, Most played, Mix, Road]", texts((RecyclerView) screen.findViewById(R.id.playlistview)).toString());
    }

    @Test
    public void editTicksThePlaylistsSongsAndDoneSavesTheTickedOnes() {
        popup(row(playlists(), "Mix").findViewById(R.id.selected_song_option), R.id.edit);
        AddSongsToPlaylistScreen asp = (AddSongsToPlaylistScreen) next(AddSongsToPlaylistScreen.class);
        ListView list = (ListView) asp.findViewById(R.id.song_list);
        List<String> ticked = new ArrayList<String>();
        // Reads each row's tick before clicking it, so ticked records the state on opening.
        // Clicking every row but Bravo clears Alpha and ticks Charlie.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            String title = ((TextView) r.findViewById(R.id.text)).getText().toString();
            if (((CheckBox) r.findViewById(R.id.checkbox)).isChecked()) ticked.add(title);
            if (!title.equals("Bravo")) r.findViewById(R.id.row).performClick();
        }
        assertEquals("[Alpha, Bravo]", ticked.toString());
        // Done stores exactly the ticked songs, Bravo and Charlie, and finishes the screen.
        shadowOf(asp).clickMenuItem(R.id.done);
        assertEquals("[Bravo, Charlie]", songs("Mix").toString());
        assertTrue(asp.isFinishing());
    }

    @Test
    public void doneKeepsASongTheBrowserSavedWithoutItsMediaId() {
        Song s = (Song) MusicUtils.getAllSongs(app).get(2);
        // Adds Charlie with media id 0. Pressing done with no changes must still keep it, giving
        // three songs.
        db.addSongToPlaylist("Mix", 0, s.getTitle(), s.getArtist(), s.getFilePath(), s.getDuration(), s.getAlbum(), s.getYear(), s.getDateAdded(), s.getFileName(), s.getAlbumId());
        popup(row(playlists(), "Mix").findViewById(R.id.selected_song_option), R.id.edit);
        shadowOf(next(AddSongsToPlaylistScreen.class)).clickMenuItem(R.id.done);
        assertEquals("[Alpha, Bravo, Charlie]", songs("Mix").toString());
    }

    @Test
    public void thePlaylistPopupPlaysPlaysNextEnqueuesAndShuffles() {
        View option = row(playlists(), "Mix").findViewById(R.id.selected_song_option);
        // Play puts Mix's two songs in the queue and starts the service.
        popup(option, R.id.play);
        assertEquals("[Alpha, Bravo]", titles(MusicService.playlist).toString());
        assertNotNull(shadowOf(app).getNextStartedService());
        // Play next inserts both songs after the current one. With the queue at [Alpha, Bravo] and
        // Alpha current, this gives Alpha, Alpha, Bravo, Bravo.
        popup(option, R.id.play_next);
        assertEquals("[Alpha, Alpha, Bravo, Bravo]", titles(MusicService.playlist).toString());
        // Enqueue appends both songs (4 + 2 = 6), and the toast begins with the count 2.
        popup(option, R.id.enqueue);
        assertEquals(6, MusicService.playlist.size());
        assertEquals("2 " + app.getString(R.string.songs_added_to_playlist), ShadowToast.getTextOfLatestToast());
        popup(option, R.id.shuffle);
        assertEquals("[Alpha, Bravo]", titles(MusicService.playlist).toString());
        assertTrue(MusicService.shuffleMode);
        // Solo holds only Charlie. Playing it proves the popup acts on its own row's playlist and
        // not on the first one.
        Song s = (Song) MusicUtils.getAllSongs(app).get(2);
        db.createPlaylist("Solo");
        db.addSongToPlaylist("Solo", s.getId(), s.getTitle(), s.getArtist(), s.getFilePath(), s.getDuration(), s.getAlbum(), s.getYear(), s.getDateAdded(), s.getFileName(), s.getAlbumId());
        popup(row(playlists(), "Solo").findViewById(R.id.selected_song_option), R.id.play);
        assertEquals("[Charlie]", titles(MusicService.playlist).toString());
    }

    @Test
    public void theEditScreensHintGoesAwayAndLeavesTheScreenOpen() {
        popup(row(playlists(), "Mix").findViewById(R.id.selected_song_option), R.id.edit);
        AddSongsToPlaylistScreen asp = (AddSongsToPlaylistScreen) next(AddSongsToPlaylistScreen.class);
        // Advances the main looper by 300 ms before looking for the hint view in the window.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        MaterialShowcaseView hint = FirstRunTest.find(asp.getWindow().getDecorView(), MaterialShowcaseView.class, null);
        FirstRunTest.find(hint, TextView.class, asp.getString(R.string.got_it)).performClick();
        // Dismissing the hint must not close the edit screen.
        assertFalse(asp.isFinishing());
    }

    @Test
    public void shuffleDjShuffleAndEnqueueOnRecentlyAddedTakeAllSongs() {
        // Recently added holds all three songs, so each action takes three.
        View option = row(playlists(), "Recently added").findViewById(R.id.selected_song_option);
        popup(option, R.id.shuffle);
        assertEquals(3, MusicService.playlist.size());
        assertTrue(MusicService.shuffleMode);
        // The queue is emptied here, so the size after DJ shuffle comes from that action alone.
        // Enqueue then brings it to 3 + 3 = 6.
        MusicService.playlist.clear();
        popup(option, R.id.dj_shuffle);
        assertTrue(MusicService.djModeEnabled);
        assertEquals(3, MusicService.playlist.size());
        popup(option, R.id.enqueue);
        assertEquals(6, MusicService.playlist.size());
    }

    @Test
    public void thePlaylistPopupSharesItsSongs() {
        popup(row(playlists(), "Mix").findViewById(R.id.selected_song_option), R.id.share_playlist);
        // The chooser intent wraps a multi-file send with one stream per Mix song, two in all.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void renameMovesThePlaylistAndItsSongsToTheNewName() {
        RecyclerView rows = playlists();
        // Rename must move the songs too: Trip holds Alpha and Bravo, and the same rows object
        // shows the new name.
        popup(row(rows, "Mix").findViewById(R.id.selected_song_option), R.id.rename);
        save("Trip");
        assertEquals("[Recently added, Most played, Trip]", names().toString());
        assertEquals("[Alpha, Bravo]", songs("Trip").toString());
        assertEquals("[Recently added, Most played, Trip]", texts(rows).toString());
    }

    @Test
    public void deleteEmptiesBothTablesAndLowersTheCount() {
        RecyclerView rows = playlists();
        // Delete clears the playlist's name and its songs, and the drawer count drops from 3 to 2.
        popup(row(rows, "Mix").findViewById(R.id.selected_song_option), R.id.delete);
        assertEquals("[Recently added, Most played]", names().toString());
        assertEquals(0, songs("Mix").size());
        assertEquals("[Recently added, Most played]", texts(rows).toString());
        assertEquals("2", MainScreen.findSliderItem("playlists").getDetail());
    }

    @Test
    public void aDownloadedSongCanBeAddedToAPlaylist() {
        // The download lands in the public Music folder. The registered metadata makes a retriever
        // report the title Delta for that path.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/Delta.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Delta");
        DownloadScreen ds = Robolectric.buildActivity(DownloadScreen.class).setup().get();
        shadowOf((WebView) ds.findViewById(R.id.webView1)).getDownloadListener()
                .onDownloadStart("http://example.com/Delta.mp3", "", "", "audio/mpeg", 10);
        // The first yes accepts the download and the second accepts adding the finished file.
        // Entry 1 of the chooser then puts it in Mix.
        yes();
        complete(ds, 0, DownloadManager.STATUS_SUCCESSFUL);
        yes();
        choose(1);
        assertEquals("[Alpha, Bravo, Delta]", songs("Mix").toString());
        // Delta is stored third, under the path the download was saved to.
        assertEquals(path, ((Song) db.getPlaylistSongs("Mix").get(2)).getFilePath());
    }

    /** The download manager ends request id with this status and says so to every app. */
    void complete(Activity ds, long id, int status) {
        DownloadManager dm = (DownloadManager) ds.getSystemService(Context.DOWNLOAD_SERVICE);
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(id))).setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        MediaLibrary.settle();
    }

    @Test
    public void onlyEachFinishedDownloadIsOfferedAndLeavingTheBrowserStopsListening() {
        ActivityController<DownloadScreen> browser = Robolectric.buildActivity(DownloadScreen.class).setup();
        DownloadListener downloads = shadowOf((WebView) browser.get().findViewById(R.id.webView1)).getDownloadListener();
        for (String name : new String[]{"Delta", "Echo", "Fox"}) {
            downloads.onDownloadStart("http://example.com/" + name + ".mp3", "", "", "audio/mpeg", 10);
            yes();
        }
        // Counts the dialogs shown so far, so each later step can check whether it added one.
        int shown = ShadowDialog.getShownDialogs().size();
        // A failed download offers nothing.
        complete(browser.get(), 0, DownloadManager.STATUS_FAILED);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // A successful one shows exactly one dialog, whose message names that file.
        complete(browser.get(), 1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Echo.mp3"));
        // After the browser is destroyed, a completion broadcast must show no dialog.
        browser.pause().stop().destroy();
        complete(browser.get(), 2, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
