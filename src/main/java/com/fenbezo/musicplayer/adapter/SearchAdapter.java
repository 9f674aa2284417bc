/*
 * Adapter for a search list that mixes three kinds of TrackDetails rows, told apart by
 * getTrackNumber(): 0 opens an artist screen, 1 opens an album screen, and any other value is a
 * song row. Items that are not TrackDetails get the native ad container and are not bound. Row
 * taps and popup choices load songs through MusicUtils.getSongs into PlayerState.queue, then copy
 * them into the static MusicService.playlist. After that they set MusicService.currentIndex and
 * PlayerState.paused, then either start the service or signal PlayerState.mainHandler, and usually
 * end with MainScreen.refreshAll. SongFilter narrows items by artist text, and confirmDelete
 * removes a deleted song from the adapter lists, PlayerState.items and the playlist.
 */
package com.fenbezo.musicplayer.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.model.TrackDetails;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.ParticularAlbumScreen;
import com.fenbezo.musicplayer.musicplay.RightMenufragment;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.File;
import java.util.ArrayList;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * getItemViewType maps every TrackDetails to songViewType, whether it is an artist, album or
     * song row. Everything else maps to otherViewType, which onCreateViewHolder inflates as the
     * native ad container.
     */
    private final int songViewType = 0;
    private final int otherViewType = 1;

    Context context;
    ArrayList<Object> items;
    /**
     * These are fields so that each row's menu listener and toggleDjShuffle reach the popup built
     * by the latest options tap. Every tap on an artist or album row replaces the stored popup.
     */
    PopupMenu songPopup;
    PopupMenu albumPopup;

    /**
     * getFilter creates this on first use and returns the same instance afterwards.
     */
    SongFilter filter;
    /**
     * The list SongFilter searches, and the lock shared by performFiltering and confirmDelete.
     */
    ArrayList<Object> allItems;

    /**
     * items and allItems start as the same list object. allItems is the source the
     * filter searches. items is what the adapter shows, and it is replaced by each filter result.
     * An empty query puts that same object back into items, so removals made then affect both.
     */
    public SearchAdapter(Context context, ArrayList<Object> items)
    {
        this.context = context;
        this.items = items;
        this.allItems = items;
    }

    /**
     * The viewType comes from getItemViewType, so the RowHolder cast in onBindViewHolder holds for
     * every songViewType row. Any other value gets a NativeAdViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == songViewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchadapterlayout, parent, false);
            return new RowHolder(itemView);
        }
        else
        {
            View nativeAdView = (LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_native_ad_container, parent, false));
            return new NativeAdViewHolder(nativeAdView);
        }

    }

    /**
     * Only TrackDetails rows are bound; ad rows keep what was inflated. Listeners read
     * items.get(position) when clicked, not when bound. They therefore see whatever list items
     * holds at that moment, at the bound position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        if (getItemViewType(position) == songViewType)
        {
            RowHolder rowHolder = (RowHolder) holder;

            final TrackDetails details = (TrackDetails) items.get(position);
            // All three row kinds show getArtist() as the title. SongFilter matches against the
            // same text, so a query matches what the user sees.
            rowHolder.titleView.setText( details.getArtist() );

            // Artist row: a fixed drawable, with the subtitle and duration views hidden, so a
            // recycled song or album row does not keep its old text.
            if (((TrackDetails) items.get(position)).getTrackNumber() == 0)
            {
                rowHolder.thumbnail.setVisibility(View.VISIBLE);
                // The drawable is decoded again on every bind of an artist row.
                rowHolder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(rowHolder.thumbnail.getContext().getResources(),
                        R.drawable.artistnew));
                rowHolder.subtitleView.setVisibility(View.GONE);
                rowHolder.durationView.setVisibility(View.GONE);

                rowHolder.rowLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final int pos = position;
                        // The row's getTimestamp() is used as the artist id and is passed as a
                        // String extra, with "name" set to "artist".
                        ActivityTracker.startActivityNewTask(context, new Intent(context, ParticularAlbumScreen.class).putExtra("name", "artist")
                                .putExtra("id", String.valueOf(((TrackDetails) items.get(pos)).getTimestamp())));
                    }
                });

                // The options menu for an artist group; every action loads that artist's songs
                // through getSongs with the "artist" category.
                rowHolder.optionsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        songPopup = new PopupMenu(context, v);
                        songPopup.getMenuInflater().inflate(R.menu.song_popup, songPopup.getMenu());

                        // The title reflects djModeEnabled when the popup is built, so choosing
                        // the item turns DJ shuffle to the other state.
                        if (MusicService.djModeEnabled == false)
                        {
                            songPopup.getMenu().findItem(R.id.dj_shuffle).setTitle(R.string.dj_shuffle);
                        }else
                        {
                            songPopup.getMenu().findItem(R.id.dj_shuffle).setTitle(R.string.dj_shuffle_off);
                        }

                        // The switch below handles play, search, enqueue, play_next, shuffle,
                        // dj_shuffle and add_to_playlist. The items removed here have no case in
                        // it.
                        songPopup.getMenu().removeItem(R.id.remove_from_playlist);
                        songPopup.getMenu().removeItem(R.id.add_to_favorites);
                        songPopup.getMenu().removeItem(R.id.view_details);
                        songPopup.getMenu().removeItem(R.id.use_as_ringtone);
                        songPopup.getMenu().removeItem(R.id.share);
                        songPopup.getMenu().removeItem(R.id.edit);
                        songPopup.getMenu().removeItem(R.id.rename);
                        songPopup.getMenu().removeItem(R.id.share_playlist);
                        songPopup.getMenu().removeItem(R.id.delete);

                        songPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                Intent tmpIntent;
                                // Re-reads the row when the menu item is chosen instead of using
                                // the details captured at bind time.
                                final TrackDetails details = (TrackDetails) items.get(position);
                                // Checked once per menu choice and handed to toggleDjShuffle as
                                // well.
                                boolean isServiceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), context);

                                switch (menuItem.getItemId()) {
                                    case R.id.play:

                                        // Play replaces the whole playlist with the artist's songs
                                        // and starts at index 0.
                                        MusicService.playlist.clear();
                                        PlayerState.queue.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "artist");

                                        // Copies entry by entry, so playlist and queue stay
                                        // separate list objects.
                                        for (int i = 0; i < PlayerState.queue.size(); i++) {
                                            MusicService.playlist.add(PlayerState.queue.get(i));
                                        }

                                        // paused and currentIndex are set before the service is
                                        // signalled or started, so playback begins with the first
                                        // of the new songs.
                                        PlayerState.paused = false;
                                        MusicService.currentIndex = 0;

                                        // A running service learns of the new playlist from a
                                        // message on mainHandler. Otherwise the service is started
                                        // and NowPlaying opened. A failure to send is shown as a
                                        // toast.
                                        if (isServiceRunning)
                                        {
                                            try {
                                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }else
                                        {
                                            MusicUtils.startMusicService(context);
                                            ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                        }

                                        // Lets the main screen redraw after the playlist change.
                                        MainScreen.refreshAll();
                                        break;
                                    case R.id.search:
                                        SongListAdapter.openWebSearch(context, details.getArtist());
                                        break;
                                    // Enqueue appends to the end of the playlist without touching
                                    // currentIndex or playback. For an artist with 12 songs the
                                    // toast reads "12 song added to playlist".
                                    case R.id.enqueue:
                                        PlayerState.queue.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "artist");
                                        for (int i = 0; i < PlayerState.queue.size(); i++) {
                                            MusicService.playlist.add(PlayerState.queue.get(i));
                                        }
                                        Toast.makeText(context, PlayerState.queue.size() + " song added to playlist", Toast.LENGTH_SHORT).show();
                                        break;
                                    case R.id.play_next:

                                        // Play next with a non-empty playlist puts the songs right
                                        // after the current one. With a playlist of 5 at
                                        // currentIndex 2 and 3 new songs, they take indexes 3 to 5
                                        // and the old entries 3 and 4 move to 6 and 7.
                                        PlayerState.queue.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "artist");
                                        Toast.makeText(context, PlayerState.queue.size() + " song plays next", Toast.LENGTH_SHORT).show();

                                        if (MusicService.playlist.size() > 0) {
                                            // addAll needs currentIndex + 1 to be at most the
                                            // playlist size; otherwise it throws
                                            // IndexOutOfBoundsException.
                                            MusicService.playlist.addAll(MusicService.currentIndex + 1, PlayerState.queue);
                                        } else {
                                            // With an empty playlist the artist's songs become the
                                            // whole playlist and NowPlaying opens at
                                            // cursor_position 0.
                                            for (int i = 0; i < PlayerState.queue.size(); i++) {
                                                MusicService.playlist.add(PlayerState.queue.get(i));
                                            }

                                            tmpIntent = new Intent(context, NowPlaying.class);
                                            // FLAG_ACTIVITY_NEW_TASK allows the start from a
                                            // non-Activity context. FLAG_ACTIVITY_CLEAR_TOP drops
                                            // activities above an existing NowPlaying.
                                            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            tmpIntent.putExtra("cursor_position", 0);
                                            context.startActivity(tmpIntent);
                                        }
                                        break;
                                    case R.id.shuffle:

                                        // Shuffle loads the artist's songs as the whole playlist,
                                        // then leaves the reordering to
                                        // MusicUtils.shufflePlaylist.
                                        PlayerState.queue.clear();
                                        MusicService.playlist.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "artist");

                                        for (int i = 0; i < PlayerState.queue.size(); i++) {
                                            MusicService.playlist.add(PlayerState.queue.get(i));
                                        }

                                        MusicUtils.shufflePlaylist(context);
                                        break;
                                    case R.id.dj_shuffle:
                                        // Passes the popup so the DJ shuffle title can be flipped
                                        // in place.
                                        toggleDjShuffle(songPopup, String.valueOf(details.getTimestamp()), "artist", isServiceRunning);
                                        break;
                                    case R.id.add_to_playlist:
                                        // The artist's songs are handed to
                                        // MusicUtils.addToPlaylist as one list.
                                        PlayerState.queue.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "artist");
                                        MusicUtils.addToPlaylist(context, PlayerState.queue);
                                        break;
                                    default:
                                        break;
                                }
                                // Every menu choice, including ones with no case, is reported as
                                // handled.
                                return true;
                            }
                        });
                        songPopup.show();
                    }
                });
            } else if (((TrackDetails) items.get(position)).getTrackNumber() == 1) {
                rowHolder.thumbnail.setVisibility(View.VISIBLE);
                rowHolder.subtitleView.setVisibility(View.VISIBLE);
                rowHolder.subtitleView.setText(details.getSortOrder() + " song");
                rowHolder.durationView.setVisibility(View.GONE);

                // getTitle() is the load source for the artwork. Glide shows the cd drawable until
                // it loads and scales the image to 100 by 100.
                Glide.with(context).load( details.getTitle() ).placeholder( R.drawable.cd ).override(100, 100).into( rowHolder.thumbnail );

                rowHolder.rowLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TrackDetails selectedAlbum = (TrackDetails) items.get(position);
                        // As on artist rows, getTimestamp() becomes the "id" extra, this time with
                        // "name" set to "album".
                        ActivityTracker.startActivityNewTask(context, new Intent(context, ParticularAlbumScreen.class).putExtra("name", "album")
                                .putExtra("id", String.valueOf(selectedAlbum.getTimestamp())));
                    }
                });

                rowHolder.optionsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uses the same menu resource and the same removals as the artist popup;
                        // every action uses the "album" category instead.
                        albumPopup = new PopupMenu(context, v);
                        albumPopup.getMenuInflater().inflate(R.menu.song_popup, albumPopup.getMenu());

                        // As on artist rows, the title reflects djModeEnabled when the popup is built.
                        if (MusicService.djModeEnabled == false)
                        {
                            albumPopup.getMenu().findItem(R.id.dj_shuffle).setTitle(R.string.dj_shuffle);
                        }else
                        {
                            albumPopup.getMenu().findItem(R.id.dj_shuffle).setTitle(R.string.dj_shuffle_off);
                        }

                        albumPopup.getMenu().removeItem(R.id.remove_from_playlist);
                        albumPopup.getMenu().removeItem(R.id.add_to_favorites);
                        albumPopup.getMenu().removeItem(R.id.view_details);
                        albumPopup.getMenu().removeItem(R.id.use_as_ringtone);
                        albumPopup.getMenu().removeItem(R.id.share);
                        albumPopup.getMenu().removeItem(R.id.edit);
                        albumPopup.getMenu().removeItem(R.id.rename);
                        albumPopup.getMenu().removeItem(R.id.share_playlist);
                        albumPopup.getMenu().removeItem(R.id.delete);

                        albumPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {

                                Intent tmpIntent;
                                boolean isServiceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), context);
                                final TrackDetails details = (TrackDetails) items.get(position);

                                switch (menuItem.getItemId()) {
                                    case R.id.play:

                                        // Album play mirrors artist play: the album's songs become
                                        // the playlist from index 0, then the service is started
                                        // or signalled.
                                        MusicService.playlist.clear();
                                        PlayerState.queue.clear();

                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "album");

                                        for (int i = 0; i < PlayerState.queue.size(); i++) {
                                            MusicService.playlist.add(PlayerState.queue.get(i));
                                        }

                                        PlayerState.paused = false;
                                        MusicService.currentIndex = 0;

                                        if (!isServiceRunning) {
                                            MusicUtils.startMusicService(context);
                                            ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));

                                        } else {
                                            PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                        }

                                        MainScreen.refreshAll();
                                        break;
                                    case R.id.search:
                                        // Searches the row's displayed text, getArtist(), as the
                                        // artist popup does.
                                        SongListAdapter.openWebSearch(context, details.getArtist());
                                        break;
                                    case R.id.enqueue:
                                        PlayerState.queue.clear();
                                        // Appends the album's songs after the existing playlist;
                                        // the toast shows how many were added.
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "album");
                                        for (int i = 0; i < PlayerState.queue.size(); i++) {
                                            MusicService.playlist.add(PlayerState.queue.get(i));
                                        }

                                        Toast.makeText(context, PlayerState.queue.size() + " song added to playlist", Toast.LENGTH_SHORT).show();
                                        break;
                                    case R.id.play_next:

                                        PlayerState.queue.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "album");
                                        Toast.makeText(context, PlayerState.queue.size() + " song plays next", Toast.LENGTH_SHORT).show();

                                        if (MusicService.playlist.size() > 0) {
                                            // Same rule as for artists: currentIndex must be below
                                            // the playlist size for this insert.
                                            MusicService.playlist.addAll(MusicService.currentIndex + 1, PlayerState.queue);
                                        } else {
                                            for (int i = 0; i < PlayerState.queue.size(); i++) {
                                                MusicService.playlist.add(PlayerState.queue.get(i));
                                            }

                                            tmpIntent = new Intent(context, NowPlaying.class);
                                            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            tmpIntent.putExtra("cursor_position", 0);
                                            // Opens NowPlaying through ActivityTracker with the
                                            // flags set above, for the empty-playlist case.
                                            ActivityTracker.startActivityNewTask(context, tmpIntent);
                                        }
                                        break;
                                    case R.id.shuffle:

                                        PlayerState.queue.clear();
                                        MusicService.playlist.clear();
                                        // The album's songs become the whole playlist before
                                        // MusicUtils.shufflePlaylist reorders it.
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "album");

                                        for (int i = 0; i < PlayerState.queue.size(); i++) {
                                            MusicService.playlist.add(PlayerState.queue.get(i));
                                        }

                                        MusicUtils.shufflePlaylist(context);
                                        break;
                                    case R.id.dj_shuffle:
                                        // Passes the album popup so toggleDjShuffle can relabel
                                        // its item.
                                        toggleDjShuffle(albumPopup, String.valueOf(details.getTimestamp()), "album", isServiceRunning);
                                        break;
                                    case R.id.add_to_playlist:

                                        PlayerState.queue.clear();
                                        PlayerState.queue = MusicUtils.getSongs(context, String.valueOf(details.getTimestamp()), "album");
                                        MusicUtils.addToPlaylist(context, PlayerState.queue);
                                        break;
                                    default:
                                        break;
                                }

                                return true;
                            }
                        });
                        albumPopup.show();
                    }
                });
            }
            else
            {
                // Song row: every song row hides the thumbnail, so a recycled artist or album row
                // does not keep its image.
                rowHolder.thumbnail.setVisibility(View.GONE);
                // Song rows hide the thumbnail and fill subtitle and durationView from genre,
                // composer and album.
                rowHolder.subtitleView.setVisibility(View.VISIBLE);
                rowHolder.subtitleView.setText(details.getGenre() + ", " + details.getComposer());
                rowHolder.durationView.setText(details.getAlbum());
                rowHolder.durationView.setVisibility(View.VISIBLE);

                // Tapping a song row plays the search results' songs as a playlist, starting at
                // the tapped one.
                rowHolder.rowLayout.setOnClickListener(new RelativeLayout.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Records the path playing now before the playlist is cleared. It stays
                        // empty when currentIndex is past the end, so the comparison below then
                        // treats the tapped song as a different one.
                        String currentSongPath = "";
                        if (MusicService.playlist.size() > MusicService.currentIndex) {
                            currentSongPath = ((Song) MusicService.playlist.get(MusicService.currentIndex)).getFilePath();
                        }

                        int currentPos = position;
                        Log.d("", "currentPos "+currentPos);

                        // The playlist is cleared and rebuilt below, so any entries queued earlier
                        // are dropped.
                        MusicService.playlist.clear();
                        int trackPos = 0;

                        // Rebuilds the playlist from every trackNumber 2 row, in list order. Each
                        // row appends every Song in PlayerState.items whose getFilePath() equals the
                        // row's getYear(), so one row can add several Songs. Artist and album rows
                        // are counted in trackPos across the whole list, not only the rows above
                        // the clicked one. Items that are not TrackDetails are neither added nor
                        // counted.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) instanceof TrackDetails) {
                                if (((TrackDetails) items.get(i)).getTrackNumber() == 2) {
                                    for (int j = 0; j < PlayerState.items.size(); j++) {
                                        if (PlayerState.items.get(j) instanceof Song &&
                                                ((TrackDetails) items.get(i)).getYear().equals(((Song) PlayerState.items.get(j)).getFilePath())) {
                                            MusicService.playlist.add(PlayerState.items.get(j));
                                        }
                                    }
                                } else {
                                    trackPos++;
                                }
                            }
                        }

                        // Worked example: with 2 artist rows and 3 album rows anywhere in items, a
                        // click at position 7 gives playlist index 2.
                        currentPos -= trackPos;

                        // There are three cases. With no service, it is started at the chosen
                        // index. With the service running and a chosen Song whose key differs from
                        // the one playing, mainHandler is signalled to switch. With the same key
                        // and paused true, playback resumes through MediaControls. The
                        // same key with paused false only moves the index to the row.
                        if (MusicUtils.isServiceRunning(MusicService.class.getName(), context) == false)
                        {
                            PlayerState.paused = false;
                            MusicService.currentIndex = currentPos;
                            MusicUtils.startMusicService(context);
                            ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                        }
                        else if (currentSongPath.equals(((Song) MusicService.playlist.get(currentPos)).getFilePath()) == false)
                        {
                            PlayerState.paused = false;
                            MusicService.currentIndex = currentPos;
                            try {
                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else if (PlayerState.paused == true)
                        {
                            PlayerState.paused = false;
                            MusicService.currentIndex = currentPos;
                            // Resumes through MediaControls instead of restarting the service or
                            // signalling mainHandler.
                            MediaControls.play();
                        }
                        else
                        {
                            // Still playing: the index follows the song into the rebuilt playlist.
                            MusicService.currentIndex = currentPos;
                        }

                        // Runs after every one of the four cases.
                        MainScreen.refreshAll();
                    }
                });

                // The popup for a single song; the switch below acts on the library Song matched
                // from this row.
                rowHolder.optionsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popup = new PopupMenu(context, v);
                        popup.getMenuInflater().inflate(R.menu.song_popup, popup.getMenu());

                        // These removals drop group-only and playlist-only actions. Play, add to
                        // playlist, ringtone, share, edit, delete, details, enqueue, search and
                        // play next remain handled.
                        popup.getMenu().removeItem(R.id.dj_shuffle);
                        popup.getMenu().removeItem(R.id.rename);
                        popup.getMenu().removeItem(R.id.share_playlist);
                        popup.getMenu().removeItem(R.id.add_to_favorites);
                        popup.getMenu().removeItem(R.id.remove_from_playlist);
                        popup.getMenu().removeItem(R.id.shuffle);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                // Uses the first Song in PlayerState.items whose getFilePath() equals
                                // this row's getYear(). When nothing matches (the song has left
                                // the library), no action is taken.
                                Song song = null;
                                for (int i = 0; i < PlayerState.items.size(); i++) {
                                    if (PlayerState.items.get(i) instanceof Song) {
                                        // The row is read at choose time from items, so it is the
                                        // row at this position in the list shown now.
                                        if (((TrackDetails) items.get(position))
                                                .getYear().equals(((Song) PlayerState.items.get(i)).getFilePath())) {

                                            song = (Song) PlayerState.items.get(i);
                                            break;
                                        }
                                    }
                                }

                                if (song == null) {
                                    return true;
                                }
                                boolean isServiceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), context);

                                switch (menuItem.getItemId()) {
                                    case R.id.play:

                                        // Play makes this one song the whole playlist at index 0.
                                        MusicService.playlist.clear();
                                        MusicService.playlist.add(song);

                                        PlayerState.paused = false;
                                        MusicService.currentIndex = 0;

                                        if (isServiceRunning)
                                        {
                                            // With the service running, a message on mainHandler
                                            // makes it pick up the one-song playlist.
                                            PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                        }
                                        else
                                        {
                                            MusicUtils.startMusicService(context);
                                            ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                        }

                                        MainScreen.refreshAll();

                                        break;
                                    case R.id.add_to_playlist:
                                        // Adds only this Song, through the single-Song form of
                                        // addToPlaylist.
                                        MusicUtils.addToPlaylist(context, song);
                                        break;
                                    case R.id.use_as_ringtone:

                                        // The ringtone is set by the song's id, with its title
                                        // passed along.
                                        SongListAdapter.setAsRingtone(context, song.getId(), song.getTitle());
                                        break;
                                    case R.id.share:

                                        // Shares the file at getFilePath() under the song's title.
                                        SongListAdapter.shareSong(context, song.getFilePath(), song.getTitle());
                                        break;
                                    case R.id.edit:

                                        MusicUtils.editSong(context, song);
                                        // Redraws the rows after the edit; onMenuItemClick redraws
                                        // again at its end.
                                        notifyDataSetChanged();
                                        break;
                                    case R.id.delete:

                                        // The delete goes through a confirmation dialog. position
                                        // is the bound row, used later to remove it from items.
                                        confirmDelete(context, song, position);
                                        break;
                                    case R.id.view_details:

                                        final Song selectDetailSong = song;
                                        if (selectDetailSong != null) {
                                            // Needs the context to be an Activity; the cast throws
                                            // ClassCastException otherwise.
                                            MusicUtils.showSongDetails((Activity) context, selectDetailSong);
                                        }
                                        break;
                                    case R.id.enqueue:

                                        // Appends at the end of the playlist, though the toast
                                        // uses the songs_play_next text.
                                        MusicService.playlist.add(song);
                                        Toast.makeText(context, "1 " + context.getString(R.string.songs_play_next), Toast.LENGTH_SHORT).show();
                                        break;
                                    case R.id.search:
                                        SongListAdapter.openWebSearch(context, song.getTitle());
                                        break;
                                    case R.id.play_next:

                                        if (MusicService.playlist.size() > 0)
                                        {
                                            // queueAfterCurrent searches again from position and
                                            // inserts the first matching Song, the same one held
                                            // in song, after the current entry.
                                            queueAfterCurrent(position);
                                        }
                                        else
                                        {
                                            // With an empty playlist the song becomes its only
                                            // entry and playback starts from index 0.
                                            MusicService.playlist.add(song);
                                            MusicService.currentIndex = 0;
                                            PlayerState.paused = false;

                                            if (!isServiceRunning)
                                            {
                                                MusicUtils.startMusicService(context);
                                                ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                            }
                                            else
                                            {
                                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                            }

                                            MainScreen.refreshAll();
                                        }

                                        Toast.makeText(context, "1 " + context.getString(R.string.songs_play_next), Toast.LENGTH_SHORT).show();

                                        break;
                                    default:
                                        break;
                                }
                                // Every choice redraws the list, including ones that changed
                                // nothing in it.
                                notifyDataSetChanged();
                                return true;
                            }
                        });
                        popup.show();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // Counts the list shown now, which after filtering may be a subset of allItems.
        return items.size();
    }

    @Override
    public int getItemViewType(int pos)
    {
        // Any non-TrackDetails object, such as an ad entry, takes the other view type.
        if (items.get(pos) instanceof TrackDetails)
            return songViewType;
        else
            return otherViewType;
    }

    @Override
    public Filter getFilter()
    {
        // Created once and reused, so every getFilter call shares one SongFilter.
        if (filter == null)
            filter = new SongFilter();

        return filter;
    }

    /**
     * Caches the row's views. The thumbnail is the view with id drag_handle; rowLayout takes row
     * taps and optionsLayout opens the popup.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        RelativeLayout rowLayout;
        RelativeLayout optionsLayout;
        TextView titleView, subtitleView, durationView;
        ImageView thumbnail;

        public RowHolder(View v) {
            super(v);
            this.rowLayout = (RelativeLayout) v.findViewById(R.id.row);
            this.optionsLayout = (RelativeLayout) v.findViewById(R.id.selected_song_option);
            this.titleView = (TextView) v.findViewById(R.id.text);
            this.thumbnail = (ImageView) v.findViewById(R.id.drag_handle);
            this.subtitleView = (TextView) v.findViewById(R.id.song_artist);
            this.durationView = (TextView) v.findViewById(R.id.song_duration);
        }
    }

    /**
     * Filters by artist text. android.widget.Filter calls performFiltering off the UI thread and
     * publishResults on it.
     */
    private class SongFilter extends Filter {

        /**
         * Runs on the Filter's worker thread and reads allItems under its lock, which the UI
         * thread's delete also takes. Only TrackDetails whose getArtist() contains the query are
         * kept, so native ad items never appear in a filtered result. A null or empty query returns the source list
         * itself, not a copy.
         */
        protected FilterResults performFiltering(CharSequence filterString) {

            FilterResults results = new FilterResults();

            ArrayList<Object> filteredSongs = new ArrayList<>();

            // A null or zero-length query skips matching and falls through to the full list.
            if (filterString != null && filterString.length() != 0)
            {
                Object song;

                // The delete takes the same lock, so no row leaves the list during this pass.
                synchronized (allItems)
                {
                    for (int i = 0; i < allItems.size(); i++)
                    {
                        song = allItems.get(i);
                        if (song instanceof TrackDetails)
                        {
                            TrackDetails trackDetails = (TrackDetails) song;
                            // Upper-casing both sides makes the match case-insensitive: the query
                            // "bea" matches the artist "The Beatles" anywhere in the text.
                            if ( trackDetails.getArtist().toUpperCase().contains(filterString.toString().toUpperCase()) )
                            {
                                filteredSongs.add(trackDetails);
                            }
                        }
                    }
                }

                // A non-empty query always gives a new list, so later removals from items leave
                // allItems untouched except through confirmDelete.
                results.values = filteredSongs;
                results.count = filteredSongs.size();
            }
            else
            {
                results.values = allItems;
                results.count = allItems.size();
            }

            return results;
        }

        protected void publishResults(CharSequence charSequence, FilterResults filterResults)
        {
            // The cast holds because performFiltering always stores an ArrayList<Object>. As
            // publishResults runs on the UI thread, items is only reassigned there.
            items = (ArrayList<Object>)filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts only the first Song in PlayerState.items whose getFilePath() matches the row's
     * getYear(), right after currentIndex; later matches are ignored. currentIndex must be less
     * than the playlist size, or add throws IndexOutOfBoundsException.
     */
    void queueAfterCurrent(int position)
    {
        // Stops at the first match. When no Song matches, the playlist is left unchanged.
        for (int j = 0; j < PlayerState.items.size(); j++)
        {
            if (PlayerState.items.get(j) instanceof Song)
            {
                if (PlayerState.items.get(j) instanceof Song &&
                        ((TrackDetails) items.get(position)).getYear().equals(((Song) PlayerState.items.get(j)).getFilePath())) {
                    // With currentIndex 2 the song is inserted at index 3 and later entries shift
                    // by one.
                    MusicService.playlist.add(MusicService.currentIndex + 1, PlayerState.items.get(j));
                    break;
                }
            }
        }
    }

    /**
     * The file keyed by song.getFilePath() is deleted only after the user confirms. On success the
     * song is also removed from MusicDatabase, from items at the given position and from the
     * filter source. The first matching entry is removed from PlayerState.items and from the
     * playlist, and later duplicates stay. On failure nothing is removed.
     */
    void confirmDelete(final Context context, final Song song, final int position)
    {
        // The dialog is cancelable, so dismissing it counts as a cancel and nothing is deleted.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.song_delete);
        // The message puts the title between the two delete_part strings, separated by spaces.
        String msg = context.getString(R.string.delete_part1) + " " + song.getTitle() + " " + context.getString(R.string.delete_part2);
        builder.setMessage(msg);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                // Everything below depends on this result; a false result leaves every list and
                // the database as they are.
                boolean isDeleted = SongListAdapter.deleteFile(context, new File(song.getFilePath()));
                if (isDeleted) {

                    // Removes the database row keyed by the same path that was deleted from
                    // storage.
                    MusicDatabase.getInstance(context).removeSongByPath(song.getFilePath());

                    String deletedStr = context.getString(R.string.delete_part1) + song.getTitle() + " " + context.getString(R.string.delete_part2);
                    Toast.makeText(context, deletedStr, Toast.LENGTH_SHORT).show();
                    // position indexes the list shown now; the row also leaves allItems, the
                    // filter source, when a filter shows a copy of it.
                    synchronized (allItems) {
                        // items.remove returns the removed object, which is then removed from
                        // allItems by equality. Holding the lock keeps a filter pass from reading
                        // allItems in the middle of the change.
                        allItems.remove(items.remove(position));
                    }

                    for (int j = 0; j < PlayerState.items.size(); j++) {
                        if (PlayerState.items.get(j) instanceof Song &&
                                ((Song) PlayerState.items.get(j)).getFilePath().equals(song.getFilePath())) {
                            PlayerState.items.remove(j);
                            break;
                        }
                    }

                    for (int j = 0; j < MusicService.playlist.size(); j++) {
                        // Every playlist entry is cast to Song, so the playlist must hold only
                        // Song objects here.
                        if (((Song) MusicService.playlist.get(j)).getFilePath().equals(song.getFilePath())) {
                            MusicService.playlist.remove(j);
                            // A song removed before the current one moves it up by one.
                            if (j < MusicService.currentIndex) {
                                MusicService.currentIndex--;
                            }
                            break;
                        }
                    }

                    // Redraws the list; the media scan lets the system library notice the deleted
                    // file.
                    notifyDataSetChanged();
                    MusicUtils.scanMedia();

                } else {
                    Toast.makeText(context, context.getString(R.string.not_deleted), Toast.LENGTH_SHORT).show();
                }
                // Closes the dialog whichever way the delete went.
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Turns DJ shuffle on with the songs of one artist or album (category), or off again.
     */
    private void toggleDjShuffle(PopupMenu popup, String id, String category, boolean isServiceRunning) {

        // Turning DJ shuffle on switches off shuffleMode and
        // repeatSong and loads these songs as the playlist. Index 7
        // of RightMenufragment.menuItems holds the DJ shuffle
        // label and is kept in step with the popup title.
        if (!MusicService.djModeEnabled)
        {
            // While DJ mode is on, the popup item is labelled as the off switch.
            popup.getMenu().findItem(R.id.dj_shuffle).setTitle(context.getString(R.string.dj_shuffle_off));
            // Index 7 must exist in menuItems, or set throws IndexOutOfBoundsException.
            RightMenufragment.menuItems.set(7, context.getString(R.string.dj_shuffle_off));
            MusicService.djModeEnabled = true;
            MusicService.shuffleMode = false;
            MusicService.repeatSong = false;
            NowPlaying.djShuffleOn = true;

            Toast.makeText(context, context.getString(R.string.dj_shuffle_on), Toast.LENGTH_SHORT).show();

            // The group's songs replace the playlist; currentIndex is not changed here.
            MusicService.playlist.clear();
            PlayerState.queue = MusicUtils.getSongs(context, id, category);

            for (int i = 0; i < PlayerState.queue.size(); i++)
            {
                MusicService.playlist.add(PlayerState.queue.get(i));
            }

            PlayerState.paused = false;

            // A stopped service is started. A running one gets randomTrackRunnable run directly,
            // on the calling thread, so it picks a track at once.
            if (!isServiceRunning) {
                MusicUtils.startMusicService(context);
            } else {
                MusicService.randomTrackRunnable.run();
            }
        }
        else
        {
            // Turning off restores the label in both places. shuffleMode and repeatSong stay off
            // until changed elsewhere.
            popup.getMenu().findItem(R.id.dj_shuffle).setTitle("Dj shuffle");
            RightMenufragment.menuItems.set(7, context.getString(R.string.dj_shuffle));
            NowPlaying.djShuffleOn = false;

            // Removes pending runs of randomTrackRunnable so no further random track is posted.
            // The null checks cover a service that never created the handler or runnable.
            if (MusicService.playbackHandler != null && MusicService.randomTrackRunnable != null) {
                MusicService.playbackHandler.removeCallbacks(MusicService.randomTrackRunnable);
            }

            MusicService.djModeEnabled = false;
            Toast.makeText(context, context.getString(R.string.dj_shuffle_off), Toast.LENGTH_SHORT).show();
        }

        // Redraws the right-hand menu so the changed label at index 7 shows, then the main screen.
        RightMenufragment.menuAdapter.notifyDataSetChanged();
        MainScreen.refreshAll();
    }
}
