/*
 * Feeds a RecyclerView with a mixed list in which QueueEntry objects become folder rows and every
 * other object becomes a native ad container. getItemViewType decides the kind (0 for QueueEntry,
 * 1 otherwise), onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only
 * folder rows. Tapping a folder row replaces the fragment stack container with that folder's song
 * list.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.QueueEntry;
import com.fenbezo.musicplayer.musicplay.FolderSongsFragment;

import java.util.ArrayList;

public class MixedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private ArrayList<Object> items;
	Context context;

	public MixedAdapter(Context context, ArrayList<Object> items) {
		this.items = items;
		this.context=context;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 0 is produced only for QueueEntry items, so this branch builds folder rows.
		if (viewType == 0) {
			return new ItemViewHolder(	LayoutInflater.from(context).inflate(R.layout.search_album_artistadapter, 
					parent, false));
		} else {
			return new NativeAdViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.fb_native_ad_container, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {



		if (getItemViewType(position) == 0) {
			ItemViewHolder itemHolder = (ItemViewHolder) holder;
			// A type-0 position always holds a QueueEntry, which makes this cast match.
			QueueEntry queueEntry = (QueueEntry) items.get(position);
			itemHolder.title.setText(queueEntry.getName());
			// The drag-handle image shows a folder icon here, and the artist line shows the
			// entry's index as text.
			itemHolder.dragHandle.setImageResource(R.drawable.folder_main);
			itemHolder.artist.setText(String.valueOf(queueEntry.getIndex()));
			// Folder rows hide the options button from the shared layout.
			itemHolder.optionsButton.setVisibility(View.GONE);

			itemHolder.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the folder name when the click happens, using the position captured at
					// bind time; context must be an AppCompatActivity for the cast on the next
					// line.
					String folderName=((QueueEntry)items.get(position)).getName();
					//open the folder's songs in the fragment stack
					((android.support.v7.app.AppCompatActivity)context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack("Folders")
							.replace(R.id.fragmentstack, FolderSongsFragment.newInstance(folderName),"dialogAbout").commit();
				}
			});
		} else {
			NativeAdViewHolder adHolder = (NativeAdViewHolder)holder;

		}

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// For example, a list of [QueueEntry, ad object, QueueEntry] gives the types 0, 1, 0.
		return items.get(position) instanceof QueueEntry ? 0 : 1;
	}

	/**
	 * Caches the child views of the shared search_album_artistadapter layout so binding skips
	 * repeated lookups.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder {

		TextView title;
		TextView artist;
		ImageView dragHandle;
		View rootView;
		RelativeLayout optionsButton;

		public ItemViewHolder(View itemView) {
			super(itemView);
			rootView = itemView;
			dragHandle = (ImageView)itemView.findViewById(R.id.drag_handle);
			title = (TextView)itemView.findViewById(R.id.text);
			artist=(TextView)itemView.findViewById(R.id.song_artist);
			optionsButton = (RelativeLayout) itemView.findViewById(R.id.selected_song_option);
		}
	}

}
