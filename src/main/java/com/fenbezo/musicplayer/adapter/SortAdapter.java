/*
 * Builds the rows of the sort-options dialog, each with a label and a radio button taken from a
 * ToggleItem. Tapping a row changes the selection in RightMenufragment.sortItems, saves the chosen
 * index under the preference key "sorting", and clears every other option. It then re-sorts
 * PlayerState.items with SongsFragment.songComparator, refreshes the songs adapter and dismisses
 * the dialog. The options list and sortItems are used by the same index, so they must line up.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.ToggleItem;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.RightMenufragment;
import com.fenbezo.musicplayer.musicplay.SongsFragment;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;
import java.util.Collections;

public class SortAdapter extends BaseAdapter {
	Context context;
	/**
	 * Shared across rows and replaced on every bind, so the click handler updates the radio of the
	 * row bound last.
	 */
	SortViewHolder holder;
	private LayoutInflater inflater;
	private ArrayList<ToggleItem> options;
	ToggleItem selected;

	public SortAdapter(Context c, ArrayList<ToggleItem> options) {
		this.options = options;
		inflater = LayoutInflater.from(c);
		context=c;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated and its views cached in the tag; a recycled row reuses the holder
		// it already has.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sortlist_row, null);
			
			holder=new SortViewHolder();
			holder.row=(RelativeLayout)convertView.findViewById(R.id.row);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.radio = (RadioButton)convertView.findViewById(R.id.rbtn);
			convertView.setTag(holder);
		}
		else{
			holder=(SortViewHolder)convertView.getTag();
		}
		
		holder.row.setTag(position);
		holder.radio.setTag(position);
		holder.row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The click changes sortItems, not options, by the same position.
				selected = RightMenufragment.sortItems.get(position);
				// Tapping the option that is already selected only clears it; nothing is saved,
				// but the list is still re-sorted and the dialog dismissed.
				if(selected.isSelected()){
					selected.setSelected(false);
					holder.radio.setChecked(false);
				}
				else{
					selected.setSelected(true);
					holder.radio.setChecked(true);
					// The choice is saved only when MainScreen has already created the preferences
					// editor.
					if(MainScreen.prefsEditor!=null){
						//save the sort options preferences
						MainScreen.prefsEditor.putInt("sorting", position);
						MainScreen.prefsEditor.commit();
					}
					
					//deselect all other sort options
					for(int i=0;i<RightMenufragment.sortItems.size();i++){
						if(i!=position){
							selected = RightMenufragment.sortItems.get(i);
							selected.setSelected(false);
						}
					}
				}
				notifyDataSetChanged();
				
				//sort the songs list after choosing the sort option
				Collections.sort(PlayerState.items, SongsFragment.songComparator);
				if(SongsFragment.adapter!=null){
					SongsFragment.adapter.notifyDataSetChanged();
				}
				
				//dismiss the dialog
				RightMenufragment.sortDialog.dismiss();
			}
		});
		
		// Every bind marks the stored index as selected again, with 5 as the default when none is
		// saved. When no preference exists, sortItems must therefore have at least six entries.
		if(MainScreen.prefs!=null){
			selected = RightMenufragment.sortItems.get(MainScreen.prefs.getInt("sorting", 5));
			selected.setSelected(true);
		}
		holder.name.setText(options.get(position).getLabel().toString());
		// The radio state is taken from the model on each bind, so recycled rows match their
		// option.
		holder.radio.setChecked(options.get(position).isSelected());
		return convertView;
	}

	/**
	 * Caches the three child views of a sort row in the row's tag.
	 */
	static class SortViewHolder {
		RadioButton radio;
		TextView name;
		RelativeLayout row;
	}
}
