/*
 * Shows the songs of a playlist, one row per Song with title, artist, duration and a playing
 * marker, plus an options button. The options button opens a popup menu whose actions are passed
 * to MusicUtils and SongListAdapter for the Song at the tapped row. setPlaying keeps at most one
 * Song flagged as playing, and highlightCurrentSong uses it to mark the track that MusicService is
 * currently playing. The static fields current and selectedSong expose the live adapter and the
 * last acted-on song.
 */
package com.fenbezo.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<Object>{

	private ArrayList<Object> songs;
	private Context context;
	RelativeLayout optionsButton;
	/**
	 * Set right before a menu action runs, so it refers to the song of the last menu choice.
	 */
	public static Song selectedSong;
	/**
	 * Taken from the tag of the options button when it is tapped, and read later by the menu
	 * callback.
	 */
	int selectedPosition;
	public static PlaylistAdapter current;

	public PlaylistAdapter(Context context, int textViewResourceId,
			ArrayList<Object> items) {
		super(context, textViewResourceId, items);
		this.songs = items;
		this.context = context;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		current=this;
		View view = convertView;
		// Only new rows are inflated, and child views are looked up again on every bind.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.playlistadapter, null);
		}
		final Song o = (Song) songs.get(position);
		// If the entry is null, the row is returned without being bound.
		if (o != null) {

			TextView title = (TextView) view.findViewById(R.id.text);
			TextView artist = (TextView) view.findViewById(R.id.song_artist);
			TextView duration = (TextView) view.findViewById(R.id.song_duration);
			ImageView currentplayingIcon=(ImageView)view.findViewById(R.id.current_playing);
			optionsButton = (RelativeLayout) view.findViewById(R.id.selected_song_option);
			// Tagging the button with its position lets the click handler read the row the button
			// currently shows.
			optionsButton.setTag(position);
			optionsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					selectedPosition = (Integer) v.getTag();

					final PopupMenu popup = new PopupMenu(getContext(), v);

					MenuInflater inflater = popup.getMenuInflater();

					inflater.inflate(R.menu.song_popup, popup.getMenu());
					
					//these items are unavailable for playlist songs
					popup.getMenu().removeItem(R.id.add_to_favorites);
					popup.getMenu().removeItem(R.id.dj_shuffle);
					popup.getMenu().removeItem(R.id.share_playlist);
					popup.getMenu().removeItem(R.id.remove_from_playlist);
					popup.getMenu().removeItem(R.id.add_to_favorites);
					popup.getMenu().removeItem(R.id.rename);
					
					// The playback actions are removed as well, so the switch below handles only
					// the remaining song actions.
					popup.getMenu().removeItem(R.id.play);
					popup.getMenu().removeItem(R.id.enqueue);
					popup.getMenu().removeItem(R.id.play_next);
					popup.getMenu().removeItem(R.id.shuffle);


					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The song is resolved when a menu item is picked, from the position
							// stored when the menu was opened.
							selectedSong = (Song) songs.get(selectedPosition);
							switch (item.getItemId()) {
							case R.id.add_to_playlist:
								MusicUtils.addToPlaylist(context, selectedSong);
								break;
							case R.id.use_as_ringtone:
								SongListAdapter.setAsRingtone(context, selectedSong.getId(), selectedSong.getTitle());
								break;
							case R.id.edit:
								MusicUtils.editSong(context, selectedSong);
								// The row is rebound after an edit so that changed fields appear.
								notifyDataSetChanged();
								break;
							case R.id.share:
								SongListAdapter.shareSong(context, selectedSong.getFilePath(),selectedSong.getTitle());
								break;
							case R.id.delete:
								// The backing list, index and adapter are passed in so the
								// deletion can be applied to this list.
								MusicUtils.deleteSong(context, selectedSong,songs,selectedPosition,current);
								break;
							case R.id.view_details:
								MusicUtils.showSongDetails((Activity)context, selectedSong);
								break;
							case R.id.search:
								SongListAdapter.openWebSearch(context,selectedSong.getTitle());
								break;
							}
							// Every item is reported as handled, including any id without a case.
							return true;
						}
					});
					popup.show();
				}
			});
			if (title != null) {
				title.setText(o.getTitle());
			}
			if (artist != null) {
				artist.setText(o.getArtist());
			}
			if (duration != null) {
				duration.setText(o.getDuration());
			}
			// setPlaying leaves at most one playing row, so only that row gets the 18 by 18 pixel
			// icon and green title. Others collapse the icon to zero; both branches set size
			// because views are reused.
			if(o.isPlaying()){
				android.view.ViewGroup.LayoutParams params=currentplayingIcon.getLayoutParams();
				params.width=18;
				params.height=18;
				currentplayingIcon.setLayoutParams(params);
				
				title.setTextColor(context.getResources().getColor(R.color.green_color));
			}
			else{
				android.view.ViewGroup.LayoutParams params=currentplayingIcon.getLayoutParams();
				params.width=0;
				params.height=0;
				currentplayingIcon.setLayoutParams(params);
				
				title.setTextColor(context.getResources().getColor(R.color.remainingbatterystatus));
			}
		}
		return view;
	}



	/**
	 * Marks position as the only playing row by setting it first, then clearing every other index.
	 * Position must be within songs.
	 */
	void setPlaying(int position){

		((Song)songs.get(position)).setPlaying(true);
		for(int i=0;i<songs.size();i++){
			if(position!=i){
				((Song)songs.get(i)).setPlaying(false);
			}
		}
		// Rebinding applies the new flags through the isPlaying branch in getView.
		notifyDataSetChanged();
	}
	/**
	 * Does nothing unless MusicService is running. It compares file paths with the service's
	 * current entry and stops at the first match; with no match, the flags stay as they are. For
	 * example, paths [A, B, C] with B playing call setPlaying(1), so B becomes true and A and C
	 * become false.
	 */
	public void highlightCurrentSong(Context context){
		if(MusicUtils.isServiceRunning(MusicService.class.getName(), context)) {
			for(int i=0;i<songs.size();i++){
				// The current song is read from MusicService.playlist at currentIndex on each pass
				// of the loop.
				if(((Song)songs.get(i)).getFilePath().equals(((Song)MusicService.playlist.get(MusicService.currentIndex)).getFilePath())){
					setPlaying(i);
					break;
				}
			}
		}
	}
}
