/*
 * Lists Attribute choices as rows with radio buttons. One choice at a time is enabled, and its
 * index is saved as a string under "searchby" in the default SharedPreferences. A tap toggles a
 * row and, when turning it on, saves it and disables every other one. A long press offers to
 * delete the row from the database and from LeftMenufragment.searchSites, then moves the saved
 * index so it still points at the same choice. Rows are drawn from options but changed through
 * LeftMenufragment.searchSites by the same position, so both lists are used as if they had the
 * same order.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.model.Attribute;
import com.fenbezo.musicplayer.musicplay.LeftMenufragment;

import java.util.ArrayList;

public class SortOptionAdapter extends BaseAdapter {

    private ArrayList<Attribute> options;
    private LayoutInflater inflater;
    /**
     * The holder is reassigned on every getView call and shared with the click listeners, which
     * read it when a tap happens.
     */
    private SortOptionViewHolder holder;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    Context context;
    /**
     * Holds the index of the chosen row, set by taps and recalculated after deletes.
     */
    private int selectedIndex;
    Attribute selected;

    public SortOptionAdapter(Context context, ArrayList<Attribute> options) {
        this.options = options;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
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
    public View getView(final int position, View rowView, ViewGroup parent) {

        if (rowView == null) {
            // The preferences and editor are fetched only while inflating a new row. Until then,
            // the saved choice is not restored further down.
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            preferencesEditor = preferences.edit();
            rowView = inflater.inflate(R.layout.sortlist_row, null);
            holder = new SortOptionViewHolder();
            holder.row = (RelativeLayout) rowView.findViewById(R.id.row);
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.radioButton = (RadioButton) rowView.findViewById(R.id.rbtn);
            rowView.setTag(holder);

        } else {
            holder = (SortOptionViewHolder) rowView.getTag();
        }

        // The row and its radio button carry their position as a tag, which the tap handler reads
        // back.
        holder.row.setTag(position);
        holder.radioButton.setTag(position);
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.getMenu().add(1,R.id.delete,1,"Delete");
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){

                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        if(R.id.delete==menuItem.getItemId()){
                            // The first two rows cannot be deleted and show a toast instead.
                            if(position==0||position==1){
                                Toast.makeText(context,"Can not delete",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                MusicDatabase musicDatabase = MusicDatabase.getInstance(context);
                                musicDatabase.removeSearchBy(LeftMenufragment.searchSites.get(position).getName());
                                LeftMenufragment.searchSites.remove(position);
                                notifyDataSetChanged();
                                // The index saved here is the saved choice, moved up with the rows
                                // below the deleted one; a deleted choice falls back to the first.
                                selectedIndex = Integer.parseInt(preferences.getString("searchby", "0"));
                                // For example: with a saved index of 4, deleting row 2 gives 3;
                                // with a saved index of 2, deleting row 2 gives 0; with a saved
                                // index of 1, deleting row 3 leaves 1.
                                if (selectedIndex >= position)
                                    selectedIndex = selectedIndex == position ? 0 : selectedIndex - 1;
                                // The index is written as a string because the load path reads it
                                // back with getString and parses it.
                                preferencesEditor.putString("searchby", "" + selectedIndex);
                                preferencesEditor.commit();
                            }
                        }
                        return false;
                    }
                });
                return false;
            }
        });
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an enabled row only disables it and leaves the saved index alone.
                // Tapping a disabled row enables it, saves its index and disables the rest.
                selectedIndex = (int) v.getTag();
                selected= LeftMenufragment.searchSites.get(selectedIndex);
                if(selected.isEnabled()){
                    selected.setEnabled(false);
                    holder.radioButton.setChecked(false);
                }
                else{
                    selected.setEnabled(true);
                    holder.radioButton.setChecked(true);
                    preferencesEditor.putString("searchby", "" + selectedIndex);
                    preferencesEditor.commit();

                    for(int i=0;i<LeftMenufragment.searchSites.size();i++){

                        if(i!=selectedIndex) {
                            selected = LeftMenufragment.searchSites.get(i);
                            selected.setEnabled(false);
                        }
                    }
                }
                notifyDataSetChanged();
            }
        });
        if(preferences!=null) {
            // Each bind re-enables the saved choice, so after a redraw that choice is enabled
            // again even if a tap had just disabled it.
            selected = LeftMenufragment.searchSites.get(Integer.parseInt(preferences.getString("searchby", "0")));
            selected.setEnabled(true);
        }
        holder.name.setText(options.get(position).getName().toString());
        // The radio button follows the option's enabled flag on every bind, which also clears
        // stale checks on reused rows.
        holder.radioButton.setChecked(options.get(position).isEnabled());

        return rowView;
    }

    static class SortOptionViewHolder {
        TextView name;
        RadioButton radioButton;
        RelativeLayout row;
    }

}
