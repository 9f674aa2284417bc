package com.fenbezo.musicplayer;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mediastore.MediaStoreProvider;

/** Puts a folder of media files on the Robolectric device: the media-store stand-in and the player shadows. */
public class MediaLibrary {
    private static final PausedExecutorService background = new PausedExecutorService();

    /** Runs the app's background tasks and the main thread's work until both are done. */
    public static void settle() {
        do {
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0);
        ShadowLooper.idleMainLooper();
    }

    /** Registers the media store for the folder and makes each of its files playable. */
    public static MediaStoreProvider install(File dir) {
        ShadowPausedAsyncTask.overrideExecutor(background);
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.scan(dir);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "duration", "title", "artist", "album"}, null, null, null);
        while (c.moveToNext()) {
            String path = c.getString(0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(c.getInt(1), 0));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, c.getString(2));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, c.getString(3));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, c.getString(4));
        }
        c.close();
        c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"}, null, null, null);
        while (c.moveToNext()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getString(0)),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        c.close();
        return provider;
    }

    /** Writes a silent MP3 of the given length with these tags (title, artist, album, genre, composer, year). */
    public static File song(File dir, String name, int seconds, String... tags) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        for (int i = 0; i < seconds * 10000 / 261; i++) {
            out.write(frame);
        }
        out.close();
        AudioFile audio = AudioFileIO.read(f);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.COMPOSER, FieldKey.YEAR};
        for (int i = 0; i < tags.length; i++) {
            tag.setField(keys[i], tags[i]);
        }
        audio.commit();
        return f;
    }

    /** Writes a file with a video's name: the media store lists it by name, size and folder. */
    public static File video(File dir, String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[1024]);
        out.close();
        return f;
    }
}
