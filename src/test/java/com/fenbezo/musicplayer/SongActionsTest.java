/*
 * Tests the song popup actions: play next, enqueue, ringtone, share, web search, tag and cover
 * editing, details and delete. Each action starts from a row of the songs list, the search list,
 * NowPlaying's queue or an album screen. Setup writes three songs on one album plus an 8×8 PNG,
 * then builds MainScreen. The song list is sorted by title so that song(0), song(1) and song(2)
 * are Alpha, Bravo and Charlie. Tests act only through the popup helper and then check
 * MusicService's queue and player, PlayerState, the media store and the lists' rows.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.ParticularAlbumScreen;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The song popups' actions, each from a row of one of the lists that offer it. */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest extends AppTest {
    /**
     * Sorted by title in setup, so indexes 0, 1 and 2 are Alpha, Bravo and Charlie.
     */
    List<Object> songs;
    File cover;
    MainScreen screen;

    @Before
    public void library() throws Exception {
        for (String title : new String[]{"Alpha", "Bravo", "Charlie"}) {
            MediaLibrary.song(music, title + ".mp3", 5, title, "Ann", "First");
        }
        cover = new File(music, "cover.png");
        // Written into the music folder before install. The edit test looks up an image in the
        // media store and expects this file's path as the album art.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", cover);
        MediaLibrary.install(music);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        MusicService.shuffleMode = MusicService.repeatSong = MusicService.djModeEnabled = false;
        // Cleared so a NowPlaying left by an earlier test is not seen as the current one.
        NowPlaying.instance = null;
        songs = MusicUtils.getAllSongs(app);
        // Sorts by title so tests do not depend on the order getAllSongs returns.
        Collections.sort(songs, (x, y) -> ((Song) x).getTitle().compareTo(((Song) y).getTitle()));
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();
    }

    Song song(int i) {
        return (Song) songs.get(i);
    }

    /**
     * Unlike a plain index lookup, a missing title fails with its name instead of a null view.
     */
    static View row(ViewGroup rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens the popup of the row with this title (its button has this id) and picks the item. */
    static void popup(ViewGroup rows, String title, int button, int item) {
        row(rows, title).findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        MediaLibrary.settle();
    }

    ViewGroup songsList() {
        return (ViewGroup) screen.findViewById(R.id.rv);
    }

    ViewGroup searchList() {
        int i = 0;
        while (!MainScreen.sliderItems.get(i).getLabel().equals(app.getString(R.string.search))) i++;
        screen.onSliderItemSelected(i);
        MediaLibrary.settle();
        return (ViewGroup) screen.findViewById(R.id.lv);
    }

    /**
     * Appends all three songs to the queue, sets the current index and opens NowPlaying. The list
     * is measured and laid out at 480×1600 because a ListView creates its child rows only during
     * layout, and the popup helper needs those rows.
     */
    ViewGroup queue(int current) {
        MusicService.playlist.addAll(songs);
        MusicService.currentIndex = current;
        NowPlaying np = Robolectric.buildActivity(NowPlaying.class).setup().get();
        MediaLibrary.settle();
        ViewGroup list = (ViewGroup) np.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static List<String> titles(List<Object> list) {
        List<String> l = new ArrayList<String>();
        for (Object o : list) l.add(((Song) o).getTitle());
        return l;
    }

    @Test
    public void playNextPutsTheSongAfterTheCurrentOneAndEnqueueAtTheEnd() {
        // Queue [Alpha, Bravo] with Alpha current: play next puts Charlie at index 1, and enqueue
        // appends Alpha at the end.
        MusicService.playlist.add(song(0));
        MusicService.playlist.add(song(1));
        popup(songsList(), "Charlie", R.id.optionlay, R.id.play_next);
        assertEquals("[Alpha, Charlie, Bravo]", titles(MusicService.playlist).toString());
        popup(songsList(), "Alpha", R.id.optionlay, R.id.enqueue);
        assertEquals("[Alpha, Charlie, Bravo, Alpha]", titles(MusicService.playlist).toString());
    }

    @Test
    public void playNextOnAQueueEmptiedWhilePlayingPlaysTheSong() {
        // Starts the service playing Charlie (index 2). The service is registered as running in
        // ActivityManager, so the app sees it running.
        MusicService.playlist.addAll(songs);
        MusicService.currentIndex = 2;
        PlayerState.paused = false;
        MusicUtils.startMusicService(app);
        Intent intent = shadowOf(app).getNextStartedService();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MusicService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
        MediaLibrary.settle();
        // With the queue emptied while playing, play next must leave Bravo as the only entry and
        // load Bravo's file into the player.
        MusicService.playlist.clear();
        popup(songsList(), "Bravo", R.id.optionlay, R.id.play_next);
        assertEquals("[Bravo]", titles(MusicService.playlist).toString());
        assertEquals(DataSource.toDataSource(song(1).getFilePath()), shadowOf(MusicService.mediaPlayer).getDataSource());
        // The same case from the search list, with currentIndex still 2 although the queue is
        // empty, must load Charlie.
        MusicService.playlist.clear();
        MusicService.currentIndex = 2;
        popup(searchList(), "Charlie", R.id.selected_song_option, R.id.play_next);
        assertEquals(DataSource.toDataSource(song(2).getFilePath()), shadowOf(MusicService.mediaPlayer).getDataSource());
    }

    @Test
    public void useAsRingtoneFromTheAlbumScreenMakesTheSongTheDefaultRingtone() {
        // The album screen reads its album from the "name" and "id" extras. Bravo's album id is
        // used here, and all three songs share it.
        Intent intent = new Intent(app, ParticularAlbumScreen.class).putExtra("name", "album").putExtra("id", song(1).getAlbumId());
        Activity album = Robolectric.buildActivity(ParticularAlbumScreen.class, intent).setup().get();
        MediaLibrary.settle();
        popup((ViewGroup) album.findViewById(R.id.particularAlbum_list), "Bravo", R.id.optionlay, R.id.use_as_ringtone);
        // The ringtone setting must hold the media-store content URI built from Bravo's media id.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song(1).getId()).toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareFromTheSearchListSendsTheSongsFile() {
        popup(searchList(), "Bravo", R.id.selected_song_option, R.id.share);
        // Share wraps an ACTION_SEND of Bravo's file in a chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(song(1).getFilePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void searchFromTheQueueLooksTheTitleUpOnTheWeb() {
        // Search from the queue row sends the song title as a web-search query.
        popup(queue(0), "Charlie", R.id.selected_song_option, R.id.search);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, intent.getAction());
        assertEquals("Charlie", intent.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void editSavesTheTagsAndThePickedCover() throws Exception {
        popup(songsList(), "Bravo", R.id.optionlay, R.id.edit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<EditText>();
        View pick = null;
        ViewGroup layout = (ViewGroup) MusicUtils.coverPreview.getParent();
        // The EditTexts and the pick view are siblings of coverPreview. EditText is checked first
        // because it is also a TextView. The fields are, in order, title, artist and album.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v instanceof EditText) fields.add((EditText) v);
            else if (v instanceof TextView) pick = v;
        }
        assertEquals("Bravo", fields.get(0).getText().toString());
        assertEquals("Ann", fields.get(1).getText().toString());
        assertEquals("First", fields.get(2).getText().toString());

        Object before = MusicUtils.coverPreview.getDrawable();
        pick.performClick();
        // The pick view starts an ACTION_PICK for a result. The test answers with the first image
        // in the media store.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null);
        c.moveToFirst();
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        c.close();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        // The preview must show a different drawable once the picked image comes back.
        assertNotSame(before, MusicUtils.coverPreview.getDrawable());

        fields.get(0).setText("Bravissimo");
        fields.get(1).setText("Bob");
        fields.get(2).setText("Second");
        // Saving must write the new tags to Bravo's media-store row, point the album art at the
        // picked cover, and refresh the songs list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();

        c = app.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song(1).getId()),
                new String[]{"title", "artist", "album"}, null, null, null);
        c.moveToFirst();
        assertEquals("Bravissimo Bob Second", c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
        c.close();
        c = app.getContentResolver().query(Uri.parse("content://media/external/audio/albumart/" + song(1).getAlbumId()),
                new String[]{"_data"}, null, null, null);
        c.moveToFirst();
        assertEquals(cover.getPath(), c.getString(0));
        c.close();
        View edited = row(songsList(), "Bravissimo");
        assertEquals("Bob", ((TextView) edited.findViewById(R.id.song_artist)).getText().toString());
    }

    @Test
    public void detailsFromTheSearchListShowTheSongsFields() {
        popup(searchList(), "Bravo", R.id.selected_song_option, R.id.view_details);
        String details = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // The details message must contain each field: title, artist, album, duration, path and
        // file name.
        for (String field : new String[]{"Bravo", "Ann", "First", song(1).getDuration(), song(1).getFilePath(), "Bravo.mp3"}) {
            assertTrue(details, details.contains(field));
        }
    }

    @Test
    public void deleteFromTheQueueRemovesTheFileItsRowsAndItsPlaces() {
        // Bravo is also put in a user playlist so delete can be checked against the playlist
        // table.
        MusicDatabase db = MusicDatabase.getInstance(app);
        db.createPlaylist("Mix");
        Song s = song(1);
        db.addSongToPlaylist("Mix", s.getId(), s.getTitle(), s.getArtist(), s.getFilePath(), s.getDuration(), s.getAlbum(),
                s.getYear(), s.getDateAdded(), s.getFileName(), s.getAlbumId());
        ViewGroup queue = queue(0);
        popup(queue, "Bravo", R.id.selected_song_option, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();

        // Delete must remove the file, the media-store entry, the playlist row, and Bravo's place
        // in the queue, PlayerState.items, the queue view and the songs list.
        assertFalse(new File(s.getFilePath()).exists());
        assertNull(MusicUtils.getSongById(app, s.getId()));
        assertEquals(0, db.getPlaylistSongs("Mix").size());
        assertEquals("[Alpha, Charlie]", titles(MusicService.playlist).toString());
        assertEquals(2, PlayerState.items.size());
        assertFalse(titles(PlayerState.items).contains("Bravo"));
        assertEquals(2, ((AdapterView) queue).getCount());
        assertEquals(2, songsList().getChildCount());
    }

    @Test
    public void deleteFromTheQueueAboveThePlayingSongKeepsItPlaying() {
        // Charlie is current at index 2. Deleting Alpha above it shifts Charlie to index 1, and
        // the current index must follow so Charlie stays current.
        popup(queue(2), "Alpha", R.id.selected_song_option, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();
        assertEquals("Charlie", ((Song) MusicService.playlist.get(MusicService.currentIndex)).getTitle());
    }

    @Test
    public void deleteFromTheSearchListTakesTheSongOffSongsAndSearch() {
        popup(searchList(), "Bravo", R.id.selected_song_option, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();
        assertFalse(new File(song(1).getFilePath()).exists());
        // Rebuilt so the check covers a fresh load as well as the open screen. The first drawer
        // entry's detail counts the 2 songs left.
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();
        assertEquals("2", MainScreen.sliderItems.get(0).getDetail());
        assertEquals(2, songsList().getChildCount());
        ViewGroup search = searchList();
        for (int i = 0; i < search.getChildCount(); i++) {
            assertNotEquals("Bravo", ((TextView) search.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
    }

    @Test
    public void deleteFromAFilteredSearchListKeepsTheSongGoneAndThePlayingSong() {
        MusicService.playlist.addAll(songs);
        MusicService.currentIndex = 2;
        // Filters the search list to "alp" before deleting Alpha, with Charlie playing at index 2.
        ViewGroup search = searchList();
        BrowseTest.search(screen, "alp");
        popup(search, "Alpha", R.id.selected_song_option, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();
        assertEquals("Charlie", ((Song) MusicService.playlist.get(MusicService.currentIndex)).getTitle());
        // Clearing the filter must not bring Alpha back.
        BrowseTest.search(screen, "");
        assertEquals("Ann First Bravo Charlie", BrowseTest.rows(screen, R.id.lv));
    }

    @Test
    public void theSearchListsPopupOfASongDeletedFromTheQueueDoesNothing() {
        // The search list is built before Bravo is deleted from the queue, so it still has a Bravo
        // row. Play and web search on that row must then do nothing.
        ViewGroup search = searchList();
        popup(queue(0), "Bravo", R.id.selected_song_option, R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MediaLibrary.settle();
        popup(search, "Bravo", R.id.selected_song_option, R.id.play);
        assertEquals("[Alpha, Charlie]", titles(MusicService.playlist).toString());
        shadowOf(app).clearNextStartedActivities();
        popup(search, "Bravo", R.id.selected_song_option, R.id.search);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aCoverPickedAsAFileIsPreviewedOnTheMainAndTheAlbumScreen() {
        Intent intent = new Intent(app, ParticularAlbumScreen.class).putExtra("name", "album").putExtra("id", song(1).getAlbumId());
        Activity album = Robolectric.buildActivity(ParticularAlbumScreen.class, intent).setup().get();
        MediaLibrary.settle();
        // Opens the edit dialog directly from each activity. Child 1 of the preview's parent is
        // the pick view. A picked file URI must also change the preview.
        for (Activity a : new Activity[]{screen, album}) {
            MusicUtils.editSong(a, song(1));
            Object before = MusicUtils.coverPreview.getDrawable();
            ((ViewGroup) MusicUtils.coverPreview.getParent()).getChildAt(1).performClick();
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cover)));
            assertNotSame(before, MusicUtils.coverPreview.getDrawable());
        }
    }
}
