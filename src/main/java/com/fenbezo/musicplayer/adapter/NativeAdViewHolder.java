/*
 * Holds the container view of a native ad row so an adapter can place ad content inside it.
 */
package com.fenbezo.musicplayer.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.View;

import com.fenbezo.musicplayer.R;

public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    /**
     * Found in the fb_native_ad_container layout when the holder is created.
     */
    public LinearLayoutCompat nativeAdContainer;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        nativeAdContainer = (LinearLayoutCompat) itemView.findViewById(R.id.native_ad_container);
    }
}
