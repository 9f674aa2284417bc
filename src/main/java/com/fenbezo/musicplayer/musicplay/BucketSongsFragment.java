/*
 * Shows the videos of one media bucket in a list. newInstance stores the caller's arguments, and
 * onCreateView reads the bucket id and name from them, titles the activity, sets up a divided
 * vertical RecyclerView and starts LoadBucketSongsTask. The task shows a progress dialog on the UI
 * thread and loads the bucket's videos off it into the shared PlayerState.bucketVideos. Back on
 * the UI thread it hands that list to a VideoAdapter and dismisses the dialog. A banner ad is
 * placed in the layout's ad container before anything loads.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.VideoAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

public class BucketSongsFragment extends Fragment {

    View rootView;
    RecyclerView listView;
    VideoAdapter adapter;
    String bucketName;
    String bucketId;
    public static int scrollPosition;

    /**
     * Passes args through unchanged; they should hold the "id" and "bucketname" strings that
     * readArguments looks up, or the matching fields stay null.
     */
    public static BucketSongsFragment newInstance(Bundle args) {
        BucketSongsFragment fragment = new BucketSongsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle state) {
        rootView = inflater.inflate(R.layout.videoscreen, container, false);

        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.native_ad_container);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        BannerAds.showBanner(adContainer, mAdView);

        // Must run before setTitle and before the task starts, since both use the fields it sets;
        // bucketId is read later on the background thread.
        readArguments(getArguments());
        getActivity().setTitle(bucketName);
        listView = (RecyclerView) rootView.findViewById(R.id.lv);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(lm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), lm.getOrientation());
        listView.addItemDecoration(dividerItemDecoration);
        // Started on every view creation, so each new view reloads the bucket; the view is
        // returned at once and filled when the task finishes.
        new LoadBucketSongsTask().execute();
        return rootView;
    }


    /**
     * Inner, non-static task, so it calls the fragment's getActivity and writes the fragment's
     * listView and adapter fields directly.
     */
    class LoadBucketSongsTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the dialog is up for the
            // whole load.
            progressDialog = DialogFactory.createProgressDialog(getActivity());
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Detached before this runs (a rotation, the user leaving): nothing to load for.
            if (getActivity() == null) {
                return null;
            }
            // Results go into the shared PlayerState.bucketVideos field.
            PlayerState.bucketVideos = MusicUtils.loadBucketVideos(
                    getActivity(), bucketId);
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                // Detached while loading (a rotation, the user leaving): no screen to fill. A
                // rotation also took the dialog's window with the activity it was shown on.
                DialogFactory.dismiss(progressDialog);
                return;
            }
            // The list is filled even if the dialog was dismissed before the load ended.
            adapter = new VideoAdapter(getActivity(), PlayerState.bucketVideos);
            listView.setAdapter(adapter);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * A null bundle leaves bucketId and bucketName as they were (null on a new fragment); a key
     * absent from a non-null bundle gives null through getString.
     */
    private void readArguments(Bundle bundle) {
        if (bundle != null) {
            bucketId = bundle.getString("id");
            bucketName = bundle.getString("bucketname");
        }
    }
}
