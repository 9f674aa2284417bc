/*
 * Installs three songs on two albums by two artists plus one video, builds the main screen and
 * settles, then checks the left-menu counts and the first and last rows of the song list.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenbezo.musicplayer.forgroundConfig.MyApplication;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.musicplay.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void mainScreenShowsTheLibrary() throws Exception {
        // The list's default order is newest first.
        long now = System.currentTimeMillis();
        // Modification times one minute apart make the newest-first order one, two, three, so row
        // 0 is First Song and row 2 is Third Song by Bob.
        MediaLibrary.song(music, "rock/one.mp3", 3, "First Song", "Ann", "Stones", "Rock").setLastModified(now);
        MediaLibrary.song(music, "rock/two.mp3", 4, "Second Song", "Ann", "Stones", "Rock").setLastModified(now - 60000);
        MediaLibrary.song(music, "jazz/three.mp3", 5, "Third Song", "Bob", "Blue", "Jazz").setLastModified(now - 120000);
        MediaLibrary.video(music, "clips/film.mp4");
        MediaLibrary.install(music);

        assertTrue(app instanceof MyApplication);
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MediaLibrary.settle();

        List<String> menu = new ArrayList<String>();
        for (Snapshot item : MainScreen.sliderItems) {
            menu.add(item.getLabel() + " " + item.getDetail());
        }
        // Each entry is the label, a space, then the detail: Albums 2 counts Stones and Blue, and
        // Artists 2 counts Ann and Bob.
        assertTrue(menu.toString(), menu.contains("Songs 3"));
        assertTrue(menu.toString(), menu.contains("Albums 2"));
        assertTrue(menu.toString(), menu.contains("Artists 2"));
        assertTrue(menu.toString(), menu.contains("Videos 1"));

        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.rv);
        // Three rows, one per song; the video is counted only under Videos.
        assertEquals(3, rows.getChildCount());
        assertEquals("First Song", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals("Bob", ((TextView) rows.getChildAt(2).findViewById(R.id.song_artist)).getText().toString());
    }
}
