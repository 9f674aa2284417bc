/*
 * Shows the songs of one album, artist, genre or composer chosen by the intent extras "name" and
 * "id", and lets the user play, shuffle or append them. onCreate fills the header from a TrackInfo
 * lookup and the footer from the song id saved in preferences. LoadAlbumTask then loads the songs
 * off the main thread into the shared PlayerState.queue and binds them to a new SongAdapter. The
 * static playAll, shuffleAndPlay and queueAll copy whatever PlayerState.queue holds into
 * MusicService.playlist, so they act on the screen that last filled it; ParticularPlaylistScreen
 * calls them as well. The footer views and instance are static so that the static refreshAll can
 * reach them.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.SongAdapter;
import com.fenbezo.musicplayer.adapter.SongListAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class ParticularAlbumScreen extends AppCompatActivity implements View.OnClickListener {
	public static RecyclerView songList;
	TextView sizeText, nameText,
			queueAllText, shuffleText, playAllText;
	private String albumTitle;
	Toolbar toolbar;
	public static ParticularAlbumScreen instance;

	String sourceType, albumId;
	public static SongAdapter songAdapter;
	public TextView releaseDateText;
	com.fenbezo.musicplayer.model.TrackInfo albumInfo;
	SharedPreferences prefs;
	
	public TextView belowText;
	public static RelativeLayout playLayout;
	RelativeLayout nextLayout;
	public static ImageView bigArt, playPauseImage;
	ImageView albumCover;
	public static RelativeLayout footerLayout;
	public static TextView footerTitle, footerArtist;
	boolean loaded=false;
	
	/**
	 * Binds the layout's views and registers this activity as click listener for the three action
	 * texts and the footer controls; it must run after setContentView and before onCreate touches
	 * toolbar, nameText or the footer fields.
	 */
	void initViews(){

		nameText = (TextView) findViewById(R.id.albumName_text);
		
		playAllText = (TextView) findViewById(R.id.play_all_text);
		playAllText.setOnClickListener(this);
		queueAllText = (TextView) findViewById(R.id.Queue_all_text);
		queueAllText.setOnClickListener(this);
		shuffleText = (TextView) findViewById(R.id.Shuffle_text);
		shuffleText.setOnClickListener(this);
		
		belowText=(TextView) findViewById(R.id.albumName_belowtext);
		releaseDateText=(TextView) findViewById(R.id.album_releasedate_text);
		
		
		sizeText = (TextView) findViewById(R.id.albumSize_text);
		

		albumCover = (ImageView) findViewById(R.id.abc);


		songList = (RecyclerView) findViewById(R.id.particularAlbum_list);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		songList.setLayoutManager(llm);
		DividerItemDecoration did = new DividerItemDecoration(songList.getContext(),
				llm.getOrientation());
		songList.addItemDecoration(did);
		
		footerLayout = (RelativeLayout) findViewById(R.id.footer_lay);
		footerLayout.setOnClickListener(this);
		playLayout = (RelativeLayout) findViewById(R.id.playimg_lay);
		playLayout.setOnClickListener(this);
		nextLayout = (RelativeLayout) findViewById(R.id.nxt_lay);
		nextLayout.setOnClickListener(this);

		bigArt = (ImageView) findViewById(R.id.art);

		playPauseImage = (ImageView) findViewById(R.id.playimg);
		footerTitle = (TextView) findViewById(R.id.ftitle);
		footerTitle.setSelected(true);
		footerArtist = (TextView) findViewById(R.id.fartist);
		footerArtist.setSelected(true);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		setContentView(R.layout.particularalbmscreen);
		instance = this;
		BannerAds.showBanner((LinearLayout) findViewById(R.id.native_ad_container),
				(AdView) findViewById(R.id.adView));
		ActivityTracker.trackActivity(instance);
		initViews();
		 prefs = PreferenceManager.getDefaultSharedPreferences(this
					.getApplicationContext());
		sourceType = getIntent().getStringExtra("name");
		albumId = getIntent().getStringExtra("id");
		// The "name" extra must be present, since equalsIgnoreCase is called on it; types match
		// case-insensitively, and an unmatched type leaves albumInfo null, so the header keeps its
		// layout defaults and albumTitle stays null.
		if(sourceType.equalsIgnoreCase("album"))		
		albumInfo =MusicUtils.getAlbumInfo(this, albumId);
		else if(sourceType.equalsIgnoreCase("artist"))
			albumInfo = MusicUtils.getArtistInfo(this, albumId);
		else if(sourceType.equalsIgnoreCase("genres"))		
			albumInfo =MusicUtils.getGenreInfo(this, albumId);
		else if(sourceType.equalsIgnoreCase("Composer")) {		
			// Composer has no lookup: a bare TrackInfo carries the id string as its title, which
			// becomes albumTitle and is later passed to getSongs.
			albumInfo = new com.fenbezo.musicplayer.model.TrackInfo();
			albumInfo.setTitle(albumId);
		}
		if(albumInfo!=null) {
			Glide.with(this).load(albumInfo.getArtUri()).placeholder(R.drawable.cd).into(albumCover);
			albumTitle = albumInfo.getTitle();
			toolbar.setTitle(albumTitle);
			nameText.setText(albumInfo.getTitle());
			// A missing artist or release date hides its line rather than showing an empty one.
			if (albumInfo.getArtist()!=null)
				belowText.setText(albumInfo.getArtist());
			else  belowText.setVisibility(View.GONE);
			if (albumInfo.getReleaseDate()!=null)
			releaseDateText.setText("Released: "+(albumInfo.getReleaseDate()));
			else  releaseDateText.setVisibility(View.GONE);
		}
		
		
		
		setSupportActionBar(toolbar);
		
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 onBackPressed();
             }
         });
		 // The footer first shows the song whose id was saved under "songid" (0L when none is
		 // saved); if no such song is found the footer is hidden, and refreshAll below may then
		 // show the service's current song instead.
		 com.fenbezo.musicplayer.model.Song song = MusicUtils.getSongById(instance, prefs.getLong("songid", 0L));
			if (song != null) {
				footerTitle.setText(song.getTitle());
				footerArtist.setText(song.getArtist());
				MainScreen.loadAlbumArt(instance, bigArt, song.getAlbumId());
				
			} else {
				footerLayout.setVisibility(View.GONE);
			}
			refreshAll();

			// Started last because doInBackground reads albumTitle and onPostExecute writes
			// sizeText and songList, all set above.
			new LoadAlbumTask().execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared while paused and set again in onResume, so the flag is true only while this
		// screen is in the foreground.
		PlayerState.appVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlayerState.appVisible = true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Acts only on a successful result carrying a Uri whose request code equals
		// PlayerState.pickCoverRequestCode.
		if(requestCode == PlayerState.pickCoverRequestCode && resultCode==RESULT_OK
				&& data!=null && data.getData()!=null){
				Uri _uri = data.getData();

				// The stored path may be null when the Uri has no DATA column; the preview below
				// decodes the bitmap from the Uri itself, so it still shows in that case.
				SongListAdapter.lastSearch = getPathFromUri(_uri);
				
				try {
					MusicUtils.coverPreview.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), _uri));
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	/**
	 * Returns the DATA column of the first row for the given content Uri, or null when the Uri
	 * gives no row or no such column (a file, document or cloud Uri).
	 */
	public String getPathFromUri(Uri content) {

		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor to this activity's lifecycle, which is why it is not closed
		// here.
		Cursor cursor = managedQuery(content, proj, null, null, null);
		if (cursor == null || !cursor.moveToFirst()) {
			return null;
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index >= 0)
			res = cursor.getString(column_index);
		
		return res;
	}
	/**
	 * Shows a progress dialog, fills PlayerState.queue in the background, then updates the song
	 * count and replaces the static songAdapter with one over the new queue.
	 */
	private class LoadAlbumTask extends AsyncTask<Void, Void, Void> {
	    ProgressDialog progressDialog;

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();

            progressDialog = DialogFactory.createProgressDialog(ParticularAlbumScreen.this);
            progressDialog.show();
        }

	    @Override
	    protected Void doInBackground(Void... params) {
	    	// Only an exact lowercase "genres" takes the genre path, and then the id must parse as
	    	// a long. Album and artist query by id; every other type, Composer included, queries
	    	// by albumTitle.
	    	// A new list, so the list behind an earlier screen's adapter is left as it is.
	    	PlayerState.queue = new ArrayList<Object>();
	    	if(sourceType.equals("genres"))
	    		PlayerState.queue = MusicUtils.getGenreSongs(ParticularAlbumScreen.this, Long.parseLong(albumId));
			else if(sourceType.equalsIgnoreCase("album") ||
					sourceType.equalsIgnoreCase("artist"))
				PlayerState.queue = MusicUtils.getSongs(getApplicationContext(), albumId,sourceType);
			else 
			PlayerState.queue = MusicUtils.getSongs(getApplicationContext(), albumTitle,sourceType);
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);

	      
            if (progressDialog.isShowing()) {
                // A rotation while loading may have taken the dialog's window with this activity.
                DialogFactory.dismiss(progressDialog);
            }
            // The count is the size of the freshly loaded queue, e.g. twelve songs gives the songs
            // label followed by ": 12".
            sizeText.setText(getString(R.string.songs) +": "+PlayerState.queue.size());
	      
    	
            // The adapter receives the PlayerState.queue list object itself, with an empty string
            // as its third argument.
            songAdapter = new SongAdapter(instance,
            		PlayerState.queue,"");
            songList.setAdapter(songAdapter);
            songAdapter.syncPlayingPosition(instance);
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

	}
	@Override
	public void onClick(View v) {
		// The action texts work on PlayerState.queue; the footer controls hand playback to
		// MainScreen.
		switch (v.getId()) {

		case R.id.play_all_text:
			playAll(instance);
			break;
		case R.id.Queue_all_text:
			queueAll(instance);
			break;
		case R.id.Shuffle_text:
			shuffleAndPlay(instance);
			break;
			
		
		case R.id.playimg_lay:
			
			MainScreen.togglePlayback(instance);
			
			break;
		case R.id.footer_lay:
			
			MainScreen.openNowPlaying(instance);
			break;
		
		case R.id.nxt_lay:
			MainScreen.playNext(instance);
			break;
		
		}
	}

	/*
	 * shuffle and play
	 */
	public static void shuffleAndPlay(Context context) {
		// The playlist is replaced by the queue's elements; shuffle is then forced on, with a
		// toast only when it was off, and a random start index is drawn, e.g. 5 songs give an
		// index from 0 to 4.
		MusicService.playlist.clear();
		for (int i = 0; i < PlayerState.queue.size(); i++) {
			    MusicService.playlist.add(PlayerState.queue.get(i));
		}
		
		if (!MusicService.shuffleMode) {
			MusicService.shuffleMode = true;
			Toast.makeText(context, "Shuffle on", Toast.LENGTH_SHORT)
					.show();
		}
		
		PlayerState.paused=false;

		// nextInt throws when the queue is empty
		try {
			// On an empty queue the index keeps its last value.
			MusicService.currentIndex = new Random().nextInt(MusicService.playlist.size());
			
	}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		
		// A stopped service is started and NowPlaying opened; when it is already running an empty
		// message is posted to PlayerState.mainHandler, and any exception from sending is printed
		// and dropped.
		if (!MusicUtils.isServiceRunning(
				MusicService.class.getName(), context)) {
			MusicUtils.startMusicService(context);
			ActivityTracker.startActivityNewTask(context, new Intent(context,
						NowPlaying.class));
		} else {
			try {
				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler
						.obtainMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Refreshes MainScreen's footer and play button to match the new playlist and index.
		MainScreen.refreshAll();
	}
	/*
	 * playAll
	 */
	public static void playAll(Context context) {
		// Same as shuffleAndPlay but starts at index 0 and leaves shuffleMode as it was.
		MusicService.playlist.clear();
		for (int i = 0; i < PlayerState.queue.size(); i++) {
			    MusicService.playlist.add(PlayerState.queue.get(i));
		}
		
		PlayerState.paused=false;
		MusicService.currentIndex = 0;
		
		if (!MusicUtils.isServiceRunning(
				MusicService.class.getName(), context)) {
			MusicUtils.startMusicService(context);
			ActivityTracker.startActivityNewTask(context, new Intent(context,
						NowPlaying.class));
		} else {
			try {
				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler
						.obtainMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		MainScreen.refreshAll();
	}
	public static void queueAll(Context context) {
		// Appends without clearing, so queueing the same list twice doubles its songs; the index,
		// pause flag and service are left untouched. The toast counts the queue, e.g. "3 song
		// added to playlist".
		for (int i = 0; i < PlayerState.queue.size(); i++) {
			   MusicService.playlist.add(PlayerState.queue.get(i));
		}
		Toast.makeText(context, PlayerState.queue.size()+" song added to playlist", Toast.LENGTH_SHORT).show();
	}
	public static void updatePlayButton() {
		// The null checks cover calls made before onCreate has bound playPauseImage.
		if (PlayerState.paused) {
			if (playPauseImage != null)
				playPauseImage.setBackgroundResource(R.drawable.playn);
		} else {
			if (playPauseImage != null)
				playPauseImage.setBackgroundResource(R.drawable.pausen);
		}
	}
	public static void updateFooter() {
		try {
			// Any exception here, such as an index beyond an empty playlist, a non-Song entry or
			// unbound static views, is swallowed and leaves the footer as it was.
			com.fenbezo.musicplayer.model.Song song = (com.fenbezo.musicplayer.model.Song) MusicService.playlist.get(MusicService.currentIndex);
			footerTitle.setText(song.getTitle());
			footerArtist.setText(song.getArtist());
			MainScreen.loadAlbumArt(instance,bigArt, song.getAlbumId());
			footerLayout.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			
		}
	}
	public static void refreshAll() {
		updateFooter();
		updatePlayButton();
	}
}
