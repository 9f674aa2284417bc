/*
 * Backs a checklist of songs for adding to a playlist, with one row per Song that shows its title,
 * artist and duration, a checkbox and a playing marker. getView recycles rows through
 * SongViewHolder and binds every visible value from the Song model, and tapping a row flips the
 * Song's checked flag and rebinds. The song list is held in the static songs field, and the
 * constructor replaces it on each new adapter. Binding row 0 also schedules a one-time hint that
 * points at its checkbox.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.AddSongsToPlaylistScreen;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.util.ArrayList;

public class AddSongsAdapter extends ArrayAdapter<Object> implements Filterable{

	private Context context;
	/**
	 * Overwritten on every getView, so it always holds the views of the row bound most recently;
	 * showShowcase relies on this to target row 0's checkbox.
	 */
	public SongViewHolder holder = null;
	/**
	 * Set to whichever adapter bound a row last, giving other code a handle to the live instance.
	 */
	public static AddSongsAdapter current;
	/**
	 * Static list that the constructor points at the same list passed to ArrayAdapter; getCount
	 * and getView read this field rather than the instance's items.
	 */
	public static ArrayList<Object> songs;
	ArrayList<Object> items;

	public class SongViewHolder {
		TextView title;
		TextView artist;
		TextView duration;
		RelativeLayout row;
		ImageView playingIcon;
		public CheckBox checkBox;
	}

	public AddSongsAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
		super(context, textViewResourceId, items);
		AddSongsAdapter.songs = items;
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Row count comes from the static list, so it follows the adapter constructed last.
		return songs.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup       parent) {
		current = this;
		// Inflates and looks up the child views only for a new row; a recycled row gets its cached
		// holder back from the view tag.
		if(convertView == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.addsongsplaylistadapter, null);
			holder = new SongViewHolder();
			holder.row = (RelativeLayout) convertView.findViewById(R.id.row);
			holder.title = (TextView) convertView.findViewById(R.id.text);
			holder.artist = (TextView) convertView.findViewById(R.id.song_artist);
			holder.duration = (TextView) convertView.findViewById(R.id.song_duration);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.playingIcon = (ImageView) convertView.findViewById(R.id.current_playing);
			convertView.setTag(holder);
		}
		else {
			holder = (SongViewHolder) convertView.getTag();
		}
		// The checkbox is tagged with the position it currently shows, because recycled rows move
		// between positions.
		holder.checkBox.setTag(position);
		holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the model first and then the checkbox; notifyDataSetChanged then
				// rebinds, and the setChecked call further down restores each checkbox from its
				// Song.
				if(((Song)songs.get(position)).isChecked()) {
					((Song)songs.get(position)).setChecked(false);
					holder.checkBox.setChecked(false);
				}
				else {
					((Song)songs.get(position)).setChecked(true);
					holder.checkBox.setChecked(true);
				}
				notifyDataSetChanged();
			}
		});

		holder.title.setText(((Song)songs.get(position)).getTitle());
		holder.artist.setText(((Song)songs.get(position)).getArtist());
		holder.duration.setText(((Song)songs.get(position)).getDuration());

		// Reset on every bind so a recycled row does not keep the checked state of the song it
		// showed before.
		holder.checkBox.setChecked(((Song)songs.get(position)).isChecked());

		// Row 0 starts the hint after a 200 ms delay; because of the singleUse id, the library
		// shows it once and then never again.
		if(position==0){
			showShowcase(200);
		}

		// The playing row shows the icon at 18 by 18 pixels with a green title. Other rows collapse
		// the icon to zero. Both branches set both values because rows are reused.
		if(((Song)songs.get(position)).isPlaying()){
			ViewGroup.LayoutParams params=holder.playingIcon.getLayoutParams();
			params.width=18;
			params.height=18;
			holder.playingIcon.setLayoutParams(params);
			
			holder.title.setTextColor(context.getResources().getColor(R.color.green_color));
		}
		else{
			ViewGroup.LayoutParams params=holder.playingIcon.getLayoutParams();
			params.width=0;
			params.height=0;
			holder.playingIcon.setLayoutParams(params);
			
			holder.title.setTextColor(context.getResources().getColor(R.color.remainingbatterystatus));
		}
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		// Uses ArrayAdapter's default filter unchanged.
		return super.getFilter();
	}

	// shows the playlist hint on the checkbox of the current row
	private void showShowcase(int delay) {
		// Needs AddSongsToPlaylistScreen.instance to be set; dismissing the hint leaves that
		// screen open.
		new MaterialShowcaseView.Builder(AddSongsToPlaylistScreen.instance)
		.setTarget(holder.checkBox)
		.setTitleText(context.getString(R.string.playlist_showcase_title))
		.setDismissText(context.getString(R.string.got_it))
		.setDismissTextColor(context.getResources().getColor(R.color.green_color))
		.setContentText(context.getString(R.string.playlist_showcase_content_text))
		.setDelay(delay)
		.singleUse("simple example")
		.setListener(new IShowcaseListener() {
			
			// Both listener callbacks are empty, so showing or dismissing the hint triggers no
			// further action.
			@Override
			public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
			}
			
			@Override
			public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
			}
		})
		.show();
	}
}
