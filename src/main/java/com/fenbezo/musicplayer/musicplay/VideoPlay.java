package com.fenbezo.musicplayer.musicplay;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.Video;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.util.PlayerState;

/**
 * Full-screen video player for the Video entry in PlayerState.bucketVideos chosen by the "position"
 * extra. getPath() is passed as the video path, and finishing a video moves on through
 * bucketVideos.
 */
public class VideoPlay extends Activity {

	public VideoView videoView;
	int savedPosition;
	Video currentItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		int i = intent.getIntExtra("position", 0);
		PlayerState.videoIndex = i;
		// The entry at this index must be a Video or the cast throws. A missing extra selects
		// index 0.
		currentItem = (Video) PlayerState.bucketVideos.get(i);
		setContentView(R.layout.videoplay);
		ActivityTracker.trackActivity(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		videoView = (VideoView) findViewById(R.id.videoView);
		// After recreation, such as a rotation, playback resumes from the position saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			savedPosition = savedInstanceState.getInt("pos");
			videoView.setVideoPath(currentItem.getPath());
			MediaController mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			videoView.requestFocus();
			videoView.seekTo(savedPosition);
			videoView.start();
		} else {
			playVideo(currentItem.getPath());
		}
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {

				playNext();
			}
		});
		// Each onCreate replaces the shared handler; a message plays bucketVideos[videoIndex].
		PlayerState.videoHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				String video = ((Video) PlayerState.bucketVideos.get(
						PlayerState.videoIndex)).getPath();
				try {
					playVideo(video);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		savedPosition = videoView.getCurrentPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// savedPosition is 0 on a fresh start, so this seeks to the beginning; after a pause it is
		// where the video was left.
		videoView.seekTo(savedPosition);
	}

	@Override
	protected void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		outstate.putInt("pos", videoView.getCurrentPosition());
	}

	public void playVideo(String videopath) {

		videoView.setVideoPath(videopath);
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
		videoView.start();
	}

	void playNext() {
		if (PlayerState.bucketVideos.size() > 0) {
			// Advances through bucketVideos and wraps to 0 after the last entry.
			if (PlayerState.videoIndex < PlayerState.bucketVideos.size() - 1) {
				PlayerState.videoIndex += 1;
				PlayerState.videoHandler.sendMessage(PlayerState.videoHandler
						.obtainMessage());
			} else {
				PlayerState.videoIndex = 0;
				PlayerState.videoHandler.sendMessage(PlayerState.videoHandler
						.obtainMessage());
			}
		}
	}

	/**
	 * Values 1..8 drop by 1 and values from 10 up drop by 2; 0, negatives and 9 are returned
	 * unchanged. For example 5 gives 4, 12 gives 10, and 9 gives 9.
	 */
	private int toPlaylistIndex(int fragmentIndex) {
		if (fragmentIndex <= 0) {
			return fragmentIndex;
		} else if (fragmentIndex > 0 && fragmentIndex < 9) {
			return fragmentIndex - 1;
		} else if (fragmentIndex > 9) {
			return fragmentIndex - 2;
		} else {
			return fragmentIndex;
		}
	}

}
