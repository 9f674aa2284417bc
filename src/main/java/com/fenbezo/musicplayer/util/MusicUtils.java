/*
 * Static helpers in four groups. The media queries read MediaStore through the context's
 * ContentResolver into Song, TrackInfo, QueueEntry or Video objects, close each cursor they open,
 * and give an empty list when a list query returns no cursor. The playback helpers change
 * MusicService's static fields, then either start the service or message PlayerState.mainHandler
 * so a running service picks up the change. The dialog helpers build AlertDialogs on the given
 * context, and after a change they call reloadSongs so the songs screen and the side menu counts
 * refresh. Several helpers reach MainScreen.instance directly, so they need that screen to exist.
 */
package com.fenbezo.musicplayer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.PlaylistAdapter;
import com.fenbezo.musicplayer.adapter.SongListAdapter;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.format.TimeFormatter;
import com.fenbezo.musicplayer.model.Playlist;
import com.fenbezo.musicplayer.model.Video;
import com.fenbezo.musicplayer.model.QueueEntry;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.model.TrackInfo;
import com.fenbezo.musicplayer.musicplay.LeftMenufragment;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.NowPlaying;
import com.fenbezo.musicplayer.musicplay.PlaylistsFragment;
import com.fenbezo.musicplayer.musicplay.SongsFragment;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.tracker.ActivityTracker;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;

/**
 * Media library queries (MediaStore through the app's ContentResolver), playback start helpers and
 * the song dialogs shared by the screens. Songs fill Song's slots as the whole app reads them:
 * id, title, artist, file path, duration text, playing mark, album, year, date added, display
 * name, selected mark, count, album id.
 */
public class MusicUtils {

    /**
     * The cover preview of the open edit dialog; the screens' onActivityResult sets the picked
     * image on it.
     */
    public static ImageView coverPreview;

