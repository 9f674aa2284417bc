/*
 * Drag-sort playlist fragment: onCreateView inflates a DragSortListView driven by a controller,
 * then onActivityCreated attaches the drop listener and loadPlaylist binds an adapter over
 * MusicService.playlist. After each drop, the listener recomputes MusicService.currentIndex so it
 * stays on the playing song, and shows the 1-based position in NowPlaying.songNumberText.
 * updateSelection moves the playing flag between two indices for subclasses.
 */
package com.fenbezo.musicplayer.demodslv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.PlaylistAdapter;
import com.fenbezo.musicplayer.adapter.SongListAdapter;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.service.MusicService;

/**
 * Drag-sortable list over MusicService.playlist. The Song playing flag marks the playing song,
 * and drops keep currentIndex on that same song.
 */
@SuppressLint("ValidFragment")
public class PlaylistFragment extends ListFragment {

	private DragSortListView listView;
	/**
	 * Package-visible so subclasses can refresh it; it stays null when loadPlaylist finds no song
	 * at currentIndex.
	 */
	PlaylistAdapter adapter;
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = true;
    public boolean dragEnabled = true;
    public static boolean reordered;
    /**
     * Copy of MusicService.currentIndex taken when the list loads; updateSelection also clears the
     * playing flag at this index.
     */
    int currentIndex;
    
    
    public void loadPlaylist() {
		currentIndex=MusicService.currentIndex;
		// An empty playlist, or an index past its end, binds no adapter, so the list stays empty.
		if(MusicService.playlist.size() > MusicService.currentIndex) {
		// mark the song that is currently playing
		((Song)MusicService.playlist.get(MusicService.currentIndex)).setPlaying(true);
		adapter = new PlaylistAdapter(getActivity(), R.layout.playlistadapter, MusicService.playlist);
		setListAdapter(adapter);
		}
	}



	/**
     * Creates the controller that drags list items by their drag handle.
     */

public DragSortController createController(DragSortListView list) {
       int touchId = R.id.drag_handle;
       DragSortController dragController = new DragSortController(list);
       dragController.setDragHandleId(touchId);
      // removeEnabled and dragStartMode are read only here, when onCreateView builds the
      // controller, so changing them later does not affect an existing list.
      dragController.setRemoveEnabled(removeEnabled);
      dragController.setDragInitMode(dragStartMode);
       return dragController;
    }

    private DragSortController dragController;

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            listView = (DragSortListView) inflater.inflate(R.layout.dslv_fragment_main, container, false);
            dragController = createController(listView);
            // One controller serves as both float view manager and touch listener, so drags follow
            // its handle and start-mode settings.
            listView.setFloatViewManager(dragController);
            listView.setOnTouchListener(dragController);
            listView.setDragEnabled(dragEnabled);
            return listView;
    }
   
   public void updateSelection(int previous,int current) {
			// Any failure, such as an index out of range or a null adapter, is printed and leaves
			// the remaining flag updates undone.
			try {
			SongListAdapter.instance.notifyDataSetChanged();
			((Song)MusicService.playlist.get(this.currentIndex)).setPlaying(false);
			((Song)MusicService.playlist.get(previous)).setPlaying(false);
			 ((Song)MusicService.playlist.get(current)).setPlaying(true);    
			 adapter.notifyDataSetChanged(); 
			} catch(Exception e) {
				e.printStackTrace();
			}
   }
   
   private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                    @Override
                    public void drop(int from, int to) {
                            // Dropping a row where it started changes nothing and does not set
                            // reordered.
                            if (from != to) {
                    				Song item = (Song) adapter.getItem(from);
                    				adapter.remove(item);
                    				adapter.insert(item, to);
                    				int index=MusicService.currentIndex;
                    				// Checked after the adapter move; a playing song at either
                    				// end is the playing one, so its new slot becomes
                    				// currentIndex.
                    				Song currentFrom=(Song) MusicService.playlist.get(from);
                    				Song currentTo=(Song) MusicService.playlist.get(to);
                    			if(currentFrom.isPlaying()) {
                    				 MusicService.currentIndex=from;
                    				 // The shown position is 1-based; for example, index 0 of 10
                    				 // songs shows 1/10.
                    				 NowPlaying.songNumberText.setText((from+1)+"/"+MusicService.playlist.size());	
                    			} else if(currentTo.isPlaying()) {
                    				MusicService.currentIndex=to;
                    				NowPlaying.songNumberText.setText((to+1)+"/"+MusicService.playlist.size());
                    			} else if( (to < index && from < index)	|| (to > index && from > index) ) {
                        		// do nothing
                    			} else if( from < index ) {
                    				// moved a song from before to after the current song
                    				index=index-1;
                    				// Example: with currentIndex 3, a song dragged from 1 to 5, or
                    				// from 1 to 3, makes the current song slide up to index 2.
                    				MusicService.currentIndex=index;
                        			NowPlaying.songNumberText.setText((index+1)+"/"+MusicService.playlist.size());
                    			} else if( from > index ) {
                    			// moved a song from after to before the current song
                    				index=index+1;
                    				// Example: with currentIndex 3, a song dragged from 5 to 1
                    				// pushes the current song down to index 4, while a drag from 0
                    				// to 2 hits the both-before case and leaves it at 3.
                    				MusicService.currentIndex=index;
                        			NowPlaying.songNumberText.setText((index+1)+"/"+MusicService.playlist.size());
                    			}
                    			reordered=true;
                            }
                    }
            };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (DragSortListView) getListView();
       
        
        
        // The listener is attached before loadPlaylist binds the adapter it uses.
        listView.setDropListener(dropListener);
        loadPlaylist();
    }
}
