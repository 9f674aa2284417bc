/*
 * Before each test, builds a library of two folders, with three 1.5 MB videos in Movies and one in
 * Clips, then opens the Videos entry of the left menu. The tests then drive the folder list, the
 * Movies list, the player and the row popup. list() settles pending work and lays out the
 * RecyclerView so its rows exist. openMovies relies on Movies sorting second, after Clips.
 */
package com.fenbezo.musicplayer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenbezo.musicplayer.musicplay.BucketSongsFragment;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.VideoPlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Videos entry of the left menu: folders, a folder's videos, playing them one after another, the row popup. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest extends AppTest {
    MainScreen screen;
    /**
     * The Movies folder, kept so tests can rebuild expected paths and resize a.mp4.
     */
    File movies;

    @Before
    public void library() throws Exception {
        movies = new File(music, "Movies");
        // Created as b, a, c so that the a, b, c order asserted later comes from the app, not from
        // creation order.
        for (String name : new String[]{"b.mp4", "a.mp4", "c.mp4"}) {
            RandomAccessFile f = new RandomAccessFile(MediaLibrary.video(movies, name), "rw");
            // 1572864 bytes is 1.5 × 1048576, which the rows show as "1.50 mb".
            f.setLength(1572864);
            f.close();
        }
        // A second folder makes the folder list two rows long, with Clips before Movies.
        MediaLibrary.video(new File(music, "Clips"), "x.mp4");
        MediaLibrary.install(music);
        ContentValues duration = new ContentValues();
        duration.put(MediaStore.Video.Media.DURATION, 65000);
        // A null selection sets the duration on every video row; 65000 ms is 65 s, shown as
        // "1:05".
        app.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, duration, null, null);
        // commit writes synchronously, so the flags are stored before the activity below is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        ListView menu = (ListView) screen.findViewById(R.id.leftmenu_list);
        idle();
        // Position 2 of the left menu is the Videos entry.
        shadowOf(menu).performItemClick(2);
    }

    @Test
    public void foldersShowTheirCountsAndATapOpensTheFolder() {
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Clips", text(list, 0, R.id.text));
        assertEquals("1 Videos", text(list, 0, R.id.song_artist));
        assertEquals("Movies", text(list, 1, R.id.text));
        assertEquals("3 Videos", text(list, 1, R.id.song_artist));

        // Row 1 is Movies; the tap swaps the fragment, so list() is looked up again.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        list = list();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragmentstack) instanceof BucketSongsFragment);
        assertEquals("Movies", screen.getSupportActionBar().getTitle());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aFolderListsItsVideos() {
        RecyclerView list = openMovies();
        // Titles are the file names without the extension.
        assertEquals("a", text(list, 0, R.id.text));
        assertEquals("b", text(list, 1, R.id.text));
        assertEquals("c", text(list, 2, R.id.text));
        assertEquals("1:05", text(list, 0, R.id.duration));
        assertEquals("1.50 mb", text(list, 0, R.id.song_artist));
        ImageView thumb = (ImageView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.drag_handle);
        // The placeholder shows until Glide's load ends, then fades into the thumbnail.
        Drawable shown = thumb.getDrawable();
        // Accepts the placeholder either on its own or as layer 0 of the cross-fade.
        if (shown instanceof TransitionDrawable) {
            shown = ((TransitionDrawable) shown).getDrawable(0);
        }
        assertEquals(R.drawable.video_thumb, shadowOf(shown).getCreatedFromResId());
    }

    @Test
    public void aVideoOverTwoGigabytesShowsItsSize() throws Exception {
        RandomAccessFile f = new RandomAccessFile(new File(movies, "a.mp4"), "rw");
        // 3L << 30 is 3221225472 bytes, where an int shift would overflow to a negative number.
        // Divided by 1048576 that gives 3072, and the folder is installed again so the new size is
        // read.
        f.setLength(3L << 30);
        f.close();
        MediaLibrary.install(music);
        assertEquals("3072.00 mb", text(openMovies(), 0, R.id.song_artist));
    }

    @Test
    public void theTappedVideoPlaysThenTheNextOnesAndBackToTheFirst() {
        RecyclerView list = openMovies();
        // Row 1 is b.mp4 and the tap goes on the view with id row. Robolectric only records the
        // started intent, so the player below is built from it by hand.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlay.class.getName(), intent.getComponent().getClassName());

        ShadowVideoView video = shadowOf(Robolectric.buildActivity(VideoPlay.class, intent).setup().get().videoView);
        assertEquals(new File(movies, "b.mp4").getPath(), video.getVideoPath());
        // Each completion moves to the next video and wraps after the last: b, then c, then a.
        video.getOnCompletionListener().onCompletion(null);
        idle();
        assertEquals(new File(movies, "c.mp4").getPath(), video.getVideoPath());
        video.getOnCompletionListener().onCompletion(null);
        idle();
        assertEquals(new File(movies, "a.mp4").getPath(), video.getVideoPath());
    }

    @Test
    public void thePopupPlaysSearchesSharesAndShowsDetails() {
        RecyclerView list = openMovies();
        PopupMenu popup = popup(list, 1);

        click(popup, R.id.play);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlay.class.getName(), play.getComponent().getClassName());
        // The extra carries the tapped row's position in the folder list.
        assertEquals(1, play.getIntExtra("position", -1));

        click(popup, R.id.search);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("b", search.getStringExtra(android.app.SearchManager.QUERY));

        click(popup, R.id.share);
        // The send intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent share = (Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(movies, "b.mp4")), share.getParcelableExtra(Intent.EXTRA_STREAM));

        click(popup, R.id.view_details);
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(new File(movies, "b.mp4").getPath(), ((TextView) details.findViewById(R.id.path)).getText().toString());
        assertEquals("b", ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertEquals("1:05", ((TextView) details.findViewById(R.id.duration)).getText().toString());
        assertEquals("1.50 mb", ((TextView) details.findViewById(R.id.size)).getText().toString());
    }

    @Test
    public void deleteFromThePopupRemovesTheVideo() {
        RecyclerView list = openMovies();
        PopupMenu popup = popup(list, 1);
        click(popup, R.id.delete);
        // The positive button confirms the delete; idle lets the removal finish before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(new File(movies, "b.mp4").exists());
        Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.TITLE}, null, null, MediaStore.Video.Media.TITLE);
        // Four videos were installed; the other three remain in the store.
        assertEquals(3, c.getCount());
        c.close();
        assertEquals(2, list.getAdapter().getItemCount());
        // c moves up to row 1 once b is gone.
        assertEquals("c", text(list, 1, R.id.text));
        assertEquals("Video b deleted successfuly", ShadowToast.getTextOfLatestToast());
    }

    private RecyclerView openMovies() {
        // Opens row 1 of the folder list, which is Movies because Clips sorts first.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        return list();
    }

    /**
     * Settles, then measures and lays out the list at 480 by 1600 pixels. RecyclerView creates its
     * view holders only during layout, and findViewHolderForAdapterPosition would otherwise give
     * null.
     */
    private RecyclerView list() {
        idle();
        RecyclerView list = (RecyclerView) screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentstack).getView().findViewById(R.id.lv);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private PopupMenu popup(RecyclerView list, int row) {
        // Taps the row's option button; ShadowPopupMenu hands back the popup that this tap showed.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.selected_song_option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void click(PopupMenu popup, int id) {
        // Calls the listener directly with the item, so the popup need not be on screen, then
        // settles.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private static void idle() {
        MediaLibrary.settle();
    }
}
