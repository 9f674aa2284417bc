/*
 * Static playback controls that act on MusicService's shared playlist and currentIndex. play and
 * pause pass a command string to PlayerState.serviceHandler. skipNext and skipPrevious do nothing
 * unless the service is running; otherwise they pick a new index by DJ mode, shuffle or list
 * order, post an empty message to PlayerState.mainHandler and clear PlayerState.paused.
 * startRandomSkip fades the music stream down, jumps to a random song and restores the volume 100
 * ms later.
 */
package com.fenbezo.musicplayer.controls;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.Random;

public class MediaControls {
	static String TAG="Controls";
	/**
	 * Both this and randomSkipTask are replaced on every startRandomSkip call.
	 */
	static Handler handler;
	/**
	 * startRandomSkip reads this without setting it, and only skipNext and skipPrevious assign it
	 * here, so one of them must run before startRandomSkip.
	 */
	static AudioManager audioManager;
	static Runnable randomSkipTask;
	
	//value is "play"
	public static void play() {
		sendCommand("play");
	}
	//value is "pause"
	public static void pause() {
		sendCommand("pause");
	}
	
	
	public static void skipNext(Context context) {
    	boolean running=MusicUtils.isServiceRunning(MusicService.class.getName(), context);
    	audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
		if(!running)return;
    	if(MusicService.djModeEnabled) {
    		startRandomSkip();
    	} else if(MusicService.shuffleMode) {
    		if(MusicService.playlist.size() > 0) {
    	    	// Any index from 0 to size-1 can come up, including the current one, so shuffle
    	    	// can replay the same song.
    	    	MusicService.currentIndex=new Random().nextInt(MusicService.playlist.size());
    	    	try {
    				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    	} else {
    		if(MusicService.playlist.size() > 0) {
    			// Wraps at the end: with 3 songs, index 2 goes back to 0 instead of 3.
    			if(MusicService.currentIndex < MusicService.playlist.size()-1) {
    				MusicService.currentIndex++;
        			try {
        				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
        			} catch(Exception e) {
        				e.printStackTrace();
        			}
    			} else {
    				MusicService.currentIndex=0;
        			try {
        				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
        			} catch(Exception e) {
        				e.printStackTrace();
        			}
    			}
    		}
    	}
		// Reached only when the service is running, and set even if the playlist was empty and no
		// index changed.
		PlayerState.paused=false;
	}
	
	public static void skipPrevious(Context context) {
		if(!MusicUtils.isServiceRunning(MusicService.class.getName(), context))return;
		audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		if(MusicService.djModeEnabled) {
			startRandomSkip();
		} else if(MusicService.shuffleMode) {
			if(MusicService.playlist.size() > 0) {
				MusicService.currentIndex=new Random().nextInt(MusicService.playlist.size());
				try {
    				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
    			} catch(Exception e) {
    				e.printStackTrace();
    			}
			}
		} else {
			if(MusicService.playlist.size() > 0) {
				// Wraps at the start: with 3 songs, index 0 goes to 2.
				if(MusicService.currentIndex > 0) {
					MusicService.currentIndex--;
	    			try {
	    				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
				} else {
					MusicService.currentIndex=MusicService.playlist.size()-1;
	    			try {
	    				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
				}
			}
		}
		PlayerState.paused=false;
	}
	
	private static void sendCommand(String value) {
		try {
			// what is 0 and the command string travels as the message object; if the handler is
			// not set yet, the exception is printed and the command is dropped.
			PlayerState.serviceHandler.sendMessage(PlayerState.serviceHandler.obtainMessage(0, value));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void startRandomSkip() {
	    // Handler() binds to the calling thread's Looper, so this must be called from a thread
	    // that has one.
	    handler = new Handler();
	    randomSkipTask = new Runnable() {
	    	@Override
	    	public void run() {
	    		// fade out, jump to a random song, then restore the volume
	    		int originalVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		int volume=originalVolume;
	    		// Starting one above volume lets the loop condition pass on its first check.
	    		int lastVolume=volume+1;
	    		// Lowers the volume one step at a time, re-reading the real level, until it is 0 or
	    		// stops dropping.
	    		while(volume > 0 && volume < lastVolume) {
		    		lastVolume=volume;
		    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume-1, 0);
		    		volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    		}
	    		// Only a non-empty playlist has a song to skip to.
	    		if(MusicService.playlist.size() > 0) {
	    			MusicService.currentIndex=new Random().nextInt(MusicService.playlist.size());
	    			try {
	    				PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
	    			} catch(Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    		handler.postDelayed(randomSkipTask, PlayerState.djTimeLimit * 1000);
            // originalVolume is read before the fade, so it still holds the starting level when
            // this restore runs 100 ms after the song change is posted.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
	    	    }
            }, 100); 
	    	}
	    };
	    randomSkipTask.run();
	    handler.removeCallbacks(randomSkipTask);
	}
	
}