    /**
     * Album art rows live under this base. Appending an album id addresses that album's art, which
     * is used for reading art, setting TrackInfo art and replacing a cover.
     */
    private static final String ALBUM_ART_URI = "content://media/external/audio/albumart";
    /**
     * Keeps only rows that the media store flags as music, leaving out audio such as ringtones,
     * whose IS_MUSIC is 0.
     */
    private static final String IS_MUSIC = MediaStore.Audio.Media.IS_MUSIC + " != 0";
    /**
     * Column order matters because querySongList reads by index: 0 is the id, 1 the title, 4 the
     * duration in milliseconds and 9 the album id.
     */
    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID};
    /**
     * queryCategory recognises this exact array by reference and then reads artist and first year
     * from indexes 3 and 4.
     */
    private static final String[] ALBUM_COLUMNS = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.FIRST_YEAR};
    private static final String[] ARTIST_COLUMNS = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
    private static final String[] GENRE_COLUMNS = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};

    // Service / playback
    // ----------------------------------------------------------------------------------------------------------

    public static boolean isServiceRunning(String className, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the match is on the full class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The service plays MusicService.playlist at currentIndex once it is created.
     */
    public static void startMusicService(Context context) {
        context.startService(new Intent(context, MusicService.class).setAction(PlayerState.actionStartForeground));
    }

    /**
     * Plays the already filled MusicService.playlist in shuffle mode from a random song and opens
     * the now playing screen. DJ mode and repeat are switched off.
     */
    public static void shufflePlaylist(Context context) {
        // With an empty playlist nothing changes and no screen opens. nextInt(0) would otherwise
        // throw IllegalArgumentException.
        if (MusicService.playlist.size() == 0) {
            return;
        }
        // Checked before any state changes, to choose between messaging a running service and
        // starting a new one.
        boolean serviceRunning = isServiceRunning(MusicService.class.getName(), context);
        if (!MusicService.shuffleMode) {
            MusicService.shuffleMode = true;
            // The toast shows only when shuffle was off before.
            Toast.makeText(context, R.string.shuffle_on, Toast.LENGTH_SHORT).show();
        }
        MusicService.djModeEnabled = false;
        MusicService.repeatSong = false;
        // Picks any index from 0 to size - 1, so 0 to 9 with 10 songs.
        MusicService.currentIndex = new Random().nextInt(MusicService.playlist.size());
        PlayerState.paused = false;
        if (serviceRunning) {
            PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
        } else {
            startMusicService(context);
        }
        ActivityTracker.startActivityNewTask(context, new Intent(context, NowPlaying.class));
    }

    /**
     * RemoteControlClient, which drives the lock screen controls, exists from Ice Cream Sandwich.
     */
    public static boolean isLockScreenSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * The splash screen only shows an interstitial ad, which needs a network connection.
     */
    public static boolean shouldShowSplash(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void openAppStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    // Songs
    // ----------------------------------------------------------------------------------------------------------

    private static ArrayList<Object> querySongList(Context context, Uri uri, String selection, String[] args, String sortOrder) {
        ArrayList<Object> songs = new ArrayList<Object>();
        // A null cursor yields an empty list. Each row's fields are read by position in
        // SONG_COLUMNS.
        Cursor c = context.getContentResolver().query(uri, SONG_COLUMNS, selection, args, sortOrder);
        if (c != null) {
            TimeFormatter formatter = new TimeFormatter();
            while (c.moveToNext()) {
                // The duration arrives in milliseconds and is stored as formatted text. Both marks
                // start false and the count starts as "0".
                songs.add(new Song(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        formatter.formatDuration(c.getLong(4)), false, c.getString(5), c.getString(6),
                        c.getString(7), c.getString(8), false, "0", c.getString(9)));
            }
            c.close();
        }
        return songs;
    }

    public static ArrayList<Object> getAllSongs(Context context) {
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, IS_MUSIC, null,
                MediaStore.Audio.Media.TITLE);
    }

    /**
     * All songs, newest first: the "Recently added" playlist.
     */
    public static ArrayList<Object> getRecentlyAdded(Context context) {
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, IS_MUSIC, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    /**
     * Songs of one album or artist (by id), composer (by name) or genre (by id).
     */
    public static ArrayList<Object> getSongs(Context context, String idOrName, String category) {
        // Genre songs come from the genre's members table, so genres take a separate path, and
        // idOrName must then parse as a long or NumberFormatException is thrown.
        if (category.equalsIgnoreCase("genres")) {
            return getGenreSongs(context, Long.parseLong(idOrName));
        }
        // Any category other than album, artist or genres matches on composer by name, so
        // "composer" with "Bach" selects COMPOSER = 'Bach'. Albums are sorted by track number and
        // the rest by title.
        String column = MediaStore.Audio.Media.COMPOSER;
        String sortOrder = MediaStore.Audio.Media.TITLE;
        if (category.equalsIgnoreCase("album")) {
            column = MediaStore.Audio.Media.ALBUM_ID;
            sortOrder = MediaStore.Audio.Media.TRACK;
        } else if (category.equalsIgnoreCase("artist")) {
            column = MediaStore.Audio.Media.ARTIST_ID;
        }
        // The value goes in as a bound argument, not into the selection text, so names with quotes
        // need no escaping.
        return querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, IS_MUSIC + " AND " + column + " = ?",
                new String[]{idOrName}, sortOrder);
    }

    public static ArrayList<Object> getGenreSongs(Context context, long genreId) {
        return querySongList(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), IS_MUSIC, null,
                MediaStore.Audio.Media.TITLE);
    }

    /**
     * Songs whose parent folder has this name, wherever the folder is.
     */
    public static ArrayList<Object> getFolderSongs(Context context, String folderName) {
        ArrayList<Object> songs = new ArrayList<Object>();
        // Runs the full song query and filters it in memory. Only the last folder name is
        // compared, so two folders called "Music" in different places merge into one list.
        for (Object song : getAllSongs(context)) {
            if (new File(((Song) song).getFilePath()).getParentFile().getName().equals(folderName)) {
                songs.add(song);
            }
        }
        return songs;
    }

    /**
     * @return null when no song has this id.
     */
    public static Song getSongById(Context context, long id) {
        // There is no IS_MUSIC filter here, so any audio row with this id is found.
        ArrayList<Object> songs = querySongList(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null);
        return songs.isEmpty() ? null : (Song) songs.get(0);
    }

    public static Bitmap getAlbumArt(Context context, String albumId) {
        try {
            // Any failure to open or read, such as an album without art, gives null. decodeStream
            // also gives null for data it cannot decode.
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(ALBUM_ART_URI + "/" + albumId));
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    // Albums, artists, genres, composers: TrackInfo rows (title = name, artUri = art, artist = subtitle)
    // ----------------------------------------------------------------------------------------------------------

    private static ArrayList<TrackInfo> queryCategory(Context context, Uri uri, String[] columns, String selection,
                                                      String[] args, String sortOrder) {
        ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
        Cursor c = context.getContentResolver().query(uri, columns, selection, args, sortOrder);
        if (c != null) {
            while (c.moveToNext()) {
                TrackInfo info = new TrackInfo();
                info.setId(c.getLong(0));
                info.setTitle(c.getString(1));
                // Only arrays with a third column carry a count: albums and artists, not genres.
                if (columns.length > 2) {
                    info.setCount(c.getString(2));
                }
                // Compared by reference, so only the ALBUM_COLUMNS constant itself, not an equal
                // copy, adds art, artist and year.
                if (columns == ALBUM_COLUMNS) {
                    info.setArtUri(ALBUM_ART_URI + "/" + info.getId());
                    info.setArtist(c.getString(3));
                    info.setReleaseDate(c.getString(4));
                }
                list.add(info);
            }
            c.close();
        }
        return list;
    }

    private static TrackInfo firstOrNull(ArrayList<TrackInfo> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    public static ArrayList<TrackInfo> queryAlbums(Context context) {
        return queryCategory(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS, null, null,
                MediaStore.Audio.Albums.ALBUM);
    }

    public static TrackInfo getAlbumInfo(Context context, String albumId) {
        return firstOrNull(queryCategory(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_COLUMNS,
                MediaStore.Audio.Albums._ID + " = ?", new String[]{albumId}, null));
    }

    public static ArrayList<TrackInfo> getArtists(Context context) {
        return queryCategory(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ARTIST_COLUMNS, null, null,
                MediaStore.Audio.Artists.ARTIST);
    }

    public static TrackInfo getArtistInfo(Context context, String artistId) {
        return firstOrNull(queryCategory(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ARTIST_COLUMNS,
                MediaStore.Audio.Artists._ID + " = ?", new String[]{artistId}, null));
    }

    /**
     * Only genres with at least one song are listed, as MainScreen counts them.
     */
    public static ArrayList<TrackInfo> getGenres(Context context) {
        ArrayList<TrackInfo> genres = new ArrayList<TrackInfo>();
        for (TrackInfo genre : queryCategory(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_COLUMNS,
                null, null, MediaStore.Audio.Genres.NAME)) {
            // One extra query per genre counts its members. Genres whose query gives no cursor or
            // no members are left out.
            Cursor members = context.getContentResolver().query(
                    MediaStore.Audio.Genres.Members.getContentUri("external", genre.getId()),
                    new String[]{MediaStore.Audio.Genres.Members._ID}, null, null, null);
            if (members != null) {
                if (members.getCount() > 0) {
                    // GENRE_COLUMNS has two columns, so queryCategory set no count and this member
                    // count is the only one.
                    genre.setCount(String.valueOf(members.getCount()));
                    genres.add(genre);
                }
                members.close();
            }
        }
        return genres;
    }

    public static TrackInfo getGenreInfo(Context context, String genreId) {
        return firstOrNull(queryCategory(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, GENRE_COLUMNS,
                MediaStore.Audio.Genres._ID + " = ?", new String[]{genreId}, null));
    }

    /**
     * Distinct composers of the music files with their song counts. Composers have no id: the
     * name stands for them.
     */
    public static ArrayList<TrackInfo> getComposers(Context context) {
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
        // Sorting by composer, together with LinkedHashMap keeping first-seen order, makes the
        // result alphabetical. Rows with no composer are skipped.
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.COMPOSER}, IS_MUSIC, null, MediaStore.Audio.Media.COMPOSER);
        if (c != null) {
            while (c.moveToNext()) {
                String composer = c.getString(0);
                if (composer != null) {
                    // Counts rows per name, so three songs by one composer give 3.
                    counts.put(composer, counts.containsKey(composer) ? counts.get(composer) + 1 : 1);
                }
            }
            c.close();
        }
        ArrayList<TrackInfo> composers = new ArrayList<TrackInfo>();
        for (String composer : counts.keySet()) {
            // No id is set. The title is the value that getSongs matches on for composers.
            TrackInfo info = new TrackInfo();
            info.setTitle(composer);
            info.setCount(String.valueOf(counts.get(composer)));
            composers.add(info);
        }
        return composers;
    }

    // Videos
    // ----------------------------------------------------------------------------------------------------------

    /**
     * One QueueEntry per video folder: name, bucket id as the url, number of videos as the index.
     */
    public static ArrayList<Object> loadVideoBuckets(Context context) {
        // Both maps are keyed by bucket id and keep the order of first appearance, which follows
        // the name sort.
        LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<String, Integer>();
        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME},
                null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                // Later rows of the same bucket write the same name again and add one to its
                // count.
                names.put(id, c.getString(1));
                counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
            }
            c.close();
        }
        ArrayList<Object> buckets = new ArrayList<Object>();
        for (String id : names.keySet()) {
            buckets.add(new QueueEntry(names.get(id), id, counts.get(id)));
        }
        return buckets;
    }

    /**
     * Video rows as VideoAdapter reads them: the duration as text, the size in bytes, the date
     * added in seconds, and url = the file Glide draws the thumbnail from.
     */
    public static ArrayList<Object> loadBucketVideos(Context context, String bucketId) {
        ArrayList<Object> videos = new ArrayList<Object>();
        Cursor c = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.SIZE, MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DATE_ADDED,
                        MediaStore.Video.Media.RESOLUTION},
                MediaStore.Video.Media.BUCKET_ID + " = ?", new String[]{bucketId}, MediaStore.Video.Media.TITLE);
        if (c != null) {
            TimeFormatter formatter = new TimeFormatter();
            while (c.moveToNext()) {
                // The file path is passed twice, as path and as url. kind, count and version are
                // 0, and size and date added stay the raw column text.
                videos.add(new Video(0, c.getString(0), c.getString(1), formatter.formatDuration(c.getLong(2)),
                        c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(1), 0, 0));
            }
            c.close();
        }
        return videos;
    }

    // Song dialogs and actions
    // ----------------------------------------------------------------------------------------------------------

    public static void addToPlaylist(Context context, Song song) {
        ArrayList<Object> songs = new ArrayList<Object>();
        // Wrapping one song in a list lets both overloads share choosePlaylist. The song is also
        // passed so that a new playlist can be made from it alone.
        songs.add(song);
        choosePlaylist(context, songs, song);
    }

    public static void addToPlaylist(Context context, ArrayList<Object> songs) {
        choosePlaylist(context, songs, null);
    }

    /**
     * Lists "new playlist" and the saved playlists (not the built-in "Recently added" and "Most
     * played"). A new playlist is made by MainScreen's dialog for one song when song is set, for
     * the whole list otherwise.
     */
    private static void choosePlaylist(final Context context, final ArrayList<Object> songs, final Song song) {
        final ArrayList<String> names = new ArrayList<String>();
        names.add(context.getString(R.string.new_playlist));
        for (Object playlist : MusicDatabase.getInstance(context).getPlaylists()) {
            String name = ((Playlist) playlist).getName();
            // Names are compared ignoring case, so "most played" is hidden as well.
            if (!name.equalsIgnoreCase("Recently added") && !name.equalsIgnoreCase("Most played")) {
                names.add(name);
            }
        }
        new AlertDialog.Builder(context).setTitle(R.string.add_to_playlist)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 is "new playlist", so names.get(which) lines up with the tapped
                        // row for every other row. This row needs MainScreen.instance to be set.
                        if (which == 0) {
                            if (song != null) {
                                MainScreen.instance.showNewPlaylistDialog(context, song);
                            } else {
                                MainScreen.instance.showNewPlaylistDialogForSongs(context, songs);
                            }
                            return;
                        }
                        for (Object o : songs) {
                            Song s = (Song) o;
                            // Each song is added to the chosen playlist by name with all its
                            // fields. The toast counts the songs offered, so 5 songs give "5"
                            // before the message.
                            MusicDatabase.getInstance(context).addSongToPlaylist(names.get(which), s.getId(),
                                    s.getTitle(), s.getArtist(), s.getFilePath(), s.getDuration(), s.getAlbum(), s.getYear(),
                                    s.getDateAdded(), s.getFileName(), s.getAlbumId());
                        }
                        Toast.makeText(context, songs.size() + " " + context.getString(R.string.songs_added_to_playlist),
                                Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Edits title, artist and album in the media store and in the Song. A cover picked with the
     * button (request code PlayerState.pickCoverRequestCode; the screen keeps its path in
     * SongListAdapter.lastSearch) becomes the album's art.
     */
    public static void editSong(final Context context, final Song song) {
        // Cleared first so that a cover picked for an earlier dialog is not applied to this song.
        SongListAdapter.lastSearch = null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 120 dp converted to pixels, so on a density of 2.0 the preview is 240 px square.
        int size = (int) (120 * context.getResources().getDisplayMetrics().density);
        coverPreview = new ImageView(context);
        MainScreen.loadAlbumArt(context, coverPreview, song.getAlbumId());
        layout.addView(coverPreview, new LinearLayout.LayoutParams(size, size));
        Button pickCover = new Button(context);
        pickCover.setText(R.string.choose_cover);
        pickCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).startActivityForResult(
                        new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PlayerState.pickCoverRequestCode);
            }
        });
        layout.addView(pickCover);
        final EditText title = addField(layout, R.string.title, song.getTitle());
        final EditText artist = addField(layout, R.string.artist, song.getArtist());
        final EditText album = addField(layout, R.string.album, song.getAlbum());
        new AlertDialog.Builder(context).setTitle(R.string.edit).setView(layout)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ContentResolver resolver = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.TITLE, title.getText().toString());
                        values.put(MediaStore.Audio.Media.ARTIST, artist.getText().toString());
                        values.put(MediaStore.Audio.Media.ALBUM, album.getText().toString());
                        // Updates only the media store row with this song's id, since the
                        // selection is null and the id is in the uri.
                        resolver.update(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                song.getId()), values, null, null);
                        if (SongListAdapter.lastSearch != null) {
                            // Deletes the album's current art row, then inserts a row that links
                            // album_id to the picked image path.
                            resolver.delete(Uri.parse(ALBUM_ART_URI + "/" + song.getAlbumId()), null, null);
                            ContentValues art = new ContentValues();
                            art.put("album_id", song.getAlbumId());
                            art.put(MediaStore.MediaColumns.DATA, SongListAdapter.lastSearch);
                            resolver.insert(Uri.parse(ALBUM_ART_URI), art);
                        }
                        // The Song in memory is updated too, so lists holding it show the new text
                        // once reloadSongs redraws them.
                        song.setTitle(title.getText().toString());
                        song.setArtist(artist.getText().toString());
                        song.setAlbum(album.getText().toString());
                        reloadSongs();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private static EditText addField(LinearLayout layout, int hint, String text) {
        EditText field = new EditText(layout.getContext());
        field.setHint(hint);
        field.setText(text);
        layout.addView(field);
        return field;
    }

    public static void showSongDetails(Context context, Song song) {
        String dateAdded = song.getDateAdded();
        try {
            // DATE_ADDED is in seconds and Date takes milliseconds, so 1,000,000,000 s becomes
            // 1,000,000,000,000 ms. The pattern uses the default locale, and a value that does not
            // parse is shown as its raw text.
            dateAdded = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm").format(new Date(Long.parseLong(song.getDateAdded()) * 1000L));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String details = context.getString(R.string.title) + ": " + song.getTitle()
                + "\n" + context.getString(R.string.artist) + ": " + song.getArtist()
                + "\n" + context.getString(R.string.album) + ": " + song.getAlbum()
                + "\n" + context.getString(R.string.details_duration) + ": " + song.getDuration()
                + "\n" + context.getString(R.string.year) + ": " + song.getYear()
                + "\n" + context.getString(R.string.details_date_added) + ": " + dateAdded
                + "\n" + context.getString(R.string.file_name) + ": " + song.getFileName()
                + "\n" + context.getString(R.string.details_path) + ": " + song.getFilePath();
        new AlertDialog.Builder(context).setTitle(R.string.song_details).setMessage(details)
                .setNegativeButton(R.string.ok, null).show();
    }

    /**
     * Asks first. Only when the file is gone are its media store row, its playlist entries and
     * its places in the given list, PlayerState.items and the playing list removed.
     */
    public static void deleteSong(final Context context, final Song song, final ArrayList<Object> list,
                                  final int position, final PlaylistAdapter adapter) {
        new AlertDialog.Builder(context).setTitle(R.string.song_delete)
                .setMessage(context.getString(R.string.delete_part1) + " " + song.getTitle() + " "
                        + context.getString(R.string.delete_part2))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the file cannot be deleted, a toast says so and nothing else changes.
                        if (!SongListAdapter.deleteFile(context, new File(song.getFilePath()))) {
                            Toast.makeText(context, context.getString(R.string.not_deleted), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        context.getContentResolver().delete(ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId()), null, null);
                        MusicDatabase.getInstance(context).removeSongByPath(song.getFilePath());
                        // position must index list. The row is removed there by position, then the
                        // song is removed by path from the other lists.
                        list.remove(position);
                        // A queue row removed before the current song moves it up by one.
                        if (list == MusicService.playlist && position < MusicService.currentIndex) {
                            MusicService.currentIndex--;
                        }
                        // removeByPath drops only the first match. When list is the playlist
                        // itself, the song is already gone from it, so that call finds it only if
                        // the path was there twice.
                        removeByPath(PlayerState.items, song.getFilePath());
                        removeByPath(MusicService.playlist, song.getFilePath());
                        adapter.notifyDataSetChanged();
                        Toast.makeText(context, context.getString(R.string.delete_part1) + song.getTitle() + " "
                                + context.getString(R.string.delete_part2), Toast.LENGTH_SHORT).show();
                        reloadSongs();
                        if (NowPlaying.instance != null) {
                            NowPlaying.reloadSongDisplay();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private static void removeByPath(ArrayList<Object> songs, String path) {
        for (int i = 0; i < songs.size(); i++) {
            // Entries that are not Song are skipped, and the loop stops after the first match.
            if (songs.get(i) instanceof Song && ((Song) songs.get(i)).getFilePath().equals(path)) {
                songs.remove(i);
                return;
            }
        }
    }

    /**
     * Asks the media scanner to look at external storage again.
     */
    public static void scanMedia() {
        // Needs MainScreen.instance to be set. The broadcast names the root of external storage.
        MainScreen.instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
    }

    // Refreshers
    // ----------------------------------------------------------------------------------------------------------

    /**
     * Redraws the songs screen and updates the songs count of the side menu.
     */
    public static void reloadSongs() {
        if (SongsFragment.adapter != null) {
            SongsFragment.adapter.notifyDataSetChanged();
        }
        if (MainScreen.instance != null) {
            // The count comes from a fresh full query of the media store, run on the calling
            // thread.
            setSliderCount("songs", getAllSongs(MainScreen.instance).size());
        }
    }

    /**
     * Redraws the playlists screen and updates the playlists count of the side menu.
     */
    public static void reloadPlaylists() {
        if (PlaylistsFragment.adapter != null) {
            PlaylistsFragment.adapter.notifyDataSetChanged();
        }
        if (MainScreen.instance != null) {
            setSliderCount("playlists", MusicDatabase.getInstance(MainScreen.instance).getPlaylists().size());
        }
    }

    private static void setSliderCount(String key, int count) {
        // A null result from findSliderItem leaves nothing to update.
        Snapshot item = MainScreen.findSliderItem(key);
        if (item != null) {
            // The count is shown as text in the entry's detail. The menu list then redraws if its
            // adapter exists.
            item.setDetail(String.valueOf(count));
            if (LeftMenufragment.sliderAdapter != null) {
                LeftMenufragment.sliderAdapter.notifyDataSetChanged();
            }
        }
    }
}
