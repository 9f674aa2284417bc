/*
 * Holds process-wide static state shared by the player's screens and service: handlers, intent
 * action names, preference keys, media lists and two MediaPlayer instances. The fields are plain
 * mutable statics with no locking, so any reader sees whatever was last written. Values last only
 * as long as the process; each list starts empty when the class loads.
 */
package com.fenbezo.musicplayer.util;

import android.media.MediaPlayer;
import android.os.Handler;

import com.fenbezo.musicplayer.model.SongRating;
import com.fenbezo.musicplayer.model.TrackInfo;

import java.util.ArrayList;

public class PlayerState {

    //Handlers
    public static Handler mainHandler;
    /**
     * Like mainHandler, starts null and must be assigned before it is used.
     */
    public static Handler serviceHandler;
    public static Handler videoHandler;

    // Intent
    // ----------------------------------------------------------------------------------------------------------
    public static String actionMain = "com.fenbezo.musicplayer.action.main";
    /**
     * Every action carries the package prefix; a sender and its receiver must use the same
     * constant for an intent to match.
     */
    public static String actionInit = "com.fenbezo.musicplayer.action.init";
    public static String actionPrev = "com.fenbezo.musicplayer.action.prev";
    public static String actionPlay = "com.fenbezo.musicplayer.action.play";
    public static String actionPause = "com.fenbezo.musicplayer.action.pause";
    public static String actionNext = "com.fenbezo.musicplayer.action.next";
    public static String actionStartForeground = "com.fenbezo.musicplayer.action.startforeground";
    public static String actionStopForeground="com.fenbezo.musicplayer.action.stopforeground";
    /**
     * SettingActivity sets this to true in onResume and false in onPause.
     */
    public static boolean appVisible=true;

    //Preferences
    // ----------------------------------------------------------------------------------------------------------
    public static String sharedPreferenceName = "sharedpreference";
    /**
     * Key under which the selected list is stored in the preferences named by
     * sharedPreferenceName.
     */
    public static String selectedListKey = "selected_list";

    //Settings
    // ----------------------------------------------------------------------------------------------------------
    public static int menuEditMode = 0;
    public static int pickCoverRequestCode = 1;
    public static int djTimeLimit = 60;

    //Lists
    // ----------------------------------------------------------------------------------------------------------
    public static ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Lists hold Object so mixed element types can share one list; callers must cast what they
     * read.
     */
    public static ArrayList<Object> queue = new ArrayList<Object>();
    public static ArrayList<Object> bucketVideos = new ArrayList<Object>();

    public static ArrayList<TrackInfo> artistList = new ArrayList<TrackInfo>();
    public static ArrayList<TrackInfo> albumList = new ArrayList<TrackInfo>();
    public static ArrayList<TrackInfo> composerList = new ArrayList<TrackInfo>();
    public static ArrayList<TrackInfo> genreList = new ArrayList<TrackInfo>();

    public static ArrayList<Object> playlists = new ArrayList<Object>();
    public static ArrayList<Object> folders = new ArrayList<Object>();
    public static ArrayList<Object> videoBuckets = new ArrayList<Object>();
    public static ArrayList<Object> searchItems = new ArrayList<Object>();

    public static ArrayList<SongRating> ratings = new ArrayList<SongRating>();
    public static ArrayList<Object> djSongs = new ArrayList<Object>();

    //Player
    // ----------------------------------------------------------------------------------------------------------
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Both players are created when the class first loads, so they exist before any screen or
     * service touches them.
     */
    public static MediaPlayer secondaryMediaPlayer = new MediaPlayer();
    public static boolean crossfading = false;
    /**
     * Starts true, so nothing counts as playing until a player is started.
     */
    public static boolean paused = true;
    public static int videoIndex = 0;

}
