/*
 * Shows songs in a RecyclerView with ad rows mixed in, and lets the user start playback, run
 * per-song actions and filter by title. Tapping a row rebuilds MusicService.playlist from the song
 * rows on screen and maps the tapped row to a queue index that skips ad rows. It then either
 * starts the service, signals PlayerState.mainHandler or resumes through MediaControls, and opens
 * the now-playing screen. The static songs list, MusicService.playlist, MusicService.currentIndex
 * and PlayerState flags are shared with other screens. Deletion runs in an AsyncTask that removes
 * the file and then prunes every list that held the song.
 */
package com.fenbezo.musicplayer.adapter;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.equalizerAnimation.EqualizerView;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists songs (with native ad rows in between) and offers a title filter.
 */
public class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Rows on screen: Song objects plus ad entries of any other type. Being static, one list is
     * shared by all instances and is swapped out by the filter.
     */
    public static ArrayList<Object> songs;
    /**
     * Set to the tapped row's song each time a popup menu item is chosen, before the chosen action
     * runs.
     */
    public static Song currentSong;
    public static String lastSearch;
    /**
     * Points at the most recently constructed adapter.
     */
    public static SongListAdapter instance;
    /**
     * Created lazily by getFilter and reused after that.
     */
    SongFilter filter;
    /**
     * Unfiltered source list; the filter reads from it and never changes it.
     */
    ArrayList<Object> allSongs;
    private Context context;

    public SongListAdapter(Context context, ArrayList<Object> songs) {
        // songs and allSongs start as the same list object, so changes made through one are seen
        // by the other until the filter assigns a new list to songs.
        this.songs = songs;
        this.context = context;
        allSongs = songs;
        // Each construction replaces the static instance reference.
        instance = this;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, int i) {
        // The view type comes from getItemViewType: 0 for a Song row, anything else for an ad row.
        if (i == 0) {

            // Create a new View
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.songscreenadapter, viewGroup, false);


            // The holder looks up all child views once, so binding does no view lookups.
            SongViewHolder viewHolder = new SongViewHolder(itemView);
            return viewHolder;

        } else {

            // Create a new View
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.fb_native_ad_container, viewGroup, false);


            // Ad rows get their own holder; onBindViewHolder only casts it and does no binding.
            NativeAdViewHolder viewHolder = new NativeAdViewHolder(itemView);
            return viewHolder;

        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // Song rows are bound in full; any other row type only gets its holder cast.
        if (getItemViewType(position) == 0) {

            final SongViewHolder holder = (SongViewHolder) viewHolder;

            Song s = (Song) songs.get(position);
            holder.titleText.setText(s.getTitle());
            // A null artist is shown as a fixed placeholder text instead of being left blank.
            if (s.getArtist() == null) {
                holder.artistText.setText("Unknown artist");
            } else {
                holder.artistText.setText(s.getArtist());
            }
            holder.durationText.setText(s.getDuration());
            // markPlaying sets the playing marker on exactly one row.
            if (s.isPlaying()) {
                // The equalizer animation and the 18 by 18 pixel icon mark the playing row; the
                // title turns green.
                holder.equalizerView.startAnimation();
                holder.equalizerView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutparams = holder.playingIcon.getLayoutParams();
                layoutparams.width = 18;
                layoutparams.height = 18;
                holder.playingIcon.setLayoutParams(layoutparams);
                holder.titleText.setTextColor(holder.titleText.getContext().getResources().getColor(R.color.green_color));
            } else {
                // Views are recycled, so a row that once showed the playing marker must hide it
                // again; a 0 by 0 size collapses the icon.
                holder.equalizerView.setVisibility(View.GONE);
                holder.equalizerView.stopAnimation();
                ViewGroup.LayoutParams layoutParams = holder.playingIcon.getLayoutParams();
                layoutParams.width = 0;
                layoutParams.height = 0;
                holder.playingIcon.setLayoutParams(layoutParams);

                // The adapter's context is preferred for the colour; when it is null, the row
                // view's own context is used instead.
                if (context != null) {
                    holder.titleText.setTextColor(context.getResources().getColor(R.color.remainingbatterystatus));
                } else {
                    holder.titleText.setTextColor(holder.titleText.getContext().getResources().getColor(R.color.remainingbatterystatus));
                }

            }
            // While paused, the equalizer stays hidden even on the playing row, though the icon
            // and green title remain.
            if (PlayerState.paused) {
                holder.equalizerView.setVisibility(View.GONE);
            }
            holder.titleLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Whether the service is already running decides below between starting it and
                    // signalling the running player.
                    final boolean isServiceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), context);
                    // The old current path is read before the queue is cleared, because clearing
                    // would lose it; it stays empty when currentIndex is beyond the queue.
                    String currentSongPath = "";
                    if (MusicService.playlist.size() > MusicService.currentIndex) {
                        currentSongPath = ((Song) MusicService.playlist.get(MusicService.currentIndex)).getFilePath();
                    }
                    // The queue is rebuilt from the rows now on screen, which may be a filtered
                    // subset, and ad rows are skipped.
                    MusicService.playlist.clear();
                    for (int i = 0; i < songs.size(); i++) {
                        if (songs.get(i) instanceof Song) {
                            MusicService.playlist.add(songs.get(i));
                        }
                    }

                    // With no service running, the index is set before the service is started, and
                    // playback is marked unpaused.
                    if (isServiceRunning == false) {
                        PlayerState.paused = false;
                        // getPosition turns the adapter position into a queue index; for rows
                        // [Song A, ad, Song B], tapping position 2 gives index 1.
                        MusicService.currentIndex = getPosition(position);
                        MusicUtils.startMusicService(context);
                    } else {
                        // Compares the file path of the previously current entry with that of the
                        // tapped row. When they match and playback is not paused, nothing is sent
                        // to the player and only the now-playing screen opens.
                        boolean sameSong = currentSongPath.equals(((Song) MusicService.playlist.get(getPosition(position))).getFilePath());

                        // A different song: the new index is stored and an empty message is posted
                        // to the main handler, and any failure is shown in a toast.
                        if (sameSong == false) {
                            PlayerState.paused = false;
                            MusicService.currentIndex = getPosition(position);
                            try {
                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (PlayerState.paused) {
                            PlayerState.paused = false;
                            MusicService.currentIndex = getPosition(position);
                            MediaControls.play();
                        } else {
                            // Still playing: the index follows the song into the rebuilt queue.
                            MusicService.currentIndex = getPosition(position);
                        }
                    }
                    // The now-playing screen opens in every case, then other screens are refreshed
                    // and this row is marked as playing.
                    ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                    MainScreen.refreshAll();
                    markPlaying(position);
                    notifyDataSetChanged();
                }
            });
            // The options button opens a popup built from the shared song menu, with items that do
            // not apply to this list taken out.
            holder.optionsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu menu = new PopupMenu(context, v);
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.song_popup, menu.getMenu());

                    // Items are removed from the inflated menu, not hidden, so they never appear
                    // in this popup.
                    menu.getMenu().removeItem(R.id.dj_shuffle);
                    menu.getMenu().removeItem(R.id.rename);
                    menu.getMenu().removeItem(R.id.share_playlist);
                    menu.getMenu().removeItem(R.id.add_to_favorites);
                    menu.getMenu().removeItem(R.id.remove_from_playlist);
                    menu.getMenu().removeItem(R.id.shuffle);
                    // Delete stays in the menu but is hidden, so the delete case below has a
                    // handler even though the item is not shown.
                    menu.getMenu().findItem(R.id.delete).setVisible(false);

                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The row's song is recorded once for all actions; position is the
                            // bound adapter position, so it refers to the current songs list.
                            currentSong = (Song) songs.get(position);
                            boolean isServiceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), context);
                            switch (item.getItemId()) {
                                case R.id.play:
                                    // Play replaces the whole queue with this one song at index 0.
                                    MusicService.playlist.clear();
                                    MusicService.playlist.add(songs.get(position));
                                    PlayerState.paused = false;
                                    markPlaying(position);
                                    MusicService.currentIndex = 0;
                                    // A stopped service is started and the now-playing screen
                                    // opened; a running one is signalled through the main handler.
                                    if (!isServiceRunning) {
                                        MusicUtils.startMusicService(context);
                                        ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                    } else {
                                        PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());

                                    }
                                    MainScreen.refreshAll();
                                    break;
                                // Play next puts the song straight after the current one; with
                                // currentIndex 2 it is inserted at index 3.
                                case R.id.play_next:
                                    if (MusicService.playlist.size() > 0) {
                                        MusicService.playlist.add((MusicService.currentIndex + 1), songs.get(position));
                                    } else {
                                        // An empty queue has no current song, so this song becomes
                                        // the only entry and starts playing as with Play.
                                        MusicService.playlist.add(songs.get(position));
                                        MusicService.currentIndex = 0;
                                        PlayerState.paused = false;
                                        if (!isServiceRunning) {
                                            MusicUtils.startMusicService(context);
                                            ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
                                        } else {
                                            PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                                        }
                                        MainScreen.refreshAll();
                                    }
                                    // The toast text starts with "1 " because a single song was
                                    // queued.
                                    Toast.makeText(context, "1 " + context.getString(R.string.songs_play_next), Toast.LENGTH_SHORT).show();
                                    break;
                                // Enqueue appends to the end of the queue without changing the
                                // current index or playback.
                                case R.id.enqueue:
                                    MusicService.playlist.add(songs.get(position));
                                    Toast.makeText(context, "1 " + context.getString(R.string.songs_play_next), Toast.LENGTH_SHORT).show();
                                    break;
                                // Adding to a saved playlist is left to MusicUtils.
                                case R.id.add_to_playlist:
                                    Song song = (Song) songs.get(position);
                                    MusicUtils.addToPlaylist(context, song);
                                    break;
                                case R.id.use_as_ringtone:
                                    // getId is passed as the MediaStore row id for the
                                    // ringtone.
                                    setAsRingtone(context, currentSong.getId(), currentSong.getTitle());
                                    break;
                                // After an edit the list is redrawn so changed tags show up.
                                case R.id.edit:
                                    MusicUtils.editSong(context, currentSong);
                                    notifyDataSetChanged();
                                    break;
                                case R.id.delete:
                                    showDeleteConfirmation(context, currentSong, songs, position);
                                    break;
                                case R.id.view_details:
                                    MusicUtils.showSongDetails(context, currentSong);
                                    break;
                                case R.id.share:
                                    shareSong(context, currentSong.getFilePath(), currentSong.getTitle());
                                    break;
                                case R.id.search:
                                    openWebSearch(context, currentSong.getTitle());
                                    break;
                                default:
                                    break;
                            }
                            // The list is redrawn after every action, including unknown items that
                            // do nothing.
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                    menu.show();
                }
            });
        } else {
            final NativeAdViewHolder holder = (NativeAdViewHolder) viewHolder;
        }

    }


    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Any element that is not a Song counts as an ad row, type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (songs.get(position) instanceof Song) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Filter getFilter() {
        // One filter object is reused across calls, so all filtering runs through the same
        // SongFilter.
        if (filter == null) {
            filter = new SongFilter();
        }
        return filter;
    }

    /**
     * Starts a web search with the song title as the query text.
     */
    public static void openWebSearch(Context context, String title) {
        Intent intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
        intent.putExtra(SearchManager.QUERY, title);
        context.startActivity(intent);
    }

    /**
     * Shares one file as an audio stream through a file Uri and lets the user pick the target app;
     * the chooser title is the share label followed by the song title.
     */
    public static void shareSong(Context context, String path, String title) {
        File file = new File(path);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("audio/*");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(i, context.getString(R.string.share) + " " + title));
    }

    /**
     * Every element is cast to Song, so the list must hold no ad rows.
     */
    public static void shareSongs(Context context, ArrayList<Object> songs) {
        // One file Uri is built per song, in list order, and all are sent in a single
        // send-multiple intent.
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (int i = 0; i < songs.size(); i++) {
            uris.add(Uri.fromFile(new File(((Song) songs.get(i)).getFilePath())));
        }

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
    }

    /**
     * The ringtone Uri is the external audio content Uri with the id appended, for example id 42
     * gives that Uri with "/42" added.
     */
    public static void setAsRingtone(Context context, final long id, String title) {
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        Toast.makeText(context, title + " " + context.getString(R.string.set_as_ringtone), Toast.LENGTH_SHORT).show();
    }

    /**
     * Exactly one Song row keeps the playing flag; ad rows are skipped by the type check, and the
     * whole list is redrawn at the end.
     */
    public void markPlaying(int position) {
        ((Song) songs.get(position)).setPlaying(true);
        // The loop skips the chosen position, so the flag set just before stays true.
        for (int i = 0; i < songs.size(); i++) {
            if (position != i && songs.get(i) instanceof Song) {
                ((Song) songs.get(i)).setPlaying(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Asks for confirmation first; only the positive button starts the background delete.
     */
    public void showDeleteConfirmation(final Context context, final Song song,
                                       final ArrayList<Object> songList, final int position) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(R.string.song_delete);
        ad.setMessage(context.getString(R.string.delete_part1) + " " + song.getTitle()
                + " " + context.getString(R.string.delete_part2));
        // Tapping outside the dialog or pressing back cancels it like the negative button.
        ad.setCancelable(true);
        ad.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int i) {
                new DeleteSongTask(context, song, songList, position).execute();
            }

        });
        // The negative button has an empty handler; the dialog closes and nothing is deleted.
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int i) {
            }

        });
        AlertDialog alert = ad.create();
        alert.show();
    }

    /**
     * Returns only whether the file was removed; the media scan is started in either case so the
     * media store catches up with the file system.
     */
    public static boolean deleteFile(Context context, File file) {
        boolean deleted = file.delete();
        // The scan result is not used; the listener is empty.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
            }
        });
        return deleted;
    }

    /**
     * The queue holds the songs only, so a row's queue index is the number of Song rows above it.
     */
    private int getPosition(int pos) {
        // Counts the Song rows before pos; ad rows add nothing, so the result is the queue index
        // for the row.
        int index = 0;
        for (int i = 0; i < pos; i++) {
            if (songs.get(i) instanceof Song) {
                index++;
            }
        }
        return index;
    }

    /**
     * Holds and initializes view items.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout mainLayout;
        RelativeLayout titleLayout;
        TextView titleText;
        TextView artistText;
        TextView durationText;
        ImageView playingIcon;
        RelativeLayout optionsLayout;
        EqualizerView equalizerView;

        /**
         * Looks up every child view by id once; a layout lacking one of these ids leaves that
         * field null.
         */
        public SongViewHolder(View v) {
            super(v);
            mainLayout = (RelativeLayout) v.findViewById(R.id.main_lay);
            equalizerView = (EqualizerView) v.findViewById(R.id.equalizer_view);
            titleLayout = (RelativeLayout) v.findViewById(R.id.ttl_lay);
            titleText = (TextView) v.findViewById(R.id.text);
            artistText = (TextView) v.findViewById(R.id.song_artist);
            durationText = (TextView) v.findViewById(R.id.song_duration);
            playingIcon = (ImageView) v.findViewById(R.id.current_playing);
            optionsLayout = (RelativeLayout) v.findViewById(R.id.optionlay);
        }

    }

    /**
     * Deletes a song file off the UI thread, then on the UI thread removes the song from the
     * database, the given list, PlayerState.items and the playback queue.
     */
    public class DeleteSongTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private Song song;
        private ArrayList<Object> songList;
        int position;
        private ProgressDialog progressDialog;
        private boolean deleted = false;

        public DeleteSongTask(Context context, Song song,
                              ArrayList<Object> songList, int position) {
            this.context = context;
            this.song = song;
            this.songList = songList;
            this.position = position;
        }

        /**
         * Runs on the UI thread before the background step, so the progress dialog is visible
         * during the delete.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(context);
            progressDialog.setMessage("Deleting..");
            progressDialog.show();
        }

        /**
         * Only the file delete and the media scan request run in the background; all list and UI
         * changes wait for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... params) {
            deleted = deleteFile(context, new File(song.getFilePath()));
            return null;
        }

        /**
         * Runs on the UI thread; the outcome of the background step is passed through the deleted
         * field, not the return value.
         */
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            // Nothing is removed from any list unless the file itself was deleted; otherwise a
            // failure toast is shown.
            if (deleted) {
                MusicDatabase.getInstance(context)
                        .removeSongByPath(song.getFilePath());
                Toast.makeText(
                                context,
                                context.getString(R.string.delete_part1)
                                        + song.getTitle()
                                        + " "
                                        + context
                                        .getString(R.string.delete_part2),
                                Toast.LENGTH_SHORT).show();
                // The row is removed by the position captured when the menu was opened.
                songList.remove(position);
                // PlayerState.items is searched by file path and only the first match is removed;
                // ad entries are skipped.
                for (int j = 0; j < PlayerState.items.size(); j++) {
                    if (PlayerState.items.get(j) instanceof Song) {
                        if (((Song) PlayerState.items.get(j)).getFilePath().equals(
                                song.getFilePath())) {
                            PlayerState.items.remove(j);
                            break;
                        }
                    }
                }
                // In the queue only the first entry with the same path is removed.
                for (int j = 0; j < MusicService.playlist.size(); j++) {
                    if (((Song) MusicService.playlist.get(j)).getFilePath()
                            .equals(song.getFilePath())) {
                        MusicService.playlist.remove(j);
                        // A song removed before the current one moves it up by one.
                        if (j < MusicService.currentIndex) {
                            MusicService.currentIndex--;
                        }
                        break;
                    }
                }
                // After the lists are pruned, the adapter redraws, the shared playlists and songs
                // reload, and the now-playing screen refreshes if one exists.
                notifyDataSetChanged();
                MusicUtils.reloadPlaylists();
                MusicUtils.reloadSongs();
                if (NowPlaying.instance != null) {
                    NowPlaying.reloadSongDisplay();
                }
            } else {
                Toast.makeText(context, context.getString(R.string.not_deleted),
                        Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is closed whether or not the delete succeeded.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

    /**
     * Filters by title; Filter runs performFiltering on a worker thread and publishResults on the
     * UI thread.
     */
    private class SongFilter extends Filter {

        /**
         * Filtering always reads allSongs, so each new query starts again from the full list, not
         * from the last result.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A non-empty query keeps only Song rows whose title contains it, ignoring case; for
            // example "love" matches "Lovely Day". Ad rows are dropped.
            if (constraint != null && constraint.length() != 0) {
                ArrayList<Object> songs2 = new ArrayList<Object>();
                for (Object o : allSongs) {
                    if (o instanceof Song) {
                        if (((Song) o).getTitle()
                                .toUpperCase()
                                .contains(constraint.toString().toUpperCase())) {
                            songs2.add(o);
                        }
                    }

                }
                result.values = songs2;
                result.count = songs2.size();
            } else {
                // A null or empty query gives back the full list, ad rows included.
                result.values = allSongs;
                result.count = allSongs.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // The shared songs list is replaced by the result, so every later position lookup and
            // queue rebuild uses the filtered rows.
            songs = (ArrayList<Object>) results.values;
            notifyDataSetChanged();
        }
    }

}
