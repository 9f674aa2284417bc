/*
 * Shows the video buckets loaded by MusicUtils in a list, and hides the search action while this
 * fragment is on screen. onCreateView stores the fragment in the static instance field, sets up a
 * divided RecyclerView and starts LoadVideosTask. The task loads the buckets into
 * PlayerState.videoBuckets off the UI thread, then binds them to the static BucketAdapter. The
 * progress dialog can't be cancelled, so it stays up until the task finishes or the fragment
 * detaches.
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.BucketAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

public class VideosFragment extends Fragment {


    RecyclerView listView;
    public static BucketAdapter adapter;
    public static VideosFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onPrepareOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Assumes the host's menu holds action_search; findItem returns null when it doesn't.
        menu.findItem(R.id.action_search).setVisible(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.videoscreen, container, false);

        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.native_ad_container);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        BannerAds.showBanner(adContainer, mAdView);

        // Static reference to the latest fragment, set before the load starts.
        instance = this;
        getActivity().setTitle(R.string.videos);

        listView = (RecyclerView) rootView.findViewById(R.id.lv);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(lm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), lm.getOrientation());
        listView.addItemDecoration(dividerItemDecoration);
        // Started on every view creation, so each new view reloads the buckets.
        new LoadVideosTask().execute();
        return rootView;
    }

    class LoadVideosTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(getActivity());
            // Back presses and outside taps can't dismiss the dialog; only onPostExecute closes
            // it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Detached before this runs (a rotation, the user leaving): nothing to load for.
            if (getActivity() == null) {
                return null;
            }
            // Video buckets go into the shared PlayerState.videoBuckets field, which the adapter
            // below reads.
            PlayerState.videoBuckets = MusicUtils.loadVideoBuckets(getActivity());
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
            progressDialog.dismiss();

            // Created only after doInBackground has assigned PlayerState.videoBuckets.
            adapter = new BucketAdapter(getActivity(), PlayerState.videoBuckets);
            listView.setAdapter(adapter);
        }
    }


}
