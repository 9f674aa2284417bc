/*
 * Lists the songs of one folder, named through the fragment's arguments, as a divided vertical
 * list. newInstance stores the folder name in a Bundle. onCreateView reads it back, uses it as the
 * title and starts SongLoadTask. That task replaces the shared PlayerState.queue with the folder's
 * songs on a worker thread, then wraps the queue in a SongAdapter on the main thread. The adapter
 * sits in a public static field, so it refers to the screen that loaded last.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;

public class FolderSongsFragment extends Fragment {
    public static com.fenbezo.musicplayer.adapter.SongAdapter adapter;
    String folderName;
    RecyclerView recyclerView;

    /**
     * The framework restores fragment arguments when it re-creates the fragment, so the folder
     * name survives a rotation. onCreateView reads these arguments, so the fragment has to be
     * created through this method.
     */
    public static FolderSongsFragment newInstance(String folderName2) {
        Bundle bundle = new Bundle();
        bundle.putString("folderName", folderName2);
        FolderSongsFragment fragment = new FolderSongsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Makes this fragment take part in the options menu, which is what gets
        // onPrepareOptionsMenu called.
        setHasOptionsMenu(true);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden on this screen; nothing here filters the song list.
        menu.findItem(R.id.action_search).setVisible(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The folder name is read on every view creation and used both as the title and as the
        // query key in the load task.
        folderName = getArguments().getString("folderName");
        getActivity().setTitle(folderName);
        View inflate = inflater.inflate(R.layout.my_song_screen, viewGroup, false);
        BannerAds.showBanner((LinearLayout) inflate.findViewById(R.id.native_ad_container), (AdView) inflate.findViewById(R.id.adView));
        recyclerView = (RecyclerView) inflate.findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Dividers follow the layout manager's orientation, which is vertical by default for
        // LinearLayoutManager.
        recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), layoutManager.getOrientation()));
        SongLoadTask task = new SongLoadTask();
        task.execute();
        return inflate;
    }

    class SongLoadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = DialogFactory.createProgressDialog(getActivity());
            // The dialog is shown before doInBackground starts, because onPreExecute runs on the
            // main thread ahead of the worker.
            this.progressDialog.show();
        }

        protected Void doInBackground(Void... voids) {
            // Detached before this runs (a rotation, the user leaving): nothing to load for.
            if (getActivity() == null) {
                return null;
            }
            // A new list, so the list behind an earlier screen's adapter is left as it is. The
            // field is then replaced with the folder's songs.
            PlayerState.queue = new ArrayList<Object>();
            PlayerState.queue = MusicUtils.getFolderSongs(getContext(), folderName);
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() == null) {
                // Detached while loading (a rotation, the user leaving): no screen to fill. A
                // rotation also took the dialog's window with the activity it was shown on.
                DialogFactory.dismiss(this.progressDialog);
                return;
            }
            this.progressDialog.dismiss();
            // The adapter is built over the queue that was just loaded; the static field is
            // overwritten, so an earlier screen's adapter is no longer reachable through it.
            FolderSongsFragment.adapter = new com.fenbezo.musicplayer.adapter.SongAdapter(getActivity(), PlayerState.queue, "");
            FolderSongsFragment.this.recyclerView.setAdapter(FolderSongsFragment.adapter);
            // Called only after the adapter is attached to the RecyclerView, with this fragment's
            // context.
            adapter.syncPlayingPosition(FolderSongsFragment.this.getContext());
        }
    }

}
