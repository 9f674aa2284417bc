/*
 * Binds a mixed list of QueueEntry items and other objects to a RecyclerView, drawing each
 * QueueEntry as a text row and anything else with the native ad container layout. getItemViewType
 * picks type 0 or 1 from the item's class, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills only type-0 rows. Tapping a row swaps in a BucketSongsFragment built from
 * the entry's URL and name, so the context passed in must be an AppCompatActivity whose layout has
 * R.id.fragmentstack.
 */
package com.fenbezo.musicplayer.adapter;

import android.content.Context;
import android.os.Bundle;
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
import com.fenbezo.musicplayer.musicplay.BucketSongsFragment;

import java.util.ArrayList;

public class BucketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    /**
     * Held by reference, and every position in this class indexes straight into it, ads included.
     */
    private ArrayList<Object> items;

    /**
     * Looks up the row's views once per inflated layout so binding does no further view searches.
     */
    public class BucketViewHolder extends RecyclerView.ViewHolder {
        TextView artistText;
        ImageView handleView;
        RelativeLayout optionLayout;
        View rootView;
        TextView titleText;

        public BucketViewHolder(View view) {
            super(view);
            this.rootView = view;
            this.handleView = (ImageView) view.findViewById(R.id.drag_handle);
            this.titleText = (TextView) view.findViewById(R.id.text);
            this.artistText = (TextView) view.findViewById(R.id.song_artist);
            this.optionLayout = (RelativeLayout) view.findViewById(R.id.selected_song_option);
        }
    }

    public BucketAdapter(Context context, ArrayList<Object> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // i is the view type from getItemViewType, so 0 means a QueueEntry row and every other
        // type gets the ad container, inflated with the parent's context.
        if (i == 0) {
            return new BucketViewHolder(LayoutInflater.from(this.context).inflate(R.layout.search_album_artistadapter, viewGroup, false));
        }
        return new NativeAdViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fb_native_ad_container, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        int itemViewType = getItemViewType(i);
        if (itemViewType == 0) {
            BucketViewHolder bucketViewHolder = (BucketViewHolder) holder;
            QueueEntry videoBucket = (QueueEntry) this.items.get(i);
            bucketViewHolder.titleText.setText(videoBucket.getName());
            // The second line shows the entry's index value followed by the R.string.videos text,
            // so an index of 12 reads as 12 and then that label.
            bucketViewHolder.artistText.setText(String.valueOf(videoBucket.getIndex()) + " " + this.context.getString(R.string.videos));
            // Hidden on every bind, so this row type never shows the option area, even in a
            // recycled holder.
            bucketViewHolder.optionLayout.setVisibility(View.GONE);
            bucketViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The entry is read from the list again at click time, using the position
                    // captured when the row was bound.
                    String bucketId = String.valueOf(((QueueEntry) BucketAdapter.this.items.get(i)).getUrl());
                    String bucketName = String.valueOf(((QueueEntry) BucketAdapter.this.items.get(i)).getName());
                    // The fragment gets the URL as text under "id" and the name under
                    // "bucketname"; the transaction replaces R.id.fragmentstack and joins the back
                    // stack as "Videos", so Back returns to this list.
                    Bundle bundle = new Bundle();
                    bundle.putString("id", bucketId);
                    bundle.putString("bucketname", bucketName);
                    ((android.support.v7.app.AppCompatActivity) BucketAdapter.this.context).getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack("Videos").replace(R.id.fragmentstack, BucketSongsFragment.newInstance(bundle), "dialogAbout").commit();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    // 0 for a bucket row, 1 for any other item (native ad)
    @Override
    public int getItemViewType(int i) {
        if (this.items.get(i) instanceof QueueEntry) {
            return 0;
        }
        return 1;
    }
}
