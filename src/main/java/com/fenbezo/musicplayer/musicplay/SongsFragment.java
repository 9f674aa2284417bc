/*
 * Lists every song in a sortable, filterable RecyclerView. onCreateView stores the fragment in the
 * static instance field, sets up the list and starts LoadSongsTask, which fills the shared
 * PlayerState.items off the UI thread. On the UI thread the task binds a SongListAdapter to that
 * list, sorts it in place with songComparator (reversed when the "rev" preference is set) and
 * marks the song the running MusicService is playing. The static adapter, listView and comparator
 * let other classes reach the current list, and search filters it once the adapter exists.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.fenbezo.musicplayer.adapter.SongListAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.Collections;
import java.util.Comparator;

public class SongsFragment extends Fragment {


    /**
     * Static and replaced on each finished load; both search and markPlayingSong use it.
     */
    public static SongListAdapter adapter;
    public static int scrollPosition;
    public static RecyclerView listView;
    public static SongsFragment instance;
    /**
     * One shared comparator that reads the sort preference on every comparison, so a changed
     * preference takes effect at the next sort.
     */
    public static Comparator<Object> songComparator = new SongSortComparator();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.my_song_screen, container, false);

        // Set before loading, so other classes can reach this fragment even while the list is
        // still empty.
        instance = this;

        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.native_ad_container);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        BannerAds.showBanner(adContainer, mAdView);

        getActivity().setTitle(R.string.songs);


        listView = (RecyclerView) rootView.findViewById(R.id.rv);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        listView.setLayoutManager(lm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), lm.getOrientation());
        listView.addItemDecoration(dividerItemDecoration);
        new LoadSongsTask().execute();
        return rootView;
    }

    /**
     * Does nothing until the load task has created the adapter.
     */
    public void search(CharSequence str) {
        if (adapter != null) {
            adapter.getFilter().filter(str);

        }


    }

    class LoadSongsTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            // The dialog is created on the UI thread before the load starts and is closed in
            // onPostExecute.
            progressDialog = DialogFactory.createProgressDialog(getActivity());
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // When getActivity() returns null, PlayerState.items keeps its previous contents.
            if (getActivity() != null) {
                PlayerState.items = MusicUtils.getAllSongs(getActivity());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) {
                // Detached while loading (a rotation, the user leaving): no screen to fill. A
                // rotation also took the dialog's window with the activity it was shown on.
                DialogFactory.dismiss(progressDialog);
                return;
            }

            // PlayerState.items is sorted, and maybe reversed, in place after this, and
            // markPlayingSong computes row indexes from that sorted order.
            adapter = new SongListAdapter(getActivity(), PlayerState.items);
            listView.setAdapter(adapter);

            Collections.sort(PlayerState.items, songComparator);
            // Reads RightMenufragment's static revPrefs; a missing "rev" key means the list is not
            // reversed.
            if (RightMenufragment.revPrefs.getBoolean("rev", false)) {
                Collections.reverse(PlayerState.items);
            }
            // markPlayingSong needs a Context to check the service, so marking is skipped while
            // MainScreen.instance is null.
            if (MainScreen.instance != null) {
                markPlayingSong(MainScreen.instance);
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Finds the first Song in PlayerState.items whose file path equals that of the service's
     * current playlist entry and asks the static adapter to mark that row. Nothing is marked when
     * the service isn't running, its playlist is empty or currentIndex is past its end. Example:
     * items [a.mp3, b.mp3] with the current entry b.mp3 marks row 1.
     */
    public void markPlayingSong(Context c) {
        if (MusicUtils.isServiceRunning(MusicService.class.getName(),
                c)) {
            if (MusicService.playlist.size() > 0) {
                for (int i = 0; i < PlayerState.items.size(); i++) {
                    if (PlayerState.items.get(i) instanceof Song) {
                        // Keeps playlist.get from reading past the end of the playlist.
                        if (MusicService.playlist.size() > MusicService.currentIndex) {
                            if (((Song) PlayerState.items.get(i)).getFilePath().equals(
                                    ((Song) MusicService.playlist.get(MusicService.currentIndex)).getFilePath())) {
                                adapter.markPlaying(i);
                                // Only the first matching path is marked, even if the same file
                                // appears more than once.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Order is picked by the "sorting" preference; unknown values sort by title.
    static class SongSortComparator implements
            Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            // Any pair involving a non-Song compares as equal (0).
            if (lhs instanceof Song && rhs instanceof Song) {
                Song song1 = (Song) lhs;
                Song song2 = (Song) rhs;
                // The title order, computed up front so the default branch can return it.
                int c1 = song1.getTitle()
                        .compareToIgnoreCase(song2.getTitle());
                int c2 = 0;
                int c3 = 0;
                int c4 = 0;
                int c5 = 0;
                // When no preference is stored, the default 5 selects newest-first by date added;
                // every branch compares text case-insensitively.
                switch (MainScreen.prefs.getInt("sorting", 5)) {
                    case 0:
                        c1 = song1.getTitle()
                                .compareToIgnoreCase(song2.getTitle());
                        return c1;
                    case 1:
                        c2 = song1.getFileName().compareToIgnoreCase(song2.getFileName());
                        return c2;
                    case 2:
                        c3 = song1.getAlbum().compareToIgnoreCase(song2.getAlbum());
                        return c3;
                    case 3:
                        c4 = song1.getArtist().compareToIgnoreCase(song2.getArtist());
                        return c4;
                    case 4:
                        // Years compare as text, not as numbers; a missing year as an empty one.
                        String year1 = song1.getYear() == null ? "" : song1.getYear();
                        String year2 = song2.getYear() == null ? "" : song2.getYear();
                        c5 = year1.compareToIgnoreCase(year2);
                        return c5;
                    case 5:
                        // The swapped arguments give descending text order: date strings "99" and
                        // "100" put "99" first, because text compares character by character.
                        c5 = song2.getDateAdded().compareToIgnoreCase(song1.getDateAdded());
                        return c5;
                    default:
                        return c1;
                }

            }
            return 0;
        }

    }

}
