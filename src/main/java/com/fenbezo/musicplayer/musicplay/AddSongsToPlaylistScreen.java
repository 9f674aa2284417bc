package com.fenbezo.musicplayer.musicplay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.AddSongsAdapter;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;

/**
 * {@link AddSongsToPlaylistScreen} a screen that provides a list
 * of all audio files in the device and allows the user to add
 * songs to a predefined playlist.
 */
public class AddSongsToPlaylistScreen extends AppCompatActivity {

    /**
     * Both statics are overwritten by every onCreate, so they refer to the most recently created
     * screen.
     */
    public static AddSongsToPlaylistScreen instance;
    public static ListView songListView;
    Toolbar toolbar;
    String playlistName;
    private ArrayList<Object> playlistSongs;
    private ArrayList<Object> allSongs;
    AddSongsAdapter songAdapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.addsongsplaylist);

        instance = this;

        ActivityTracker.trackActivity(instance);

        allSongs = new ArrayList<>();

        songListView = (ListView) findViewById(R.id.song_list);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This title is replaced by select_songs further down, after the toolbar becomes the
        // action bar.
        toolbar.setTitle(R.string.add_to_playlist);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Playlist screen title.
        toolbar.setTitle(R.string.select_songs);

        // The intent must carry extras with a "name" entry. Without extras, getExtras() returns
        // null and this line throws.
        playlistName = getIntent().getExtras().getString("name");
        playlistSongs = MusicDatabase.getInstance(this).getPlaylistSongs(playlistName);

        // Get the device's songs
        allSongs = MusicUtils.getAllSongs(getApplicationContext());

        // Mark the songs that are already in the playlist.
        for (int i = 0; i < allSongs.size(); i++) {
            // Every entry of allSongs must be a Song for these casts. If PlaylistsFragment.adapter
            // is null, the inner search is skipped and no song starts checked.
            Song songToAdd = (Song) allSongs.get(i);

            // Search to find if the songToAdd exists in current playlist
            if (PlaylistsFragment.adapter != null)
                for (int j = 0; j < playlistSongs.size(); j++) {
                    Song addedSong = (Song) playlistSongs.get(j);

                    // Songs are matched on the media id (getId()), or on the file (getFilePath())
                    // for an entry the browser saved with id 0, before the file had one.
                    if (songToAdd.getId() == addedSong.getId()
                            || songToAdd.getFilePath().equals(addedSong.getFilePath())) {
                        // Mark the checkbox if the songToAdd exists
                        ((Song) allSongs.get(i)).setChecked(true);
                    }
                }

        }

        // The adapter shows the isChecked flags set above as the initial checkbox state.
        songAdapter = new AddSongsAdapter(getApplicationContext(), R.layout.songscreenadapter, allSongs);
        songListView.setAdapter(songAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PlayerState.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        PlayerState.appVisible = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_to_playlist_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done clears the playlist first and then re-adds every song still marked. A song
        // unchecked on this screen is removed, and the saved order follows allSongs.
        if (item.getItemId() == R.id.done) {
            // Get the selected songs
            // Clean up and re-fill the playlist songs
            MusicDatabase.getInstance(instance).clearPlaylistSongs(playlistName);
            for (int i = 0; i < allSongs.size(); i++) {
                Song songToAdd = (Song) allSongs.get(i);

                if (songToAdd.isChecked()) {
                    MusicDatabase.getInstance(instance).addSongToPlaylist(
                            playlistName,
                            songToAdd.getId(),
                            songToAdd.getTitle(),
                            songToAdd.getArtist(),
                            songToAdd.getFilePath(),
                            songToAdd.getDuration(),
                            songToAdd.getAlbum(),
                            songToAdd.getYear(),
                            songToAdd.getDateAdded(),
                            songToAdd.getFileName(),
                            songToAdd.getAlbumId()
                    );
                }

            }

            // Close the screen
            finish();
        }
        // This is reached after finish() as well, so the superclass still sees every item.
        return super.onOptionsItemSelected(item);
    }

}
