/*
 * Shows the device's artists as a two-column grid. onCreateView inflates the shared album layout,
 * sets up its banner and title, records the display size and starts ArtistLoadTask. The task shows
 * a progress dialog, fills the shared PlayerState.artistList on a worker thread, then builds the
 * adapter on the main thread and attaches it to the grid. The adapter exists only after that last
 * step, so filterArtists depends on the load having finished. The static instance field holds the
 * fragment whose view was created last.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

/**
 * Artist grid. The artist list is loaded off the main thread into PlayerState.artistList and shown
 * through AlbumAdapter in "artist" mode.
 */
public class ArtistsFragment extends Fragment {

    public static ArtistsFragment instance;
    RecyclerView recyclerView;
    com.fenbezo.musicplayer.adapter.AlbumAdapter adapter;
    int screenHeight;
    int screenWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.albumscreen, container, false);
        instance = this;
        BannerAds.showBanner((LinearLayout) v.findViewById(R.id.native_ad_container), (AdView) v.findViewById(R.id.adView));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Full display size in pixels. It is kept in fields so that onPostExecute, which runs
        // later, can hand the same values to AlbumAdapter.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        getActivity().setTitle(R.string.artists);
        recyclerView = (RecyclerView) v.findViewById(R.id.gridalbumview);
        // Two columns per row, so ten artists take five rows.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // A new task runs each time the view is created, so returning to this screen reloads the
        // artist list.
        ArtistLoadTask task = new ArtistLoadTask();
        task.execute();
        return v;
    }

    public void filterArtists(CharSequence constraint) {
        // Precondition: the load task has finished, because adapter stays unset until
        // onPostExecute; the matching itself is done by AlbumAdapter's own Filter.
        adapter.getFilter().filter(constraint);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity-level banner while this screen is resumed; this fragment's layout
        // carries its own banner, set up in onCreateView. The null check covers the case where no
        // MainScreen has set its static instance.
        if (MainScreen.instance != null) {
            MainScreen.instance.adView.setVisibility(View.GONE);
        }
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
     * worker, so the dialog and the views are touched only in those two outer methods.
     */
    class ArtistLoadTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(getActivity());
            // The dialog can't be dismissed by the user, so the screen stays blocked until
            // onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Detached before this runs (a rotation, the user leaving): nothing to load for.
            if (getActivity() == null) {
                return null;
            }
            PlayerState.artistList = MusicUtils.getArtists(getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (getActivity() == null) {
                // Detached while loading (a rotation, the user leaving): no screen to fill. A
                // rotation also took the dialog's window with the activity it was shown on.
                DialogFactory.dismiss(progressDialog);
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            adapter = new com.fenbezo.musicplayer.adapter.AlbumAdapter(getActivity(), PlayerState.artistList,
                    "artist",
                    screenHeight, screenWidth);
            recyclerView.setAdapter(adapter);
        }
    }
}
