/*
 * Shows a list of Song rows mixed with native-ad items and turns row taps and popup-menu picks
 * into playback commands. Playback state lives in static fields: MusicService.playlist and
 * currentIndex hold the playing list, PlayerState.queue is copied into it, and PlayerState.paused
 * and mainHandler drive the service. A tap rebuilds the playing list, maps the row to a song index
 * with toPosition, signals or starts the service, then marks the row with setPlayingPosition.
 * syncPlayingPosition goes the other way, finding the row of the current track.
 */
package com.fenbezo.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.ParticularPlaylistScreen;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Overwritten by each constructor call, so it refers to the most recently created adapter; the
     * delete menu item passes it to confirmDelete.
     */
    public static SongAdapter instance;
    /**
     * This is compared with playingSongPath on each row tap to decide between switching track and
     * resuming the current one.
     */
    String lastSongPath = "";
    /**
     * Used for inflating rows, reading resources, showing toasts, building intents and starting
     * the service.
     */
    private Activity activity;
    /**
     * Rows in display order; it may mix Song objects with other items, and every position in this
     * class indexes into it.
     */
    public ArrayList<Object> songs;
    /**
     * playingSongPath is set on each row tap from the playing list; playlistName decides which
     * menu items appear and which playlist a removal targets.
     */
    String playingSongPath, playlistName;
    /**
     * Set on each menu pick to the queue entry at that row, then read by the chosen action and by
     * the delete dialog.
     */
    public static Song selectedSong;

    /**
     * Caches one song row's views; the bind code null-checks durationText and, on one branch,
     * artistText.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {
        TextView durationText, titleText, artistText;
        RelativeLayout optionsLayout, rowLayout;
        ImageView playingIcon;

        public SongViewHolder(View view) {
            super(view);
            this.rowLayout = (RelativeLayout) view.findViewById(R.id.ttl_lay);
            this.titleText = (TextView) view.findViewById(R.id.text);
            this.artistText = (TextView) view.findViewById(R.id.song_artist);
            this.durationText = (TextView) view.findViewById(R.id.song_duration);
            this.playingIcon = (ImageView) view.findViewById(R.id.current_playing);
            this.optionsLayout = (RelativeLayout) view.findViewById(R.id.optionlay);
        }
    }

    public SongAdapter(Activity activity, ArrayList<Object> songs, String playlistName) {
        this.songs = songs;
        this.activity = activity;
        this.playlistName = playlistName;
        instance = this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Type 0 is a Song row; every other type gets the ad container, inflated with the parent's
        // context.
        if (i == 0) {
            return new SongViewHolder(LayoutInflater.from(this.activity).inflate(R.layout.songscreenadapter, viewGroup, false));
        }
        return new NativeAdViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fb_native_ad_container, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        int itemViewType = getItemViewType(i);
        if (itemViewType == 0) {
            SongViewHolder item = (SongViewHolder) holder;
            Song song = (Song) this.songs.get(i);
            item.titleText.setText(song.getTitle());
            if (song.getArtist() == null) {
                item.artistText.setText("Unknown artist");
            } else if (item.artistText != null) {
                item.artistText.setText(song.getArtist());
            }
            if (!(item.durationText == null)) {
                item.durationText.setText(song.getDuration());
            }
            // The playing row shows the indicator at 18 by 18 raw pixels with a green title; every
            // other row collapses the icon to 0 by 0 and uses the normal colour, so a recycled
            // holder is always reset.
            if (song.isPlaying()) {
                ViewGroup.LayoutParams layoutParams = item.playingIcon.getLayoutParams();
                layoutParams.width = 18;
                layoutParams.height = 18;
                item.playingIcon.setLayoutParams(layoutParams);
                item.titleText.setTextColor(this.activity.getResources().getColor(R.color.green_color));
            } else {
                ViewGroup.LayoutParams layoutParams2 = item.playingIcon.getLayoutParams();
                layoutParams2.width = 0;
                layoutParams2.height = 0;
                item.playingIcon.setLayoutParams(layoutParams2);
                item.titleText.setTextColor(this.activity.getResources().getColor(R.color.remainingbatterystatus));
            }
            item.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The playing list is rebuilt from PlayerState.queue with non-Song entries
                    // dropped, so its indexes count songs only, which is the index form toPosition
                    // returns.
                    MusicService.playlist.clear();
                    for (int i = 0; i < PlayerState.queue.size(); i++) {
                        if (PlayerState.queue.get(i) instanceof Song) {
                            MusicService.playlist.add(PlayerState.queue.get(i));
                        }
                    }
                    // The tapped row is converted to a playing-list index before lookup; for rows
                    // [Song, ad, Song] a tap on row 2 reads playlist index 1.
                    SongAdapter.this.playingSongPath = ((Song) MusicService.playlist.get(SongAdapter.this.toPosition(i))).getFilePath();
                    // The footer is a static view that may not exist yet, hence the null check.
                    if (MainScreen.footerLayout != null) {
                        MainScreen.footerLayout.setVisibility(View.VISIBLE);
                    }
                    // Three cases follow. With the service running and a different song tapped,
                    // the new position is posted to the main handler. With the same song and
                    // paused set, playback resumes in place. With no service, the service
                    // is started and NowPlaying is opened.
                    if (MusicUtils.isServiceRunning(MusicService.class.getName(), SongAdapter.this.activity)) {
                        // Tapping the current song again while paused is false falls
                        // through to the refresh below only.
                        if (!SongAdapter.this.playingSongPath.equals(SongAdapter.this.lastSongPath)) {
                            PlayerState.paused = false;
                            MusicService.currentIndex = SongAdapter.this.toPosition(i);
                            try {
                                // An empty message goes to the main handler after currentIndex is
                                // set, so the handler reads the new index; a failure is shown as a
                                // toast instead of ending the tap.
                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(SongAdapter.this.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (PlayerState.paused) {
                            PlayerState.paused = false;
                            MusicService.currentIndex = SongAdapter.this.toPosition(i);
                            // Resumes through the media controls without posting to the handler as
                            // a new song does.
                            MediaControls.play();
                        }
                    } else {
                        PlayerState.paused = false;
                        MusicService.currentIndex = SongAdapter.this.toPosition(i);
                        // The new service starts with paused already false and currentIndex
                        // already set, then NowPlaying opens as a new task.
                        MusicUtils.startMusicService(SongAdapter.this.activity);
                        ActivityTracker.startActivityNewTask(SongAdapter.this.activity, new Intent(SongAdapter.this.activity, NowPlaying.class));
                    }
                    Log.d("TAG", "TAG Tapped INOUT(OUT)");
                    // Remembered so the next tap can tell a repeat of this song from a different
                    // one.
                    SongAdapter.this.lastSongPath = SongAdapter.this.playingSongPath;
                    MainScreen.refreshAll();
                    MainScreen.refreshPlayerViews();
                    // Marks the row by adapter position, not by the playing-list index used above.
                    SongAdapter.this.setPlayingPosition(i);
                }
            });
            item.optionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(SongAdapter.this.activity, view);
                    popupMenu.getMenuInflater().inflate(R.menu.song_popup, popupMenu.getMenu());
                    // Items this list does not offer are removed; delete is hidden but its case
                    // below stays in place.
                    popupMenu.getMenu().removeItem(R.id.dj_shuffle);
                    popupMenu.getMenu().removeItem(R.id.rename);
                    popupMenu.getMenu().removeItem(R.id.share_playlist);
                    popupMenu.getMenu().removeItem(R.id.add_to_favorites);
                    popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
                    // Playlists are reloaded from the database each time the menu opens.
                    PlayerState.playlists.clear();
                    PlayerState.playlists.addAll(MusicDatabase.getInstance(SongAdapter.this.activity).getPlaylists());
                    // remove_from_playlist stays only when no playlists exist, or when this
                    // adapter's activity is ParticularPlaylistScreen.instance and the name is
                    // neither "Recently added" nor "Most played"; playlistName must be non-null
                    // when playlists exist.
                    if (PlayerState.playlists.size() > 0 && (SongAdapter.this.playlistName.equals("Recently added") || SongAdapter.this.playlistName.equals("Most played") || SongAdapter.this.activity != ParticularPlaylistScreen.instance)) {
                        popupMenu.getMenu().removeItem(R.id.remove_from_playlist);
                    }
                    popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
                    popupMenu.show();
                }

                // Handles one pick for the row whose adapter position i was captured at bind.
                class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each pick reads the song from PlayerState.queue at this adapter
                        // position, not from songs, and the entry there must be a Song for the
                        // cast to succeed.
                        SongAdapter.selectedSong = (Song) PlayerState.queue.get(i);
                        // Read before the switch so the play case can choose between posting to
                        // the handler and starting the service.
                        boolean serviceBound = MusicUtils.isServiceRunning(MusicService.class.getName(), SongAdapter.this.activity);
                        switch (item.getItemId()) {
                            case R.id.add_to_playlist:
                                MusicUtils.addToPlaylist(SongAdapter.this.activity, (Song) PlayerState.queue.get(i));
                                break;
                            case R.id.delete:
                                // Nothing is removed until the dialog is confirmed; the removal
                                // then uses this row position in songs.
                                confirmDelete(SongAdapter.this.activity, SongAdapter.selectedSong, SongAdapter.this.songs, i, SongAdapter.instance);
                                break;
                            case R.id.edit:
                                MusicUtils.editSong(SongAdapter.this.activity, SongAdapter.selectedSong);
                                // Redraws all rows after the edit so changed tags show.
                                SongAdapter.this.notifyDataSetChanged();
                                break;
                            case R.id.enqueue:
                                // Enqueue appends to the end of the playing list without touching
                                // currentIndex.
                                MusicService.playlist.add(PlayerState.queue.get(i));
                                Toast.makeText(SongAdapter.this.activity, "1 " + SongAdapter.this.activity.getString(R.string.songs_added_to_playlist), Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.play:
                                // Play replaces the playing list with this single song, so index 0
                                // is set next.
                                MusicService.playlist.clear();
                                MusicService.playlist.add(PlayerState.queue.get(i));
                                PlayerState.paused = false;
                                MusicService.currentIndex = 0;
                                SongAdapter.this.setPlayingPosition(i);
                                if (serviceBound) {
                                    try {
                                        PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(SongAdapter.this.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    MusicUtils.startMusicService(SongAdapter.this.activity);
                                    ActivityTracker.startActivityNewTask(SongAdapter.this.activity, new Intent(SongAdapter.this.activity, NowPlaying.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                                MainScreen.refreshAll();
                                break;
                            case R.id.play_next:
                                // With songs present the new one goes right after currentIndex, so
                                // index 4 inserts at 5 and shifts later songs down; an empty list
                                // takes it as its only entry.
                                if (MusicService.playlist.size() > 0) {
                                    MusicService.playlist.add(MusicService.currentIndex + 1, PlayerState.queue.get(i));
                                } else {
                                    MusicService.playlist.add(PlayerState.queue.get(i));
                                }
                                Toast.makeText(SongAdapter.this.activity, "1 " + SongAdapter.this.activity.getString(R.string.songs_added_to_playlist), Toast.LENGTH_SHORT).show();
                                break;
                            case R.id.remove_from_playlist:
                                // Removes from the named playlist in the database by file path,
                                // then from PlayerState.queue at this position.
                                MusicDatabase.getInstance(SongAdapter.this.activity).removeSongFromPlaylist(SongAdapter.this.playlistName, SongAdapter.selectedSong.getFilePath());
                                PlayerState.queue.remove(i);
                                SongAdapter.this.notifyDataSetChanged();
                                break;
                            // Search, share and ringtone go through static helpers in
                            // SongListAdapter using the selected song's title, path or id.
                            case R.id.search:
                                SongListAdapter.openWebSearch(SongAdapter.this.activity, SongAdapter.selectedSong.getTitle());
                                break;
                            case R.id.share:
                                SongListAdapter.shareSong(SongAdapter.this.activity, SongAdapter.selectedSong.getFilePath(), SongAdapter.selectedSong.getTitle());
                                break;
                            case R.id.shuffle:
                                SongAdapter.this.shuffleFrom(i);
                                break;
                            case R.id.use_as_ringtone:
                                SongListAdapter.setAsRingtone(SongAdapter.this.activity, SongAdapter.selectedSong.getId(), SongAdapter.selectedSong.getTitle());
                                break;
                            case R.id.view_details:
                                MusicUtils.showSongDetails(SongAdapter.this.activity, SongAdapter.selectedSong);
                                break;
                            default:
                                break;
                        }
                        // Returns true for every pick, unknown ids included, marking it handled.
                        return true;
                    }
                }
            });
            // Song rows stop here; other rows keep what their layout inflated.
            return;
        }
        NativeAdViewHolder item = (NativeAdViewHolder) holder;
    }

    @Override
    public int getItemCount() {
        // Counts all items, ads included, so positions match list indexes.
        return this.songs.size();
    }

    // 0 for a song row, 1 for any other item (native ad)
    @Override
    public int getItemViewType(int i) {
        if (this.songs.get(i) instanceof Song) {
            return 0;
        }
        return 1;
    }

    /**
     * Maps an adapter position to the playing-list index, which holds the songs only: the number
     * of Song rows above it.
     */
    private int toPosition(int i) {
        int position = 0;
        // For songs [Song, ad, Song, Song] and i = 3, two Song rows come first, giving 2.
        for (int i2 = 0; i2 < i; i2++) {
            if (this.songs.get(i2) instanceof Song) {
                position++;
            }
        }
        return position;
    }

    /**
     * Clears the playing flag on every Song row except adapter position i, which is set; if row i
     * is not a Song nothing ends up marked. The full notify redraws every row so icons and colours
     * follow the flags.
     */
    void setPlayingPosition(int i) {
        for (int i2 = 0; i2 < this.songs.size(); i2++) {
            if (this.songs.get(i2) instanceof Song) {
                if (i != i2) {
                    ((Song) this.songs.get(i2)).setPlaying(false);
                } else {
                    ((Song) this.songs.get(i)).setPlaying(true);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Highlights the first row whose getFilePath() matches the current track. Non-Song rows are
     * skipped. An out-of-range currentPosition throws inside the loop. The catch then ends the
     * search without marking anything.
     */
    public void syncPlayingPosition(Context context) {
        // With no service running nothing changes, and any existing flags stay as they are.
        if (MusicUtils.isServiceRunning(MusicService.class.getName(), context)) {
            for (int i = 0; i < this.songs.size(); i++) {
                try {
                    // Matches on file path rather than object identity, so a row matches even when
                    // the playing list holds a different Song object for the same file.
                    if (this.songs.get(i) instanceof Song && ((Song) this.songs.get(i)).getFilePath().equals(((Song) MusicService.playlist.get(MusicService.currentIndex)).getFilePath())) {
                        setPlayingPosition(i);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Loads the queue's songs into the playing list and then starts at a random position. As on a
     * row tap, non-Song entries are left out.
     */
    void shuffleFrom(int i) {
        // Read before the list changes; it decides below whether to post to the handler or start
        // the service.
        boolean serviceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), this.activity);
        MusicService.playlist.clear();
        for (int i2 = 0; i2 < PlayerState.queue.size(); i2++) {
            if (PlayerState.queue.get(i2) instanceof Song) {
                MusicService.playlist.add(PlayerState.queue.get(i2));
            }
        }
        // Turning shuffle on also turns repeatSong off, and the toast appears only when the mode
        // actually changes.
        if (!MusicService.shuffleMode) {
            MusicService.shuffleMode = true;
            MusicService.repeatSong = false;
            Toast.makeText(this.activity, this.activity.getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
        }
        // The tapped row is marked, while the track picked below is random.
        setPlayingPosition(i);
        PlayerState.paused = false;
        // A playing list of 10 songs gives a starting index from 0 to 9.
        Random random = new Random();
        try {
            // On an empty list nextInt(0) throws, and the index keeps its old value.
            MusicService.currentIndex = random.nextInt(MusicService.playlist.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serviceRunning) {
            PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
        } else {
            // A stopped service is started directly with the foreground-start action rather than
            // through MusicUtils as a row tap does.
            this.activity.startService(new Intent(this.activity, MusicService.class).setAction(PlayerState.actionStartForeground).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // NowPlaying opens whether the service was running or not.
        ActivityTracker.startActivityNewTask(this.activity, new Intent(this.activity, NowPlaying.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MainScreen.refreshAll();
    }

    /**
     * Asks for confirmation, then deletes the file and removes the song from the database,
     * arrayList at position i, PlayerState.items and the playing list before refreshing the
     * adapters, the song and playlist lists and NowPlaying. arrayList is expected to be the list
     * behind songAdapter, so its notify matches the removal. Cancel only closes the dialog.
     */
    public static void confirmDelete(final Context context, final Song song, final ArrayList<Object> arrayList, final int i, final SongAdapter songAdapter) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.song_delete);
        // The message places the song title between the two string parts.
        builder.setMessage(context.getString(R.string.delete_part1) + " " + song.getTitle() + " " + context.getString(R.string.delete_part2));
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // If the file delete fails, nothing else changes and only the not_deleted toast
                // appears.
                if (SongListAdapter.deleteFile(context, new File(song.getFilePath()))) {
                    MusicDatabase.getInstance(context).removeSongByPath(song.getFilePath());
                    Toast.makeText(context, context.getString(R.string.delete_part1) + song.getTitle() + " " + context.getString(R.string.delete_part2), Toast.LENGTH_SHORT).show();
                    // Removes by index, so i must still point at this song when the user confirms.
                    arrayList.remove(i);
                    // Only the first entry with a matching getFilePath() is removed from
                    // PlayerState.items and from the playing list, so duplicate entries remain.
                    for (int i2 = 0; i2 < PlayerState.items.size(); i2++) {
                        if ((PlayerState.items.get(i2) instanceof Song) && ((Song) PlayerState.items.get(i2)).getFilePath().equals(song.getFilePath())) {
                            PlayerState.items.remove(i2);
                            break;
                        }
                    }
                    // Walks the playing list for the same path, casting each entry to Song.
                    int i3 = 0;
                    while (true) {
                        if (i3 >= MusicService.playlist.size()) {
                            break;
                        } else if (((Song) MusicService.playlist.get(i3)).getFilePath().equals(song.getFilePath())) {
                            // With currentIndex 5 and a match at 2, the same track moves to index
                            // 4.
                            MusicService.playlist.remove(i3);
                            // A song removed before the current one moves it up by one.
                            if (i3 < MusicService.currentIndex) {
                                MusicService.currentIndex--;
                            }
                            break;
                        } else {
                            i3++;
                        }
                    }
                    songAdapter.notifyDataSetChanged();
                    if (SongListAdapter.instance != null) {
                        SongListAdapter.instance.notifyDataSetChanged();
                    }
                    // Song and playlist data are reloaded after the adapters are notified.
                    MusicUtils.reloadSongs();
                    MusicUtils.reloadPlaylists();
                    if (NowPlaying.instance != null) {
                        NowPlaying.reloadSongDisplay();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.not_deleted), Toast.LENGTH_SHORT).show();
                }
                // The dialog closes in both outcomes.
                dialogInterface.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogCancelListener());
        builder.create().show();
    }

    /**
     * Closes the dialog without any change; used as the negative button.
     */
    static class DialogCancelListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }
}
