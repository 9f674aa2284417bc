/*
 * Shows the composers found on the device as a two-column grid. onCreateView inflates the shared
 * album layout, sets up its banner and title, stores the display size and starts ComposerLoadTask.
 * That task shows a blocking progress dialog, writes PlayerState.composerList from a worker
 * thread, then creates the AlbumAdapter on the main thread and attaches it. filterComposers works
 * only once that adapter exists. The static instance field holds the fragment whose view was
 * created last.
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
 * Composer grid. Composers are loaded off the main thread into PlayerState.composerList and shown
 * through AlbumAdapter in "composer" mode.
 */
public class ComposersFragment extends Fragment {

    public static ComposersFragment instance;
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
        // Pixel size of the display, stored so that onPostExecute can pass it to AlbumAdapter
        // after the load.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        getActivity().setTitle(R.string.composer);
        recyclerView = (RecyclerView) v.findViewById(R.id.gridalbumview);
        // Two columns; seven composers fill three full rows and one half row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        ComposerLoadTask task = new ComposerLoadTask();
        // Started on every view creation, so coming back to this screen reloads the composer list.
        task.execute();
        return v;
    }

    public void filterComposers(CharSequence obj) {
        // Requires the load task to have finished, since adapter is first assigned in
        // onPostExecute; AlbumAdapter's Filter does the matching.
        this.adapter.getFilter().filter(obj);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the activity-level banner while this screen is resumed; this fragment shows its
        // own banner from its layout. The null check guards against no MainScreen having set its
        // static instance.
        if (MainScreen.instance != null) {
            MainScreen.instance.adView.setVisibility(View.GONE);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so UI work stays in the outer two methods.
     */
    class ComposerLoadTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Detached before this runs (a rotation, the user leaving): nothing to load for.
            if (getActivity() == null) {
                return null;
            }
            // getContext() is read here after the attachment check just above, and gives the
            // host's context for the query.
            PlayerState.composerList = MusicUtils.getComposers(getContext());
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
            // The adapter is built over whatever PlayerState.composerList holds now, which is the
            // list just loaded.
            adapter = new com.fenbezo.musicplayer.adapter.AlbumAdapter(getActivity(), PlayerState.composerList,
                    "composer",
                    screenHeight, screenWidth);
            recyclerView.setAdapter(adapter);
        }
    }
}
