/*
 * Stand-in for the device's media store (the "media" content provider of a phone), for running the app
 * under Robolectric, which has none. It is never declared in the app's manifest: a test or the start
 * command registers it for the authority "media" and fills it by scanning a folder. Audio tags are read
 * with jaudiotagger; albums, artists and genres are grouped from the tags; videos and images by file. Like the
 * device's scanner, it answers ACTION_MEDIA_SCANNER_SCAN_FILE by dropping the rows of files that are gone.
 */
package mediastore;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO_COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT,"
            + " artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT,"
            + " composer TEXT, genre TEXT, genre_id INTEGER, year INTEGER, track INTEGER, duration INTEGER,"
            + " _display_name TEXT, date_added INTEGER, date_modified INTEGER, _size INTEGER, mime_type TEXT,"
            + " is_music INTEGER, bucket_id INTEGER, bucket_display_name TEXT";
    private static final String FILE_COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
            + " _display_name TEXT, duration INTEGER, _size INTEGER, mime_type TEXT, date_added INTEGER,"
            + " bucket_id INTEGER, bucket_display_name TEXT, resolution TEXT, album TEXT, artist TEXT";

    private SQLiteDatabase db;
    private final Map<String, Integer> albumIds = new HashMap<String, Integer>();
    private final Map<String, Integer> artistIds = new HashMap<String, Integer>();
    private final Map<String, Integer> genreIds = new HashMap<String, Integer>();

    @Override
    public boolean onCreate() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (" + AUDIO_COLUMNS + ")");
        db.execSQL("CREATE TABLE video (" + FILE_COLUMNS + ")");
        db.execSQL("CREATE TABLE images (" + FILE_COLUMNS + ")");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT a.album_id AS _id, a.album_id AS album_id, album, album_key,"
                + " artist, artist_id, count(*) AS numsongs, min(year) AS minyear, max(year) AS maxyear,"
                + " art._data AS album_art FROM audio a LEFT JOIN album_art art ON art.album_id = a.album_id"
                + " GROUP BY a.album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW members AS SELECT *, _id AS audio_id FROM audio");
        IntentFilter scanFile = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFile.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's file is ignored here: this only drops rows whose file is gone and
                // adds nothing new, while the device's scanner reads the named file into the
                // store.
                dropMissingFiles();
            }
        }, scanFile, Context.RECEIVER_EXPORTED);
        return true;
    }

    /** Removes the rows whose file no longer exists, as the device's scanner does. */
    private void dropMissingFiles() {
        for (String table : new String[]{"audio", "video", "images"}) {
            Cursor c = db.query(table, new String[]{"_id", "_data"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (!new File(c.getString(1)).exists()) {
                    db.delete(table, "_id = ?", new String[]{c.getString(0)});
                }
            }
            c.close();
        }
    }

    /** Adds every media file below dir, as the device's scanner does. */
    public void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else {
                addFile(f);
            }
        }
    }

    private void addFile(File f) {
        String name = f.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_size", f.length());
        v.put("date_added", f.lastModified() / 1000);
        v.put("bucket_id", f.getParent().toLowerCase(Locale.US).hashCode());
        v.put("bucket_display_name", f.getParentFile().getName());
        if (ext.matches("mp3|m4a|ogg|flac|wav|wma|aac")) {
            v.put("mime_type", "audio/" + ext);
            addAudio(f, v);
        } else if (ext.matches("mp4|3gp|mkv|avi|webm")) {
            v.put("mime_type", "video/" + ext);
            db.insert("video", null, v);
        } else if (ext.matches("jpg|jpeg|png")) {
            v.put("mime_type", "image/" + ext);
            db.insert("images", null, v);
        }
    }

    private void addAudio(File f, ContentValues v) {
        String artist = "<unknown>", album = f.getParentFile().getName(), genre = null;
        v.put("date_modified", f.lastModified() / 1000);
        v.put("is_music", 1);
        v.put("duration", 0);
        Artwork art = null;
        try {
            AudioFile af = AudioFileIO.read(f);
            v.put("duration", (long) (af.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = af.getTag();
            if (tag != null) {
                if (!tag.getFirst(FieldKey.TITLE).isEmpty()) {
                    v.put("title", tag.getFirst(FieldKey.TITLE));
                }
                artist = valueOr(tag.getFirst(FieldKey.ARTIST), artist);
                album = valueOr(tag.getFirst(FieldKey.ALBUM), album);
                genre = valueOr(tag.getFirst(FieldKey.GENRE), null);
                v.put("composer", valueOr(tag.getFirst(FieldKey.COMPOSER), null));
                v.put("year", number(tag.getFirst(FieldKey.YEAR)));
                v.put("track", number(tag.getFirst(FieldKey.TRACK)));
                art = tag.getFirstArtwork();
            }
        } catch (Exception e) {
            // A file the tag reader can't parse is still listed, under its file name.
        }
        // Keys here are plain lower case, but the device's provider builds its title, artist and
        // album keys with MediaStore.Audio.keyFor, a collation key, so sorting or matching on
        // these columns can differ.
        v.put("title_key", v.getAsString("title").toLowerCase(Locale.US));
        v.put("artist", artist);
        v.put("artist_key", artist.toLowerCase(Locale.US));
        v.put("artist_id", idFor(artistIds, artist));
        v.put("album", album);
        v.put("album_key", album.toLowerCase(Locale.US));
        int albumId = idFor(albumIds, album);
        v.put("album_id", albumId);
        if (genre != null) {
            Integer genreId = genreIds.get(genre);
            if (genreId == null) {
                genreId = idFor(genreIds, genre);
                ContentValues g = new ContentValues();
                g.put("_id", genreId);
                g.put("name", genre);
                db.insert("genres", null, g);
            }
            v.put("genre", genre);
            v.put("genre_id", genreId);
        }
        db.insert("audio", null, v);
        if (art != null && art.getBinaryData() != null) {
            try {
                File out = File.createTempFile("albumart" + albumId, ".jpg");
                FileOutputStream os = new FileOutputStream(out);
                os.write(art.getBinaryData());
                os.close();
                ContentValues a = new ContentValues();
                a.put("album_id", albumId);
                a.put("_data", out.getAbsolutePath());
                db.insertWithOnConflict("album_art", null, a, SQLiteDatabase.CONFLICT_IGNORE);
            } catch (java.io.IOException e) {
                // No cover then.
            }
        }
    }

    private static String valueOr(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private static Integer number(String value) {
        try {
            return Integer.valueOf(value.replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int idFor(Map<String, Integer> ids, String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    /** The table or view a media URI names, the column its trailing number selects, and that number. */
    private String[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 1 ? s.get(1) : "";
        String table = s.size() > 2 ? s.get(2) : "media";
        String id = s.size() > 3 ? s.get(3) : null;
        if (kind.equals("video") || kind.equals("images")) {
            return new String[]{kind, "_id", id};
        }
        if (table.equals("genres") && s.size() > 4 && s.get(4).equals("members")) {
            return new String[]{"members", "genre_id", id};
        }
        if (table.equals("albumart")) {
            return new String[]{"album_art", "album_id", id};
        }
        return new String[]{table.equals("media") ? "audio" : table, "_id", id};
    }

    /** The selection narrowed to the URI's row, its value first among the arguments. */
    private static String where(String[] t, String selection) {
        String w = t[2] != null ? t[1] + " = ?" : null;
        if (selection == null || selection.isEmpty()) {
            return w;
        }
        return w == null ? selection : w + " AND (" + selection + ")";
    }

    private static String[] args(String[] t, String[] selectionArgs) {
        if (t[2] == null) {
            return selectionArgs;
        }
        String[] all = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        all[0] = t[2];
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return db.query(t[0], projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(target(uri)[0], null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        // A delete through a genre's members URI removes the audio rows themselves, whereas the
        // device's provider removes only their membership in that genre; update below likewise
        // changes the audio rows.
        return db.delete(t[0].equals("members") ? "audio" : t[0], where(t, selection), args(t, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return db.update(t[0].equals("members") ? "audio" : t[0], values, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String[] t = target(uri);
        Cursor c = db.query(t[0], new String[]{"_data"}, where(t, null), args(t, null), null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The file is always opened read-only, whatever mode is asked for, so writes through this
        // provider fail, unlike the device's provider, which honours write modes.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, where the device's provider names one for its
        // media URIs, so ContentResolver.getType returns null here.
        return null;
    }
}
