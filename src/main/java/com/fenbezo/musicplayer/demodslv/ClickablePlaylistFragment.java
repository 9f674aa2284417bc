/*
 * Playlist screen that also starts playback of a tapped row. It moves the playing flag from the
 * old song to the tapped one, sets MusicService.currentIndex and refreshes NowPlaying. It then
 * starts the service, or posts to PlayerState.mainHandler if the service is already running.
 */
package com.fenbezo.musicplayer.demodslv;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

public class ClickablePlaylistFragment extends PlaylistFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Stays true while the song changes and is cleared only once NowPlaying.instance
            	// exists.
            	NowPlaying.suppressUpdates=true;
              // Runs before currentIndex is overwritten, because the old index is needed to clear
              // its playing flag.
              changeSelection(MusicService.currentIndex,position);
				MusicService.currentIndex=position;
				PlayerState.paused=false;
				NowPlaying.updatePlayButton();
				NowPlaying.reloadSongDisplay();
				 if(!MusicUtils.isServiceRunning(MusicService.class.getName(),getContext())) {
					 MusicUtils.startMusicService(getContext());
				     } else {
				    	 try {
	    					PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
	    				} catch(Exception ex) {
	    					ex.printStackTrace();
	    				}  
				     }
				 if(NowPlaying.instance != null) {
					 NowPlaying.instance.setCurrentSong(position);
					 NowPlaying.suppressUpdates=false;
				 }
            }
        });
    }

    public void changeSelection(int previous,int current) {
		   updateSelection(previous,current);
    			// These checks skip indices at or past the playlist's end, such as an index left
    			// over after the list shrank.
    			if(previous < MusicService.playlist.size())((Song)MusicService.playlist.get(previous)).setPlaying(false);
    			if(current < MusicService.playlist.size())((Song)MusicService.playlist.get(current)).setPlaying(true);
				if(adapter!=null)adapter.notifyDataSetChanged();
       }
    
}
