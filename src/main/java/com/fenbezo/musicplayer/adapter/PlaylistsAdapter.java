/*
 * Shows a list mixing playlists and ad slots in a RecyclerView, and drives playback from each
 * playlist row's popup menu. getItemViewType picks the row kind from the element's class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder wires two things: a row
 * tap that opens the playlist screen, and an option button whose menu actions load songs into the
 * shared PlayerState.queue and MusicService.playlist. The handlers read and write static fields of
 * PlayerState, MusicService, NowPlaying, RightMenufragment and MainScreen, so each action changes
 * playback state and then refreshes the screens that show it. The names "Recently added" and "Most
 * played" are matched case-insensitively and handled as built-in lists.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.model.Playlist;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.AddSongsToPlaylistScreen;
import com.fenbezo.musicplayer.musicplay.LeftMenufragment;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.ParticularPlaylistScreen;
import com.fenbezo.musicplayer.musicplay.RightMenufragment;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class PlaylistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any element that is not a Playlist is shown as an ad container, so the list may hold other
     * objects between playlists.
     */
    ArrayList<Object> items;
    Context context;
    /**
     * Holds the popup most recently opened from any row; the DJ shuffle handler retitles an item
     * on it after the user picks an action.
     */
    PopupMenu popupMenu;

    public PlaylistsAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        // The caller's list is kept as is rather than copied, so changes made to it elsewhere
        // appear after a notify call.
        this.items = items;
    }

    // 0: playlist row, 1: native ad container
    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof Playlist ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 reuses the search album/artist row layout for a playlist; every other type
        // gets the native ad container layout.
        return viewType == 0 ? new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_album_artistadapter, parent, false)) : new NativeAdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_native_ad_container, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only playlist rows are bound; ad rows fall through to the cast at the end and get no
        // data.
        if (getItemViewType(position) == 0) {
            PlaylistViewHolder viewHolderHeader = (PlaylistViewHolder) holder;
            final Playlist playlist = (Playlist) items.get(position);
            viewHolderHeader.title.setText(playlist.getName());
            // An icon of 0 means no icon, so the cd drawable is used. Setting an image in both
            // branches also replaces any image left on a recycled row.
            if (playlist.getIcon() != 0)
                viewHolderHeader.dragHandle.setImageResource(playlist.getIcon());
            else
                viewHolderHeader.dragHandle.setImageResource(R.drawable.cd);
            viewHolderHeader.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The playlist is read again from items at tap time, using the position
                    // captured when the row was bound, and only its name is passed as the
                    // "playlistname" extra.
                    ActivityTracker.startActivityNewTask(context, new Intent(context, ParticularPlaylistScreen.class).putExtra("playlistname", ((Playlist) items.get(position)).getName()));
                }
            });

            viewHolderHeader.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Each tap builds a fresh popup and stores it in the field so the menu handler
                    // can retitle its DJ shuffle item.
                    final Playlist selectedPlaylist = (Playlist) items.get(position);
                    popupMenu = new PopupMenu(context, view);
                    popupMenu.getMenuInflater().inflate(R.menu.song_popup, popupMenu.getMenu());
                    // The DJ shuffle entry shows the turn-on label while DJ mode is off and the
                    // turn-off label while it is on.
                    if (!MusicService.djModeEnabled)
                        popupMenu.getMenu().findItem(R.id.dj_shuffle).setTitle(R.string.dj_shuffle);
                    else
                        popupMenu.getMenu().findItem(R.id.dj_shuffle).setTitle(R.string.dj_shuffle_off);
                    // The shared song_popup menu is cut down to playlist actions: edit is forced
                    // visible and the song-only entries are removed.
                    popupMenu.getMenu().findItem(R.id.edit).setVisible(true);
                    popupMenu.getMenu().removeItem(R.id.add_to_favorites);
                    popupMenu.getMenu().removeItem(R.id.remove_from_playlist);
                    popupMenu.getMenu().removeItem(R.id.view_details);
                    popupMenu.getMenu().removeItem(R.id.share);
                    popupMenu.getMenu().removeItem(R.id.search);
                    popupMenu.getMenu().removeItem(R.id.use_as_ringtone);
                    popupMenu.getMenu().removeItem(R.id.add_to_playlist);
                    // The two built-in lists cannot be renamed or edited, so both entries are
                    // dropped for them.
                    if (selectedPlaylist.getName().equalsIgnoreCase("Recently added") || (selectedPlaylist.getName().equalsIgnoreCase("Most played"))) {
                        popupMenu.getMenu().removeItem(R.id.rename);
                        popupMenu.getMenu().removeItem(R.id.edit);
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Before the switch runs, every action first clears the queue and
                            // refills it. "Recently added" uses MusicUtils.getRecentlyAdded, and
                            // any other name except "Most played" uses the database playlist of
                            // that name. "Most played" keeps the queue empty. The service state is
                            // checked once here, so later branches decide between starting the
                            // service and signalling a running one.
                            final Playlist selectedPlaylist = (Playlist) items.get(position);
                            boolean serviceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), context);
                            PlayerState.queue.clear();
                            if (selectedPlaylist.getName().equalsIgnoreCase("Recently added"))
                                PlayerState.queue = MusicUtils.getRecentlyAdded(context);
                            else if (!selectedPlaylist.getName().equalsIgnoreCase("Most played"))
                                PlayerState.queue = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());

                            switch (item.getItemId()) {
                                case R.id.delete:
                                    // The local list and the counters change only when the
                                    // database reports the delete succeeded; otherwise only the
                                    // not-deleted toast appears.
                                    if (MusicDatabase.getInstance(context).deletePlaylist(selectedPlaylist.getName())) {

                                        // This removes by row position from PlayerState.playlists.
                                        // It relies on that list holding the playlist at the same
                                        // index as this row.
                                        PlayerState.playlists.remove(position);
                                        notifyDataSetChanged();
                                        Toast.makeText(context, selectedPlaylist.getName() + " " + context.getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                        // The side-menu entry keyed "playlists" shows the new
                                        // count as text; for example, with 5 playlists, deleting
                                        // one sets its detail to "4". The left menu adapter then
                                        // redraws.
                                        Snapshot item1 = MainScreen.findSliderItem("playlists");
                                        if (item1 != null) {
                                            item1.setDetail(""+PlayerState.playlists.size());
                                        }
                                        LeftMenufragment.sliderAdapter.notifyDataSetChanged();
                                    } else
                                        Toast.makeText(context, selectedPlaylist.getName() + " " + context.getString(R.string.not_deleted), Toast.LENGTH_SHORT).show();
                                    break;

                                case R.id.dj_shuffle:


                                    // "Recently added" keeps the songs read above; it is no
                                    // database playlist.
                                    if (!selectedPlaylist.getName().equalsIgnoreCase("Recently added"))
                                        PlayerState.queue = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                    // DJ shuffle needs at least two songs; with one song or none,
                                    // only the empty-playlist toast is shown.
                                    if (PlayerState.queue.size() > 1) {
                                        // The current mode decides the direction of the toggle:
                                        // off turns it on, on turns it off.
                                        if (!MusicService.djModeEnabled) {

                                            popupMenu.getMenu().findItem(R.id.dj_shuffle).setTitle(context.getString(R.string.dj_shuffle_off));
                                            // Slot 7 of the right menu holds the DJ shuffle label
                                            // and is kept in step with the mode here.
                                            RightMenufragment.menuItems.set(7, context.getString(R.string.dj_shuffle_off));
                                            // Turning DJ mode on also clears shuffle and
                                            // repeat-song, so only one of these modes is active
                                            // after this call.
                                            MusicService.djModeEnabled = true;
                                            MusicService.shuffleMode = false;
                                            MusicService.repeatSong = false;
                                            NowPlaying.djShuffleOn = true;
                                            Toast.makeText(context, context.getString(R.string.dj_shuffle_on), Toast.LENGTH_SHORT).show();
                                            // The service playlist is rebuilt from the same source
                                            // as the queue. For "Most played", it stays cleared.
                                            MusicService.playlist.clear();
                                            if (selectedPlaylist.getName().equalsIgnoreCase("Recently added")) {
                                                MusicService.playlist = MusicUtils.getRecentlyAdded(context);
                                                Collections.sort(MusicService.playlist, new Comparator() {
                                                    @Override
                                                    public int compare(Object o1, Object o2) {
                                                        // Sorts by date added, newest first, in the order
                                                        // String.compareTo gives.
                                                        return ((Song) o2).getDateAdded().compareTo(((Song) o1).getDateAdded());
                                                    }
                                                });
                                            } else if (!selectedPlaylist.getName().equalsIgnoreCase("Most played"))
                                                MusicService.playlist = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                            PlayerState.paused = false;
                                            // A stopped service is started. A running one has its
                                            // randomTrackRunnable run at once on this thread.
                                            if (!serviceRunning) {
                                                MusicUtils.startMusicService(context);
                                            } else {
                                                MusicService.randomTrackRunnable.run();
                                            }

                                        } else {
                                            // Turning DJ mode off cancels any pending
                                            // randomTrackRunnable on the playback handler. Both
                                            // are null-checked because either may not exist yet.
                                            popupMenu.getMenu().findItem(R.id.dj_shuffle).setTitle("Dj shuffle");
                                            RightMenufragment.menuItems.set(7, context.getString(R.string.dj_shuffle));
                                            NowPlaying.djShuffleOn = false;
                                            if (MusicService.playbackHandler != null && MusicService.randomTrackRunnable != null)
                                                MusicService.playbackHandler.removeCallbacks(MusicService.randomTrackRunnable);
                                            MusicService.djModeEnabled = false;
                                            Toast.makeText(context, context.getString(R.string.dj_shuffle_off), Toast.LENGTH_SHORT).show();
                                        }
                                        // The right menu redraws after either toggle so its slot 7
                                        // label matches the mode.
                                        RightMenufragment.menuAdapter.notifyDataSetChanged();
                                    } else
                                        Toast.makeText(context, context.getString(R.string.playlist_empty), Toast.LENGTH_SHORT).show();
                                    // The screens are refreshed even when the toast reported an
                                    // empty playlist.
                                    MainScreen.refreshAll();
                                    break;
                                case R.id.edit:
                                    // The playlist name is passed as the "name" extra to the
                                    // screen that adds songs to it.
                                    Intent intent = new Intent(context, AddSongsToPlaylistScreen.class);
                                    intent.putExtra("name", selectedPlaylist.getName());
                                    ActivityTracker.startActivityNewTask(context, intent);
                                    break;
                                case R.id.enqueue:


                                    // "Recently added" keeps the songs read above; it is no
                                    // database playlist.
                                    if (!selectedPlaylist.getName().equalsIgnoreCase("Recently added"))
                                        PlayerState.queue = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                    // Enqueue appends the songs to the end of the service playlist
                                    // in order; for example, a 12-song playlist adds 12 songs and
                                    // the toast reads "12 ...".
                                    if (PlayerState.queue.size() > 0) {
                                        for (int j = 0; j < PlayerState.queue.size(); j++)
                                            MusicService.playlist.add(PlayerState.queue.get(j));
                                        Toast.makeText(context, PlayerState.queue.size() + " " + context.getString(R.string.songs_added_to_playlist), Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(context, R.string.playlist_empty, Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.play:
                                    // Play uses the queue filled above only to test for songs. It
                                    // then rebuilds the service playlist from the source and
                                    // starts at index 0.
                                    if (PlayerState.queue.size() > 0) {
                                        MusicService.playlist.clear();
                                        if (selectedPlaylist.getName().equalsIgnoreCase("Recently added")) {
                                            MusicService.playlist = MusicUtils.getRecentlyAdded(context);
                                            Collections.sort(MusicService.playlist, new Comparator() {
                                                @Override
                                                public int compare(Object o1, Object o2) {
                                                    return ((Song) o2).getDateAdded().compareTo(((Song) o1).getDateAdded());
                                                }
                                            });
                                        } else if (!selectedPlaylist.getName().equalsIgnoreCase("Most played"))
                                            MusicService.playlist = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                        PlayerState.paused = false;
                                        MusicService.currentIndex = 0;
                                        // Playback is started or signalled only when the rebuilt
                                        // service playlist has songs.
                                        if (MusicService.playlist.size() > 0) {
                                            // A stopped service is started and NowPlaying is
                                            // opened. A running one is signalled with an empty
                                            // message on PlayerState.mainHandler instead.
                                            if (!serviceRunning) {
                                                MusicUtils.startMusicService(context);
                                                ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                            } else {
                                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                            }
                                            MainScreen.refreshAll();
                                        }
                                    } else
                                        Toast.makeText(context, R.string.playlist_empty, Toast.LENGTH_SHORT).show();
                                    break;

                                case R.id.play_next:


                                    // "Recently added" keeps the songs read above; it is no
                                    // database playlist.
                                    if (!selectedPlaylist.getName().equalsIgnoreCase("Recently added"))
                                        PlayerState.queue = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                    if (PlayerState.queue.size() > 0) {
                                        // Play next inserts the songs right after the current
                                        // track. For example, with currentIndex 2 in a 5-song
                                        // list, 3 new songs take indexes 3 to 5 and the old songs
                                        // at 3 and 4 move to 6 and 7. An empty service playlist
                                        // simply gets the songs appended.
                                        if (MusicService.playlist.size() > 0)
                                            MusicService.playlist.addAll(MusicService.currentIndex + 1, PlayerState.queue);
                                         else
                                            for (int i = 0; i < PlayerState.queue.size(); i++)
                                                MusicService.playlist.add(PlayerState.queue.get(i));

                                        Toast.makeText(context, PlayerState.queue.size() + " " + context.getString(R.string.songs_play_next), Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(context, R.string.playlist_empty, Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.rename:


                                    // The rename dialog's text field starts with the current name,
                                    // so Save with no edit keeps the same name.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.enter_name);
                                    final EditText text = new EditText(context);
                                    text.setText(selectedPlaylist.getName());
                                    builder.setView(text);
                                    builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The database row is renamed first, with the new name
                                            // before the old one, then the in-memory object gets
                                            // the new name.
                                            MusicDatabase.getInstance(context).renamePlaylist(text.getText().toString(), selectedPlaylist.getName());
                                            selectedPlaylist.setName(text.getText().toString());
                                            // The renamed object goes back into
                                            // PlayerState.playlists at this row's position.
                                            PlayerState.playlists.set(position, selectedPlaylist);
                                            notifyDataSetChanged();
                                        }
                                    });
                                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel closes the dialog and leaves both the
                                            // database and the list unchanged.
                                            dialog.cancel();
                                        }
                                    });
                                    builder.show();


                                    break;
                                case R.id.share_playlist:


                                    // The songs are read from the database by name, except for
                                    // "Recently added", which keeps the songs read above. For "Most
                                    // played" the lookup uses the display name as is.
                                    if (!selectedPlaylist.getName().equalsIgnoreCase("Recently added"))
                                        PlayerState.queue = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                    // Sharing uses whatever the queue holds at this point. For
                                    // "Most played", that is the result of the database lookup by
                                    // its display name.
                                    SongListAdapter.shareSongs(context, PlayerState.queue);
                                    break;
                                case R.id.shuffle:


                                    // "Recently added" keeps the songs read above; it is no
                                    // database playlist.
                                    if (!selectedPlaylist.getName().equalsIgnoreCase("Recently added"))
                                        PlayerState.queue = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());
                                    // Shuffle needs at least one song and rebuilds the service
                                    // playlist the same way play does.
                                    if (PlayerState.queue.size() > 0) {
                                        MusicService.playlist.clear();
                                        if (selectedPlaylist.getName().equalsIgnoreCase("Recently added")) {
                                            MusicService.playlist = MusicUtils.getRecentlyAdded(context);
                                            Collections.sort(MusicService.playlist, new Comparator() {
                                                @Override
                                                public int compare(Object o1, Object o2) {
                                                    return ((Song) o2).getDateAdded().compareTo(((Song) o1).getDateAdded());
                                                }
                                            });
                                        } else if (!selectedPlaylist.getName().equalsIgnoreCase("Most played"))
                                            MusicService.playlist = MusicDatabase.getInstance(context).getPlaylistSongs(selectedPlaylist.getName());

                                        if (MusicService.playlist.size() > 0) {
                                            // Shuffle mode is only switched on, never off, here,
                                            // and the toast appears only when it was off before.
                                            if (!MusicService.shuffleMode) {
                                                MusicService.shuffleMode = true;
                                                Toast.makeText(context, R.string.shuffle_on, Toast.LENGTH_SHORT).show();
                                            }
                                            // The start track is random within the list; for
                                            // example, 10 songs give an index from 0 to 9.
                                            MusicService.currentIndex = new Random().nextInt(MusicService.playlist.size());
                                            PlayerState.paused = false;
                                            if (!serviceRunning) {
                                                MusicUtils.startMusicService(context);
                                                ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                            } else {
                                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                            }
                                            MainScreen.refreshAll();
                                        }
                                    } else
                                        Toast.makeText(context, R.string.playlist_empty, Toast.LENGTH_SHORT).show();
                                    break;

                            }
                            // Every menu click is reported to PopupMenu as unhandled once the
                            // action has run.
                            return false;
                        }
                    });
                    popupMenu.show();


                }
            });
        } else {
            // Ad rows are only cast; nothing is bound into them here.
            NativeAdViewHolder viewHolderHeader = (NativeAdViewHolder) holder;
        }
    }

    /**
     * Reuses the search row layout for a playlist: the artist line is hidden, the drag-handle
     * image shows the playlist icon, and the option area opens the menu.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout optionButton;
        TextView title, artist;
        ImageView dragHandle;
        RelativeLayout row;

        public PlaylistViewHolder(View v) {
            super(v);
            row = (RelativeLayout) v.findViewById(R.id.row);
            title = (TextView) v.findViewById(R.id.text);
            artist = (TextView) v.findViewById(R.id.song_artist);
            artist.setVisibility(View.GONE);
            dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
            optionButton = (RelativeLayout) v.findViewById(R.id.selected_song_option);

        }
    }

}
