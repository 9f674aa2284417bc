/*
 * Exercises the main screen's first-run and menu flows under Robolectric: the language prompt, the
 * two-step showcase tour, settings, hiding left-menu entries, web search sites, the in-app browser
 * and its downloads, right-menu links, and the splash shown after time away. Before each test,
 * device() clears the static left-menu header and installs the media library; start() marks the
 * language prompt done and chooses whether the tour shows. Helpers search view trees by type and
 * text, read the tour's private target by reflection, and act on the dialog shown last, idling the
 * main looper between steps so posted work has run. Several checks read static state of MainScreen
 * and LeftMenufragment, such as sliderItems, instance, titleLayout and searchUrl.
 */
package com.fenbezo.musicplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.forgroundConfig.ForegroundMonitor;
import com.fenbezo.musicplayer.forgroundConfig.MyApplication;
import com.fenbezo.musicplayer.model.Attribute;
import com.fenbezo.musicplayer.model.Snapshot;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.musicplay.AddSongsToPlaylistScreen;
import com.fenbezo.musicplayer.musicplay.DownloadScreen;
import com.fenbezo.musicplayer.musicplay.LeftMenufragment;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.settings.SettingActivity;
import com.fenbezo.musicplayer.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends AppTest {
    SharedPreferences prefs;

    @Before
    public void device() {
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clears the static header an earlier test's screen left behind.
        LeftMenufragment.header = null;
        MediaLibrary.install(music);
    }

    MainScreen start(boolean tour) {
        // firsttime false skips the language prompt; firsttime2 chooses whether the tour appears.
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", tour).commit();
        return Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first and root first, returning the first view of the type whose text matches, or
     * null; a null text matches any view, and when a text is given the type must be a TextView or
     * a subclass of it.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * target is private in MaterialShowcaseView, so reflection is the only way to learn which view
     * the tour step highlights.
     */
    static Object target(MaterialShowcaseView tour) throws Exception {
        Field f = MaterialShowcaseView.class.getDeclaredField("target");
        f.setAccessible(true);
        return f.get(tour);
    }

    /** Taps an entry of the list dialog shown last. */
    static void choose(int row) {
        // Idles first so the dialog the last action posted is showing, then taps position row with
        // row as its id.
        idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
        idle(100);
    }

    /** Taps "yes" on the support AlertDialog shown last. */
    static void yes() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Shows through ShadowDialog, which also tracks the support dialog this casts to.
        idle(0);
    }

    static List<String> menu() {
        List<String> labels = new ArrayList<String>();
        // Labels of the left-menu entries MainScreen currently shows, in order.
        for (Snapshot item : MainScreen.sliderItems) labels.add(item.getLabel());
        return labels;
    }

    List<String> searchSites() {
        ArrayList<Attribute> sites = new ArrayList<Attribute>();
        // Fills the list from the database; the tests compare only the URL values.
        MusicDatabase.getInstance(app).loadSearchBy(sites);
        List<String> urls = new ArrayList<String>();
        for (Attribute site : sites) urls.add(site.getValue());
        return urls;
    }

    @Test
    public void theFirstRunAsksTheLanguageAndHindiRecreatesTheMainScreenInHindi() {
        ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
        ListView languages = null;
        // Several dialogs may have been shown; the last one still showing that holds a list with
        // that id is taken.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.list) != null) languages = (ListView) dialog.findViewById(R.id.list);
        }
        // Row 1 of the language list is Hindi.
        assertEquals("हिंदी", languages.getItemAtPosition(1));
        shadowOf(languages).performItemClick(1);
        idle(0);
        // The action bar title appears in Hindi, showing the main screen was rebuilt with the new
        // locale.
        assertEquals("गाने", main.get().getSupportActionBar().getTitle().toString());
        assertEquals("hi", main.get().getResources().getConfiguration().locale.getLanguage());
        assertFalse(prefs.getBoolean("firsttime", true));
        // The preference keeps the language's display name, not its code.
        assertEquals("हिंदी", prefs.getString("prefSelectLanguage", ""));
    }

    @Test
    public void theSecondRunTourShowsTheFooterTitleThenTheLeftMenuSearchOnlyOnce() throws Exception {
        MainScreen screen = start(true);
        // 300 ms gives the tour's delayed first step time to appear.
        idle(300);
        MaterialShowcaseView tour = find(screen.getWindow().getDecorView(), MaterialShowcaseView.class, null);
        // Step one highlights the footer title, which still shows the placeholder text since
        // nothing plays.
        assertSame(MainScreen.titleLayout, target(tour));
        assertEquals("Song title", MainScreen.footerTitle.getText().toString());
        find(tour, TextView.class, "Got it").performClick();
        idle(300);
        tour = find(screen.getWindow().getDecorView(), MaterialShowcaseView.class, null);
        View header = screen.findViewById(R.id.leftmenu_header);
        // Step two highlights the left-menu header, and the shown check proves the menu was opened
        // to show it.
        assertSame(header, target(tour));
        assertTrue(header.isShown());
        find(tour, TextView.class, "Got it").performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Finishing the tour opens the playlist screen with a single space as the name extra.
        assertEquals(AddSongsToPlaylistScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(" ", next.getStringExtra("name"));
        assertFalse(prefs.getBoolean("firsttime2", true));

        // A fresh main screen after the tour shows no tour at all.
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        idle(300);
        assertNull(find(screen.getWindow().getDecorView(), MaterialShowcaseView.class, null));
    }

    @Test
    public void settingsFromTheRightMenuAreKeptAndTheLanguageAppliesAtOnce() {
        MainScreen screen = start(false);
        // Row 5 of the right menu opens the settings.
        shadowOf((ListView) screen.findViewById(R.id.optionmenulist)).performItemClick(5);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        idle(0);
        ListView list = settings.getListView();
        // Settings row 1 opens the DJ time list and choice 1 is 30 seconds; rows 4 and 5 flip the
        // shake and lock screen switches.
        shadowOf(list).performItemClick(1);
        choose(1);
        shadowOf(list).performItemClick(4);
        shadowOf(list).performItemClick(5);
        assertEquals("30 seconds", settings.findPreference("prefSelectDJtime").getSummary().toString());
        assertEquals("30", prefs.getString("prefSelectDJtime", ""));
        assertTrue(prefs.getBoolean("prefShakeIt", false));
        // Read with default true, so false here means the tap turned it off.
        assertFalse(prefs.getBoolean("prefLockScreen", true));

        shadowOf(list).performItemClick(0);
        choose(1);
        assertEquals("हिंदी", prefs.getString("prefSelectLanguage", ""));
        // The main screen that is already open shows the new language without being reopened.
        assertEquals("गाने", MainScreen.instance.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void editModeHidesAnEntryAndTheMainScreenLeavesItOutAfterARestart() {
        MainScreen screen = start(false);
        View edit = screen.findViewById(R.id.leftmenu_edit);
        edit.performClick();
        // In edit mode a tap on row 2 hides that entry instead of opening it.
        shadowOf((ListView) screen.findViewById(R.id.leftmenu_list)).performItemClick(2);
        edit.performClick();
        assertFalse(menu().contains("Videos"));

        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Nine entries less the hidden one.
        assertEquals(8, ((ListView) screen.findViewById(R.id.leftmenu_list)).getAdapter().getCount());
        assertFalse(menu().contains("Videos"));
        edit = screen.findViewById(R.id.leftmenu_edit);
        edit.performClick();
        // A second tap in edit mode shows the entry again, and a restart puts it back at position
        // 2.
        shadowOf((ListView) screen.findViewById(R.id.leftmenu_list)).performItemClick(2);
        edit.performClick();
        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertEquals("Videos", MainScreen.sliderItems.get(2).getLabel());

        edit = screen.findViewById(R.id.leftmenu_edit);
        edit.performClick();
        // Tries to hide all nine entries.
        for (int i = 0; i < 9; i++) shadowOf((ListView) screen.findViewById(R.id.leftmenu_list)).performItemClick(i);
        edit.performClick();
        // The edit button still reads done, so leaving edit mode was refused, and a restart still
        // lists all nine entries.
        assertEquals(screen.getString(R.string.done), ((TextView) edit).getText().toString());
        Robolectric.buildActivity(MainScreen.class).setup();
        assertEquals(9, MainScreen.sliderItems.size());
    }

    @Test
    public void webSearchOpensTheChosenSiteForTheQueryAndAnAddedSiteCanBeDeleted() {
        MainScreen screen = start(false);
        // The added site is row 2, after the two sites the database starts with.
        MusicDatabase.getInstance(app).addSearchBy(app, "Tunes", "https://tunes.example.org/find?q=");
        screen.findViewById(R.id.leftmenu_search_by).performClick();
        idle(0);
        ListView sites = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        // Choosing a row takes effect only after yes, which stores the row index as a string.
        sites.getChildAt(2).findViewById(R.id.row).performClick();
        yes();
        assertEquals("2", prefs.getString("searchby", ""));
        assertTrue(((TextView) screen.findViewById(R.id.leftmenu_search_by)).getText().toString().contains("Tunes"));
        ((EditText) screen.findViewById(R.id.leftmenu_search_text)).setText("blue moon");
        screen.findViewById(R.id.leftmenu_search_go).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadScreen.class.getName(), browser.getComponent().getClassName());
        DownloadScreen page = Robolectric.buildActivity(DownloadScreen.class, browser).setup().get();
        // The query is appended to the site's URL with its space encoded as %20.
        assertEquals("https://tunes.example.org/find?q=blue%20moon",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

        screen.findViewById(R.id.leftmenu_search_by).performClick();
        idle(0);
        sites = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        // Row 0 is a starting site: the list keeps three rows after deleting it.
        deleteRow(sites, 0);
        assertEquals(3, sites.getChildCount());
        // Deleting the chosen added row drops the list to two rows and sets the choice back to 0.
        deleteRow(sites, 2);
        assertEquals(2, sites.getChildCount());
        assertEquals(2, searchSites().size());
        assertEquals("0", prefs.getString("searchby", ""));
    }

    @Test
    public void deletingASiteAboveTheChosenOneKeepsTheChoice() {
        MusicDatabase db = MusicDatabase.getInstance(app);
        db.addSearchBy(app, "Tunes", "https://tunes.example.org/find?q=");
        db.addSearchBy(app, "Beats", "https://beats.example.org/find?q=");
        // Index 3 is Beats, after the two starting sites and Tunes.
        prefs.edit().putString("searchby", "3").commit();
        MainScreen screen = start(false);
        screen.findViewById(R.id.leftmenu_search_by).performClick();
        idle(0);
        ListView sites = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        // Removing Tunes above it moves the choice from 3 to 2, so it still points at Beats.
        deleteRow(sites, 2, false);
        assertEquals("2", prefs.getString("searchby", ""));
        yes();
        assertTrue(((TextView) screen.findViewById(R.id.leftmenu_search_by)).getText().toString().contains("Beats"));
    }

    /** Long-presses a row of the "search by" list (the tap goes through too) and picks "Delete" in its popup. */
    static void deleteRow(ListView sites, int row) {
        deleteRow(sites, row, true);
    }

    /** The same, with or without the tap (a long press from the accessibility actions has none). */
    static void deleteRow(ListView sites, int row, boolean tap) {
        // Long press, then optionally tap, the row view inside the list row.
        View v = sites.getChildAt(row).findViewById(R.id.row);
        v.performLongClick();
        if (tap) v.performClick();
        idle(0);
        // The popup is its own window, so every window root is searched for a shown list whose
        // only item is Delete.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView items = find(root, ListView.class, null);
            if (root.isShown() && items != null && items.getCount() == 1 && items.getItemAtPosition(0).toString().equals("Delete")) {
                items.performItemClick(items.getChildAt(0), 0, 0);
                idle(0);
                return;
            }
        }
        // Reached only if no window holds that popup.
        fail("no popup");
    }

    @Test
    public void theBrowserLoadsTypedAndSpokenAddressesGoesBackAndForwardAndSavesThePage() {
        // Set before the screen is built, which loads it at once.
        LeftMenufragment.searchUrl = "https://www.google.com/search?q=jazz";
        DownloadScreen screen = Robolectric.buildActivity(DownloadScreen.class).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.webView1);
        // The shadow WebView records loads but keeps no history, so each loaded URL is pushed by
        // hand for back and forward to work.
        assertEquals(LeftMenufragment.searchUrl, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(LeftMenufragment.searchUrl);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        EditText address = (EditText) screen.findViewById(R.id.etactionbar);
        address.setText("music.example.org/songs");
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://music.example.org/songs", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://music.example.org/songs");
        idle(0);
        screen.findViewById(R.id.addlay).performClick();
        // The saved page is added after the two starting sites.
        assertEquals("http://music.example.org/songs", searchSites().get(2));

        screen.findViewById(R.id.miclay).performClick();
        ShadowActivity.IntentForResult speech = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        // Hands back a spoken address as the recognizer's result.
        shadowOf(screen).receiveResult(speech.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("radio.example.org"))));
        screen.findViewById(R.id.refreshlay).performClick();
        assertEquals("http://radio.example.org", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://radio.example.org");
        screen.findViewById(R.id.backlay).performClick();
        assertEquals("http://music.example.org/songs", web.getUrl());
        screen.findViewById(R.id.nextlay).performClick();
        assertEquals("http://radio.example.org", web.getUrl());
    }

    @Test
    public void aFileThePageOffersIsDownloadedIntoMusicAndThenAddedToAPlaylist() {
        start(false);
        MusicDatabase.getInstance(app).createPlaylist("Road");
        LeftMenufragment.searchUrl = "http://music.example.org/";
        DownloadScreen screen = Robolectric.buildActivity(DownloadScreen.class).setup().get();
        // Starts a download as the page would, with a content length of 1000 bytes; yes then
        // confirms it.
        shadowOf((WebView) screen.findViewById(R.id.webView1)).getDownloadListener().onDownloadStart(
                "http://music.example.org/files/tune.mp3", "agent", null, "audio/mpeg", 1000);
        yes();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        DownloadManager.Request request = shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
        // The file goes to the public Music directory under the name from the URL.
        String file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/tune.mp3";
        assertEquals(Uri.fromFile(new java.io.File(file)), shadowOf(request).getDestination());
        assertEquals("http://music.example.org/files/tune.mp3", shadowOf(request).getUri().toString());

        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        // Metadata for the finished file: a duration of 61000 ms appears as 1:01 below.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the id of the queued request, so the receiver can find
        // its file.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID))));
        idle(0);
        // yes accepts adding the song to a playlist and choice 1 picks Road.
        yes();
        choose(1);
        ArrayList<Object> road = MusicDatabase.getInstance(app).getPlaylistSongs("Road");
        assertEquals(1, road.size());
        Song song = (Song) road.get(0);
        assertEquals("Tune " + file + " 1:01", song.getTitle() + " " + song.getFilePath() + " " + song.getDuration());
    }

    @Test
    public void theRightMenuOpensThePrivacyPolicyAndTheStorePage() {
        String policy = "https://musicapp.example/privacypolicy.html";
        String store = "market://details?id=com.fenbezo.musicplayer";
        // With activity checks on, an intent nothing resolves is not recorded as started, so the
        // first tap on row 10 must leave nothing.
        shadowOf(app).checkActivities(true);
        ListView menu = (ListView) start(false).findViewById(R.id.optionmenulist);
        menu.performItemClick(menu.getAdapter().getView(10, null, menu), 10, 10);
        assertNull(shadowOf(app).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        for (String url : new String[]{policy, store}) {
            // Registers one browser for both URLs so each view intent now resolves.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        }
        // rows 9 and 10 are below the fold: a tap gets the row view the adapter makes
        menu.performItemClick(menu.getAdapter().getView(9, null, menu), 9, 9);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + policy, open.getAction() + " " + open.getDataString());
        menu.performItemClick(menu.getAdapter().getView(10, null, menu), 10, 10);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + store, rate.getAction() + " " + rate.getDataString());
    }

    @Test
    public void afterAnHourAwayTheSplashOpensAndClosesWhenTheAdFails() throws Exception {
        // Clears the monitor singleton so the onCreate call below registers a new one.
        Field monitor = ForegroundMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);
        ((MyApplication) app).onCreate();
        prefs.edit().putBoolean("firsttime", false).putBoolean("firsttime2", false).commit();
        ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
        main.pause().stop();
        // Moves the last active time back 61 minutes, more than an hour.
        MyApplication.lastActiveMinute -= 61;
        main.restart();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is started from outside an activity, so the intent needs NEW_TASK.
        assertNotEquals(0, splash.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<SplashActivity> shown = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        idle(0);
        // The splash finishes itself once it is set up and the looper has run.
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();

        main.pause().stop();
        // With no active network, a restart starts nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.restart();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
