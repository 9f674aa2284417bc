/*
 * Shows one playlist named by the "playlistname" extra. Two names are handled specially: "Recently
 * added" lists every song newest first, and "Most played" keeps the songs in PlayerState.items
 * whose file paths the database reports as most played. Any other name loads that playlist from
 * MusicDatabase. The result goes into the shared PlayerState.queue and is bound to a SongAdapter
 * synchronously in onCreate. Play, queue and shuffle call ParticularAlbumScreen's static methods,
 * which read that same queue, so this screen has to fill it before they run.
 */
package com.fenbezo.musicplayer.musicplay;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.SongAdapter;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParticularPlaylistScreen extends AppCompatActivity implements View.OnClickListener {
	
	public static RecyclerView songList;
	Toolbar toolbar;
	public static ParticularPlaylistScreen instance;
	String playlistName = "";
	SharedPreferences prefs;
	
	public static RelativeLayout playLayout;
	RelativeLayout nextLayout;
			
	public static ImageView bigArt, playPauseImage;
	public static TextView footerTitle, footerArtist;
	public static RelativeLayout footerLayout;

	int screenWidth, screenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.enter, R.anim.exit);
		setContentView(R.layout.parti_playlist_screen);
		instance = this;
		BannerAds.showBanner((LinearLayout) findViewById(R.id.native_ad_container),
				(AdView) findViewById(R.id.adView));
		ActivityTracker.trackActivity(instance);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		   getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		   screenHeight = displaymetrics.heightPixels;
		    screenWidth = displaymetrics.widthPixels;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		
		// The extra must be present, since equalsIgnoreCase is called on playlistName below.
		playlistName = getIntent().getStringExtra("playlistname");

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(playlistName);
		
		setSupportActionBar(toolbar);
		 
		 getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {

                 onBackPressed();
             }
         });
		TextView albumInfoText = (TextView) findViewById(R.id.albumName_text);
		songList = (RecyclerView) findViewById(R.id.rv);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		songList.setLayoutManager(llm);
		DividerItemDecoration did = new DividerItemDecoration(this,
				llm.getOrientation());
		songList.addItemDecoration(did);
		
		
		footerLayout = (RelativeLayout) findViewById(R.id.footer_lay);
		footerLayout.setOnClickListener(this);
		playLayout = (RelativeLayout) findViewById(R.id.playimg_lay);
		playLayout.setOnClickListener(this);
		nextLayout = (RelativeLayout) findViewById(R.id.nxt_lay);
		nextLayout.setOnClickListener(this);
		findViewById(R.id.play_all_text).setOnClickListener(this);
		findViewById(R.id.Queue_all_text).setOnClickListener(this);
		findViewById(R.id.shuffle_textvieWithImage).setOnClickListener(this);
		

		bigArt = (ImageView) findViewById(R.id.art);

		playPauseImage = (ImageView) findViewById(R.id.playimg);
		footerTitle = (TextView) findViewById(R.id.ftitle);
		footerTitle.setSelected(true);
		footerArtist = (TextView) findViewById(R.id.fartist);
		footerArtist.setSelected(true);
		
		// As on the album screen, the footer starts from the song saved under "songid" and is
		// hidden when none is found.
		Song song = MusicUtils.getSongById(instance, prefs.getLong("songid", 0L));
		if (song != null) {
			footerTitle.setText(song.getTitle());
			footerArtist.setText(song.getArtist());
			MainScreen.loadAlbumArt(instance, bigArt, song.getAlbumId());
			footerLayout.setVisibility(View.VISIBLE);
			
		} else {
			footerLayout.setVisibility(View.GONE);
		}
		refreshAll();
		
    	// clear empties the list object that any earlier adapter still holds; the "Recently added"
    	// and named-playlist branches then replace the reference, and only "Most played" appends
    	// to the cleared list.
    	PlayerState.queue.clear();
    	if(playlistName.equalsIgnoreCase("Recently added")) {
    		PlayerState.queue = MusicUtils.getAllSongs(this.getApplicationContext());
    		// Compares o2 to o1, so the sort is descending by date added and the newest song comes
    		// first.
    		Collections.sort(PlayerState.queue, new Comparator<Object>() {
				
				@Override
				public int compare(Object o1, Object o2) {
					return ((com.fenbezo.musicplayer.model.Song) o2).getDateAdded()
			    		.compareTo
			    		(((com.fenbezo.musicplayer.model.Song) o1).getDateAdded());
				}
			});
    	}else {
    		
    		if(playlistName.equalsIgnoreCase("Most played"))
    		{
    		List<String> albums = new ArrayList<String>();
    		albums = MusicDatabase.getInstance(instance).getMostPlayedPaths();
    		// The result follows the order of PlayerState.items, not the order of the most-played
    		// paths; only Song entries are checked, each against every path, so a path listed
    		// twice adds its song twice.
    		for(int i = 0;i < PlayerState.items.size();i++)
    		{
    			if (PlayerState.items.get(i) instanceof Song) {
    			for(int j = 0;j < albums.size();j++)
        		{
        			if(((Song)PlayerState.items.get(i)).getFilePath().equals(albums.get(j)))
        			{
        				PlayerState.queue.add(PlayerState.items.get(i));
        			}
        		}
    			}
    		}
    		} else PlayerState.queue = MusicDatabase.getInstance(instance).getPlaylistSongs(playlistName);
    	}
    	// Unlike the album screen, the playlist name is passed to the adapter as its third
    	// argument.
    	songAdapter = new SongAdapter(instance,
    			PlayerState.queue,playlistName);
    	songList.setAdapter(songAdapter);
    	songAdapter.syncPlayingPosition(getApplicationContext());
		if (albumInfoText != null)
			albumInfoText.setText(playlistName);
	}

	SongAdapter songAdapter;

	@Override
	protected void onPause() {
		super.onPause();
		PlayerState.appVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		PlayerState.appVisible = true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.play_all_text:
			
			ParticularAlbumScreen.playAll(instance);
			
			break;
		case R.id.Queue_all_text:
			
			ParticularAlbumScreen.queueAll(instance);
			
			break;
		case R.id.shuffle_textvieWithImage:
			
			ParticularAlbumScreen.shuffleAndPlay(instance);
			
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

	public static void updatePlayButton() {
		if (PlayerState.paused) {
			if (playPauseImage != null)
				playPauseImage.setBackgroundResource(R.drawable.playn);
		} else {
			if (playPauseImage != null)
				playPauseImage.setBackgroundResource(R.drawable.pausen);
		}
	}
	/**
	 * Bounds-checks the shared index first: with 3 songs and currentIndex 5, the index is reset to
	 * 0 in MusicService itself and the first song is shown; an empty playlist leaves the footer
	 * unchanged.
	 */
	public void updateFooter() {
		com.fenbezo.musicplayer.model.Song song = null;
		if(MusicService.playlist.size()>MusicService.currentIndex)
			song =(com.fenbezo.musicplayer.model.Song) MusicService.playlist.get(MusicService.currentIndex);
		else {
			if(MusicService.playlist.size()>0){
				MusicService.currentIndex = 0;
				song =(com.fenbezo.musicplayer.model.Song) MusicService.playlist.get(MusicService.currentIndex);
			}
		}
		if(song!=null) {
			footerTitle.setText(song.getTitle());
			footerArtist.setText(song.getArtist());
			MainScreen.loadAlbumArt(instance,bigArt, song.getAlbumId());
			footerLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * An instance method here, unlike the static refreshAll on ParticularAlbumScreen.
	 */
	public void refreshAll() {
		updateFooter();
		updatePlayButton();
	}
}
