package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.AlbumAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

/**
 * Album grid with two columns, loaded off the main thread. The screen size is measured here and
 * passed to the adapter.
 */
public class AlbumFragment extends Fragment {
	RecyclerView albumGrid;
	AlbumAdapter albumAdapter;
	int screenHeight, screenWidth;

	public static AlbumFragment instance;

	public static int pageCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.albumscreen, container, false);
		instance = this;
		LinearLayout nativeAdLayout = (LinearLayout) v.findViewById(R.id.native_ad_container);
		AdView adView = (AdView) v.findViewById(R.id.adView);
		BannerAds.showBanner(nativeAdLayout, adView);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = getActivity()
				.getWindowManager().getDefaultDisplay();
		display.getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
		getActivity().setTitle(R.string.albums);
		albumGrid = (RecyclerView) v.findViewById(R.id.gridalbumview);
		albumGrid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		new AlbumLoadTask().execute();
		return v;
	}

	/**
	 * albumAdapter is only set once AlbumLoadTask finishes, so calling this earlier throws
	 * NullPointerException.
	 */
	public void filterAlbums(CharSequence query) {
		albumAdapter.getFilter().filter(query);
	}

	@Override
	public void onResume() {

		super.onResume();
		// Hides MainScreen's adView while this screen is resumed.
		if (MainScreen.instance != null)
			MainScreen.instance.adView.setVisibility(View.GONE);
	}

	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground stores
	 * the query result in the static PlayerState.albumList, and onPostExecute builds the
	 * adapter from it on the UI thread.
	 */
	class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog progressDialog;
		@Override
		protected Void doInBackground(Void... params) {
			// Detached before this runs (a rotation, the user leaving): nothing to load for.
			if (getActivity() == null) {
				return null;
			}
			PlayerState.albumList = MusicUtils.queryAlbums(getActivity());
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
			// The dialog is dismissed only if it is still showing.
			if (progressDialog.isShowing()) {

				progressDialog.dismiss();
			}
			albumAdapter = new AlbumAdapter(getActivity(),
					PlayerState.albumList, "album", screenHeight,
					screenWidth);
			albumGrid.setAdapter(albumAdapter);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = DialogFactory.createProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}
