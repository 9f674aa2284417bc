/*
 * Turns each Snapshot into a side-menu row showing a label, a detail text and a drawable looked up
 * by the Snapshot's source name, plus eye and selector states taken from its flags. getView reuses
 * convertView when one is given, looks up the child views on every call, and switches the row
 * between its count area and its eye area by reading the static PlayerState.menuEditMode, so the
 * same list redraws differently once that mode changes.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;

/**
 * Rows of the side menu. Each row shows either a count or eye toggles, depending on
 * PlayerState.menuEditMode.
 */
public class SliderListAdapter extends ArrayAdapter<Snapshot> {

    /**
     * Holds the same list that is passed to the ArrayAdapter superclass, so getView reads the
     * adapter's own data.
     */
    private ArrayList<Snapshot> items;
    private Context context;
    /**
     * These view fields are overwritten on every getView call, so they point at whichever row was
     * bound last.
     */
    RelativeLayout sizeValue,eyeSelectOption;
    TextView optionSize;
    ImageView icon;
    public SliderListAdapter(Context context, int textViewResourceId, ArrayList<Snapshot> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.context = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row is inflated only when no view is available to reuse.
            v = vi.inflate(R.layout.sliderlistadapter, null);
        }
        Snapshot slidercontent = items.get(position);
        // A null entry returns the view unchanged, so a reused row keeps its old content.
        if (slidercontent != null) {
                 sizeValue= (RelativeLayout) v.findViewById(R.id.sliderOptionSize_value);
            eyeSelectOption=(RelativeLayout) v.findViewById(R.id.eyeselect_Option);
            TextView iconName = (TextView) v.findViewById(R.id.sliderIconName);
            optionSize = (TextView) v.findViewById(R.id.sliderOptionSize);
            icon=(ImageView) v.findViewById(R.id.sliderIcon);
            ImageView eyeSelect = (ImageView) v.findViewById(R.id.eyeselect);
            ImageView eyeUnSelect = (ImageView) v.findViewById(R.id.eyeunselect);
            ImageView listSelect = (ImageView) v.findViewById(R.id.list_selecter);
            // The default shows the count and hides the eye. The menuEditMode check below decides
            // the final state.
            eyeSelectOption.setVisibility(View.GONE);
            sizeValue.setVisibility(View.VISIBLE);


            if (iconName != null) {
                iconName.setText(slidercontent.getLabel());
            }
            if (optionSize != null) {
                optionSize.setText(slidercontent.getDetail());
            }
            if (icon != null) {
                // getIdentifier returns 0 when no drawable matches the source name, and the icon
                // is then set to resource 0.
                int drawable = context.getResources().getIdentifier(slidercontent.getSource(), "drawable", context.getPackageName());
                icon.setImageResource(drawable);
            }
            // Mode 0 shows the count; any other value shows the eye toggles instead.
            if (PlayerState.menuEditMode == 0) {
                eyeSelectOption.setVisibility(View.GONE);
                sizeValue.setVisibility(View.VISIBLE);
            }
            else{
                eyeSelectOption.setVisibility(View.VISIBLE);
                sizeValue.setVisibility(View.GONE);
            }
            // A dirty entry shows the unselected eye; a clean one shows the selected eye.
            if(slidercontent.isDirty()){
                eyeUnSelect.setVisibility(View.VISIBLE);
                eyeSelect.setVisibility(View.GONE);
            }
            else{
                eyeUnSelect.setVisibility(View.GONE);
                eyeSelect.setVisibility(View.VISIBLE);
            }
            // A locked entry shows its selector in the pressed state.
            if(slidercontent.isLocked()){
            listSelect.setPressed(true);
            }
            else{
            listSelect.setPressed(false);
            }
        }
        return v;
    }

}
