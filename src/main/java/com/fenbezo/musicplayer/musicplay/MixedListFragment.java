/*
 * Builds the search screen: one list that mixes artists, albums and songs so a single filter
 * covers all three. onCreateView sets up the divided RecyclerView, stores this fragment in the
 * static instance field, starts LoadMixedTask and asks MainScreen to refresh its player views. The
 * task loads artists, albums and all songs into PlayerState, flattens them through buildItems into
 * PlayerState.searchItems, and on the UI thread binds that list to a SearchAdapter. search
 * forwards query text to that adapter's filter, so it depends on the task having finished.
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
import com.fenbezo.musicplayer.adapter.SearchAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.model.TrackDetails;
import com.fenbezo.musicplayer.model.TrackInfo;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;

public class MixedListFragment extends Fragment {


    /**
     * Static, so other classes can reach the RecyclerView of the most recently created view; each
     * onCreateView replaces it.
     */
    public static RecyclerView listView;
    /**
     * Assigned in onCreateView, so it refers to the latest fragment whose view was created.
     */
    public static MixedListFragment instance;
    SearchAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.videoscreen, container, false);

        LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.native_ad_container);
        AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
        BannerAds.showBanner(adContainer, mAdView);


        getActivity().setTitle(R.string.search);
        listView = (RecyclerView) rootView.findViewById(R.id.lv);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(lm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listView.getContext(), lm.getOrientation());
        listView.addItemDecoration(dividerItemDecoration);

        // Set before the load starts, so other code can reach this fragment while it loads.
        instance = this;
        new LoadMixedTask().execute();
        // Called right away, not after loading, so player views refresh while the list is still
        // empty.
        MainScreen.refreshPlayerViews();
        return rootView;
    }

    /**
     * Precondition: adapter is assigned only in onPostExecute, so the load task must have finished
     * with the fragment attached.
     */
    public void search(CharSequence str) {
        adapter.getFilter().filter(str);
    }

    class LoadMixedTask extends AsyncTask<Void, Void, Void> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogFactory.createProgressDialog(getActivity());
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All three lists must be loaded before buildItems, which reads each of them. A fragment
            // detached before this runs (a rotation, the user leaving) loads nothing.
            Context context = getActivity();
            if (context == null) {
                return null;
            }
            PlayerState.artistList = MusicUtils.getArtists(context);
            PlayerState.albumList = MusicUtils.queryAlbums(context);
            PlayerState.items = MusicUtils.getAllSongs(context);
            PlayerState.searchItems = buildItems();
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

            // Built from the whole flattened list; search narrows what it shows through the
            // adapter's filter.
            adapter = new SearchAdapter(getContext(), PlayerState.searchItems
            );
            listView.setAdapter(adapter);
        }
    }

    /**
     * Flattens the shared lists into one list of TrackDetails in this order: artistList entries as
     * type 0, albumList entries as type 1, then Song items as type 2.
     */
    ArrayList<Object> buildItems() {

        // A list of plain Objects, so entries built from artists, albums and songs sit side by
        // side.
        ArrayList<Object> genrelist = new ArrayList<Object>();
        for (int i = 0; i < PlayerState.artistList.size(); i++) {
            TrackInfo ti = PlayerState.artistList.get(i);
            TrackDetails object = new TrackDetails();
            object.setArtist(ti.getTitle());
            // For artist and album entries the title goes into the artist slot and the art URI
            // into the title slot; the track number marks the kind, 0 here.
            object.setTrackNumber(0);
            object.setTitle(ti.getArtUri());
            // The entry's id is carried in the timestamp slot.
            object.setTimestamp(ti.getId());
            genrelist.add(object);
        }
        for (int i = 0; i < PlayerState.albumList.size(); i++) {
            TrackInfo ti = PlayerState.albumList.get(i);
            TrackDetails object = new TrackDetails();
            object.setArtist(ti.getTitle());
            object.setTimestamp(ti.getId());
            object.setTrackNumber(1);
            object.setTitle(ti.getArtUri());
            // getCount returns text: a count such as "12" becomes sort order 12, while text that
            // isn't a decimal integer throws NumberFormatException out of doInBackground.
            object.setSortOrder(Integer.parseInt(ti.getCount()));
            genrelist.add(object);
        }
        for (int i = 0; i < PlayerState.items.size(); i++) {
            // Entries of items that aren't Song are skipped, so the song section can hold fewer
            // entries than items.
            if (PlayerState.items.get(i) instanceof Song) {
                TrackDetails object = new TrackDetails();
                // Song fields go into differently named slots: title in artist, artist in genre,
                // album in composer, duration in album and file path in year; anything reading
                // type 2 entries has to use the same mapping.
                object.setArtist(((Song) PlayerState.items.get(i)).getTitle());
                object.setGenre(((Song) PlayerState.items.get(i)).getArtist());
                object.setComposer(((Song) PlayerState.items.get(i)).getAlbum());
                object.setAlbum(((Song) PlayerState.items.get(i)).getDuration());
                object.setYear(((Song) PlayerState.items.get(i)).getFilePath());
                object.setTrackNumber(2);
                // Each song entry starts out not marked as playing.
                object.setPlaying(false);
                genrelist.add(object);
            }
        }
        return genrelist;
    }


}
