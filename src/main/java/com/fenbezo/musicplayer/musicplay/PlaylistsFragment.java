/*
 * Shows the saved playlists as a divided vertical list and lets the user add new ones.
 * onCreateView starts PlaylistLoadTask, which reads the playlists from MusicDatabase into the
 * shared PlayerState.playlists on a worker thread, then attaches a new PlaylistsAdapter on the
 * main thread. The floating button opens a name dialog. Its SAVE button writes the playlist to the
 * database and, on success, adds an entry to PlayerState.playlists and refreshes the adapter, so
 * the screen updates without another load. Both adapter and instance are public static fields and
 * refer to the most recently created screen.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.model.Playlist;
import com.fenbezo.musicplayer.util.PlayerState;

public class PlaylistsFragment extends Fragment {

    /**
     * Assigned in onPostExecute and used again by the SAVE handler to refresh the list.
     */
    public static com.fenbezo.musicplayer.adapter.PlaylistsAdapter adapter;
    public static PlaylistsFragment instance;
    RecyclerView recyclerView;
    FloatingActionButton addButton;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden; playlists are not filtered on this screen.
        menu.findItem(R.id.action_search).setVisible(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = inflater.inflate(R.layout.playlistscreen, viewGroup, false);
        BannerAds.showBanner((LinearLayout) inflate.findViewById(R.id.native_ad_container), (AdView) inflate.findViewById(R.id.adView));
        instance = this;
        recyclerView = (RecyclerView) inflate.findViewById(R.id.playlistview);
        addButton = (FloatingActionButton) inflate.findViewById(R.id.fab);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), layoutManager.getOrientation()));
        // The load starts before the click listener is set. Even so, a tap can arrive before it
        // finishes, which is why the SAVE handler relies on the load having completed.
        new PlaylistLoadTask().execute();
        getActivity().setTitle(getString(R.string.playlists));
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each tap builds a new dialog with a new EditText, so text from an earlier
                // attempt does not carry over.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Enter playlist name");
                // Not cancelable, so back or a tap outside does not close the dialog; only SAVE or
                // CANCEL does. Both close it, even when the name is rejected.
                builder.setCancelable(false);
                final EditText editText = new EditText(getContext());
                builder.setView(editText);
                builder.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only an empty name is rejected here. A name made of spaces, such as two
                        // spaces with length 2, is passed to createPlaylist unchanged.
                        if (editText.getText().toString().length() > 0) {
                            // The boolean from createPlaylist picks the branch: true appends the
                            // new entry below, false is reported as a name that already exists.
                            if (MusicDatabase.getInstance(getContext()).createPlaylist(editText.getText().toString())) {
                                // The new playlist is appended in memory instead of being reloaded
                                // from the database, so only its name is set. This assumes the
                                // load task has already filled PlayerState.playlists and adapter.
                                Playlist playlist = new Playlist();
                                playlist.setName(editText.getText().toString());
                                PlayerState.playlists.add(playlist);
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.playlist_exist), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Empty input: a short toast, and the dialog still closes, so the user has
                        // to tap the button again.
                        Toast.makeText(getContext(), "Enter a name ", Toast.LENGTH_SHORT).show();
                    }
                });
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling the dialog writes nothing to the database or the list.
                        dialogInterface.cancel();
                    }
                });
                builder.show();
            }
        });
        return inflate;
    }

    class PlaylistLoadTask extends AsyncTask<Void, Void, Void> {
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
            // The database instance is taken with the activity as its context, only after the
            // attachment check above.
            PlayerState.playlists = MusicDatabase.getInstance(getActivity()).getPlaylists();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() == null) {
                // Detached while loading (a rotation, the user leaving): no screen to fill. A
                // rotation also took the dialog's window with the activity it was shown on.
                DialogFactory.dismiss(progressDialog);
                return;
            }
            // Dismisses only a dialog that still exists and is showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // The SAVE handler later adds entries to PlayerState.playlists and calls
            // notifyDataSetChanged on this adapter.
            adapter = new com.fenbezo.musicplayer.adapter.PlaylistsAdapter(getActivity(), PlayerState.playlists);
            recyclerView.setAdapter(adapter);
        }
    }
}
