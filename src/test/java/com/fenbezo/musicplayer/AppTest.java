package com.fenbezo.musicplayer;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.forgroundConfig.MyApplication;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.util.PlayerState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Base of the app's tests: a fresh device for each test, as far as the app's process-wide state goes. */
public abstract class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected File music;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        music = temp.newFolder("Music");
        Field db = MusicDatabase.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // Glide's loads of the same Uri (album art) would join a job of an earlier test that never ends.
        Method glide = Glide.class.getDeclaredMethod("tearDown");
        glide.setAccessible(true);
        glide.invoke(null);
        MusicService.playlist = new java.util.ArrayList<Object>();
        MusicService.currentIndex = 0;
        PlayerState.items.clear();
        PlayerState.paused = true;
        MyApplication.lastActiveMinute = System.currentTimeMillis() / 60000;
    }
}
