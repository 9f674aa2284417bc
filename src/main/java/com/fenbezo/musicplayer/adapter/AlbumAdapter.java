/*
 * Shows albums, artists, genres or composers as a grid of cells in a RecyclerView and acts on the
 * tapped one. Tapping a cell opens ParticularAlbumScreen with the category and the item's key. The
 * cell's option menu loads that item's songs through MusicUtils.getSongs and writes them into the
 * static MusicService.playlist and PlayerState.queue, which the player reads. Filtering matches
 * titles by prefix against unfilteredAlbums and swaps the result into albums, which binding and
 * item count read.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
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
import com.fenbezo.musicplayer.model.TrackInfo;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.ParticularAlbumScreen;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;
import com.fenbezo.musicplayer.util.SquareRelativeLayout;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter implements Filterable
{
    /**
     * This adapter's own rows: the constructor sets them, and a published filter result replaces
     * them.
     */
    public ArrayList<TrackInfo> albums;
    /**
     * Used for Glide, intents, toasts and menus, and cast to AppCompatActivity for the transition,
     * so it must be an AppCompatActivity.
     */
    Context context;
    /**
     * Compared case-insensitively with "album", "artist", "genres" and "Composer" to choose the
     * cover and the item key; it is also passed on as the "name" extra and to getSongs.
     */
    String category;
    /**
     * A third of the screen height in portrait (width below height) and half of it otherwise:
     * 1080x1920 gives 640, 1920x1080 gives 540.
     */
    int columnCount;
    /**
     * Built on the first getFilter call and reused after that.
     */
    AlbumFilter filter;
    /**
     * The full list that every filter pass searches, so an empty query brings back all rows.
     */
    ArrayList<TrackInfo> unfilteredAlbums;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Uses one view type for every cell.
        return createAlbumViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because every holder comes from createAlbumViewHolder.
        bindAlbum((AlbumViewHolder) holder, position);
    }

    public AlbumAdapter(Context context, ArrayList<TrackInfo> albums, String category, int screenWidth, int screenHeight)
    {
        this.context = context;
        this.albums = albums;
        this.category = category;
        // Holds the same list reference as albums; filtering never changes it and only builds new
        // lists from it.
        unfilteredAlbums = albums;
        if (screenWidth < screenHeight) {
            columnCount = screenHeight / 3;
        } else {
            columnCount = screenHeight / 2;
        }
    }

    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        // attachToRoot is false because the RecyclerView adds the view itself.
        view=LayoutInflater.from(parent.getContext()).inflate(R.layout.gridscreenadapter, parent, false);
        return new AlbumViewHolder(view);
    }

    public void bindAlbum(final AlbumViewHolder holder, final int position)
    {
        TrackInfo songs = albums.get(position);

        holder.titleView.setText(songs.getTitle());

        if (category.equalsIgnoreCase("album"))
        {
            // Only albums load artwork, from the track's art URI, with the cd drawable shown until
            // it loads.
            Glide.with(context).load(songs.getArtUri()).placeholder(R.drawable.cd).into(holder.coverView);
        }
        else if (category.equalsIgnoreCase("artist"))
        {
            // No image is loaded for artists.
        }
        else if (category.equalsIgnoreCase("genres"))
        {
            holder.coverView.setImageResource(R.drawable.cd);
        }
        else if (category.equalsIgnoreCase("Composer"))
        {
            holder.coverView.setImageResource(R.drawable.composer);
        }
        holder.mainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Composer items are keyed by their title and every other category by its numeric
                // id as a string; the menu handler below uses the same rule.
                String id;
                if (category.equalsIgnoreCase("Composer"))
                    id=albums.get(position).getTitle();
                else
                    id=String.valueOf(albums.get(position).getId());
                Intent intent=new Intent(context, ParticularAlbumScreen.class);
                intent.putExtra("name",category);
                intent.putExtra("id", id);
                // Pairs the cell with the "albumArt" transition name so the cell can animate into
                // the next screen.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((android.support.v7.app.AppCompatActivity) context, holder.mainLayout, "albumArt");
                // The options bundle is passed only on API 16 and later; older devices start the
                // screen through ActivityTracker with no animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    context.startActivity(intent, options.toBundle());
                }
                else
                {
                    ActivityTracker.startActivityNewTask(context,intent);
                }
            }
        });

        holder.optionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                PopupMenu popupMenu = new PopupMenu(context, v);

                // Every item goes in group 1; onMenuItemClick tells them apart by id.
                popupMenu.getMenu().add(1, R.id.play, 1, R.string.play);
                popupMenu.getMenu().add(1, R.id.enqueue, 1, R.string.enqueue);
                popupMenu.getMenu().add(1, R.id.play_next, 1, R.string.play_next);
                popupMenu.getMenu().add(1, R.id.shuffle, 1, R.string.shuffle);
                popupMenu.getMenu().add(1, R.id.add_to_playlist, 1, R.string.add_to_playlist);
                popupMenu.getMenu().add(1, R.id.search, 1, R.string.search);

                popupMenu.setOnMenuItemClickListener(new MenuClickListener());
                popupMenu.show();

            }
            class MenuClickListener implements PopupMenu.OnMenuItemClickListener {

                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Checked before the playlist changes, so Play knows whether to signal the
                    // running service or to start it.
                    boolean serviceRunningAlready = MusicUtils.isServiceRunning(MusicService.class.getName(), context);
                    // Serves as the loop counter in Shuffle; Play Next passes its value, 0, as
                    // "cursor_position".
                    int i = 0;
                    String id;
                    if (category.equalsIgnoreCase("Composer"))
                        id=albums.get(position).getTitle();
                    else
                        id=String.valueOf(albums.get(position).getId());
                    switch (item.getItemId()) {
                        case R.id.play:
                        {
                            // Play replaces the whole playlist, starts it at index 0 and unpauses,
                            // then either sends an empty message to the service handler or starts
                            // the service and NowPlaying.
                            MusicService.playlist.clear();
                            MusicService.playlist = MusicUtils.getSongs(context, id,category);
                            PlayerState.paused = false;
                            MusicService.currentIndex = 0;
                            if (serviceRunningAlready)
                            {
                                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
                            }
                            else
                            {
                                MusicUtils.startMusicService(context);
                                ActivityTracker.startActivityNewTask(context,new Intent(context, NowPlaying.class));
                            }
                            MainScreen.refreshAll();
                            break;
                        }

                        // Enqueue adds the songs to the end of the current playlist without
                        // changing what is playing.
                        case R.id.enqueue:
                        {
                            PlayerState.queue.clear();
                            PlayerState.queue = MusicUtils.getSongs(context, id,category);
                            for(int i2=0;i2<PlayerState.queue.size();i2++)
                                MusicService.playlist.add(PlayerState.queue.get(i2));
                            Toast.makeText(context,PlayerState.queue.size()+" "+context.getString(R.string.songs_added_to_playlist),Toast.LENGTH_SHORT).show();
                            break;
                        }
                        case R.id.play_next:
                        {
                            PlayerState.queue.clear();
                            PlayerState.queue = MusicUtils.getSongs(context, id,category);
                            Toast.makeText(context,PlayerState.queue.size()+" "+context.getString(R.string.songs_play_next),Toast.LENGTH_SHORT).show();
                            // With an empty playlist the songs become the playlist and NowPlaying
                            // opens; otherwise they are inserted just after the current song.
                            if(MusicService.playlist.size() <=0)
                            {
                                for(int i2=0;i2<PlayerState.queue.size();i2++)
                                    MusicService.playlist.add(PlayerState.queue.get(i2));
                                Intent intent = new Intent(context, NowPlaying.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("cursor_position", i);
                                ActivityTracker.startActivityNewTask(context, intent);

                            }
                            else
                            {
                                // With currentIndex 2 and three new songs, they take indexes 3 to
                                // 5 and the songs that were at 3 and 4 move to 6 and 7.
                                MusicService.playlist.addAll(MusicService.currentIndex +1,PlayerState.queue);
                            }

                            break;
                        }

                        case R.id.search:
                        {

                            // Searches the web for the cell's title, not for its key.
                            SongListAdapter.openWebSearch(context, albums.get(position).getTitle());
                            break;
                        }
                        case R.id.shuffle:
                        {
                            PlayerState.queue.clear();
                            // Shuffle replaces the playlist with this item's songs, shuffles them
                            // through MusicUtils and refreshes the main screen; it does not start
                            // the service.
                            MusicService.playlist.clear();
                            PlayerState.queue = MusicUtils.getSongs(context, id,category);
                            for(i=0;i< PlayerState.queue.size();i++)
                                MusicService.playlist.add(PlayerState.queue.get(i));
                            MusicUtils.shufflePlaylist(context);
                            MainScreen.refreshAll();
                            break;
                        }
                        case R.id.add_to_playlist:
                        {
                            PlayerState.queue.clear();
                            PlayerState.queue = MusicUtils.getSongs(context, id,category);
                            // Hands the freshly loaded songs to MusicUtils to save into a
                            // playlist.
                            MusicUtils.addToPlaylist(context, PlayerState.queue);
                            break;
                        }

                    }
                    // Returning true reports the click as handled for every item id.
                    return true;
                }
            }
        });

    }

    @Override
    public int getItemCount()
    {
        // Counts the current list, so the grid shrinks to the filtered rows.
        return albums.size();
    }

    /**
     * Looks up the cell's views once per inflated view so binding can reuse them; mainLayout takes
     * taps and the transition, optionLayout opens the menu.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        ImageView coverView;
        RelativeLayout optionLayout;
        SquareRelativeLayout mainLayout;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            titleView=(TextView)itemView.findViewById(R.id.albumTitle);
            coverView=(ImageView)itemView.findViewById(R.id.albumImage);
            optionLayout=(RelativeLayout)itemView.findViewById(R.id.album_option);
            mainLayout = (SquareRelativeLayout)itemView.findViewById(R.id.main_lay);
        }
    }


    @Override
    public Filter getFilter()
    {
        if(filter==null)
        {
            filter = new AlbumFilter();
        }
        return filter;
    }

    private class AlbumFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty query returns the full list instead of matching every title.
            if((constraint != null)&&(constraint.length()!=0))
            {
                // Both sides are upper-cased, which makes the prefix test ignore case: the query
                // "ab" becomes "AB", so "Absolute" matches and "Fab" does not.
                constraint = constraint.toString().toUpperCase();

                ArrayList<TrackInfo> filteredAlbums = new ArrayList<TrackInfo>();
                for(int i=0;i<unfilteredAlbums.size();i++)
                {
                    if(unfilteredAlbums.get(i).getTitle().toUpperCase().startsWith(constraint.toString()))
                        filteredAlbums.add(unfilteredAlbums.get(i));
                }

                results.values = filteredAlbums;
                results.count = filteredAlbums.size();
            }
            else
            {
                // The unfiltered list goes back as is, so after publishing, albums and
                // unfilteredAlbums are again the same list.
                results.values = unfilteredAlbums;
                results.count = unfilteredAlbums.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs performFiltering on a worker thread and publishResults on the UI thread,
            // so albums is swapped and the grid is redrawn only on the UI thread.
            albums = (ArrayList<TrackInfo>)results.values;
            notifyDataSetChanged();
        }
    }
}
