/*
 * Runs an in-app web browser whose pages can be downloaded into the public Music folder and then
 * added to a playlist. The WebView starts at LeftMenufragment.searchUrl, or at the saved URL when
 * the activity is recreated, and every link stays inside it while the URL bar and title follow
 * each page. A confirmed download is queued with DownloadManager, and a receiver kept in
 * downloadReceivers waits for that download's completion broadcast. On success, an mp3 name leads
 * to showAddToPlaylistDialog, which reads the file's tags and passes a Song to
 * MusicUtils.addToPlaylist. Voice input only fills the URL bar, and loadUrlFromInput does the
 * loading.
 */
package com.fenbezo.musicplayer.musicplay;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.database.MusicDatabase;
import com.fenbezo.musicplayer.format.TimeFormatter;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements View.OnClickListener so the five toolbar layouts share one onClick, which branches on
 * the view id.
 */
public class DownloadScreen extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set only in onPageFinished, so it stays null until the first page finishes loading; the add
     * button checks this.
     */
    String pageTitle;
    String pageUrl;
    /**
     * Holds this activity so that listeners, where this means the listener, can pass it as a
     * Context.
     */
    DownloadScreen activity;
    /**
     * True for the 2000 ms after a first back press; a second press inside that window leaves the
     * screen.
     */
    boolean backPressedOnce = false;
    private EditText urlInput;
    private WebView webView;
    private TextView titleView;
    private static final int SPEECH_REQUEST_CODE = 100;
    private RelativeLayout backLayout, nextLayout, refreshLayout, addLayout, micLayout;
    /** The receivers of downloads not yet finished; each is unregistered when its download ends. */
    private final ArrayList<BroadcastReceiver> downloadReceivers = new ArrayList<BroadcastReceiver>();

    public DownloadScreen() {

    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.download_screen);

        activity = this;

        ActivityTracker.trackActivity(activity);

        titleView = (TextView) findViewById(R.id.page_title);
        urlInput = (EditText) findViewById(R.id.etactionbar);
        addLayout = (RelativeLayout) findViewById(R.id.addlay);
        addLayout.setOnClickListener(this);

        micLayout = (RelativeLayout) findViewById(R.id.miclay);
        micLayout.setOnClickListener(this);

        backLayout = (RelativeLayout) findViewById(R.id.backlay);
        backLayout.setOnClickListener(this);

        nextLayout = (RelativeLayout) findViewById(R.id.nextlay);
        nextLayout.setOnClickListener(this);

        refreshLayout = (RelativeLayout) findViewById(R.id.refreshlay);
        refreshLayout.setOnClickListener(this);

        // Only ACTION_DOWN is acted on, so one Enter press loads the page once and not again on
        // key up; returning true consumes it.
        urlInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            loadUrlFromInput();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        urlInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable; a release within
                    // its width of the right edge clears the text, e.g. right 1000 and width 60
                    // means x from 940 up.
                    if (event.getRawX() >= (urlInput.getRight() - urlInput.getCompoundDrawables()[2].getBounds().width())) {
                        urlInput.getText().clear();
                        return true;
                    }
                }
                return false;
            }
        });

        webView = (WebView) findViewById(R.id.webView1);
        // setupWebView already calls loadUrl with the initial URL, so the restore below starts a
        // second load that replaces it.
        setupWebView(LeftMenufragment.searchUrl);

        // A non-null bundle means the activity is being recreated, so the URL stored by
        // onSaveInstanceState is loaded again.
        if (b != null) {
            String restoreUrl = b.getString("url");
            webView.loadUrl(restoreUrl);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marks the app as not visible; onResume sets it back, so the flag follows whichever
        // screen is in front.
        PlayerState.appVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        PlayerState.appVisible = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any receivers still in the list belong to downloads that have not completed; they are
        // unregistered here so they do not outlive the activity.
        webView.destroy();
        for (BroadcastReceiver receiver : downloadReceivers) {
            unregisterReceiver(receiver);
        }
        downloadReceivers.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the page that is showing now, which onCreate reloads after the activity is
        // recreated.
        outState.putString("url", webView.getUrl());
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            super.onBackPressed();
            return;
        }
        // A first press only arms the flag and shows the hint; the posted task clears it after
        // 2000 ms.
        this.backPressedOnce = true;
        Toast.makeText(this, getString(R.string.please_click_back_again), Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(final String url) {
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            // Returning true after loading the URL here keeps every link inside this WebView and
            // shows the new address in the URL bar.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                urlInput.setText(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                urlInput.setText(url);
                // At this point the title can still belong to the previous page; onPageFinished
                // sets the final one.
                titleView.setText(view.getTitle());
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Records the finished page's title and URL, the values the add button stores.
                pageTitle = view.getTitle();
                titleView.setText(view.getTitle());
                pageUrl = view.getUrl();
                urlInput.setText(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Toast.makeText(DownloadScreen.this, description, Toast.LENGTH_LONG).show();
            }

        });

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // The name comes from the URL, the Content-Disposition header and the MIME type.
                // It is used as the destination file name and later for the mp3 check and the file
                // path.
                final String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);

                new AlertDialog.Builder(DownloadScreen.this).setTitle(R.string.download)
                        .setMessage(getString(R.string.download) + " " + fileName + " ?")
                        .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                        // The filter matches every DownloadManager completion, so the receiver
                        // acts only on this request's id, then unregisters itself; a failed
                        // download is not offered. The mp3 check uses the name captured when this
                        // download was queued.
                        final long[] downloadId = new long[1];
                        // downloadId is a one-element array so this anonymous receiver can read
                        // the id that enqueue assigns after it is registered.
                        BroadcastReceiver onComplete = new BroadcastReceiver() {
                            public void onReceive(Context ctx, Intent intent) {
                                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) {
                                    return;
                                }
                                // Removing itself from the list after unregistering keeps
                                // onDestroy from unregistering it a second time, which would throw
                                // IllegalArgumentException.
                                unregisterReceiver(this);
                                downloadReceivers.remove(this);
                                Cursor status = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE))
                                        .query(new DownloadManager.Query().setFilterById(downloadId[0]));
                                // moveToFirst is false when the download's row no longer exists,
                                // so a removed or cancelled download counts as not done.
                                boolean done = status.moveToFirst() && status.getInt(status.getColumnIndex(
                                        DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                                status.close();
                                if (!done) {
                                    return;
                                }
                                // Offer to add downloaded mp3 files to the playlist.
                                if (fileName.endsWith(".mp3") || fileName.endsWith(".MP3")) {
                                    showAddToPlaylistDialog(fileName);
                                }

                                Toast.makeText(getApplicationContext(), getString(R.string.download_completed), Toast.LENGTH_SHORT).show();
                            }
                        };
                        // The receiver is registered before enqueue, so a download that finishes
                        // quickly is not missed.
                        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                        downloadReceivers.add(onComplete);

                        request.setDescription(getString(R.string.downloading) + fileName);
                        request.setTitle(fileName);
                        request.allowScanningByMediaScanner();
                        request.setShowRunningNotification(true);
                        request.setVisibleInDownloadsUi(true);
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        // This call replaces the previous value, so the notification shows
                        // progress and stays after completion.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        // Saves under the public Music directory with the guessed name;
                        // showAddToPlaylistDialog rebuilds this same path.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fileName);

                        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        // The id assigned by enqueue is the one the receiver compares against
                        // EXTRA_DOWNLOAD_ID.
                        downloadId[0] = manager.enqueue(request);

                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            }

        });

        // JavaScript is turned on for API levels up to 15 and from 18 up; levels 16 and 17 keep
        // the default.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setJavaScriptEnabled(true);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addlay:
                // A page must have finished loading first; before that, pageTitle and pageUrl are
                // null and only a toast is shown.
                if (pageTitle != null && pageUrl != null) {
                    MusicDatabase.getInstance(this).addSearchBy(getApplicationContext(), pageTitle, pageUrl);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.page_not_loaded), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.backlay:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;

            case R.id.miclay:
                startVoiceInput();
                break;

            case R.id.nextlay:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;

            case R.id.refreshlay:
                // Loads whatever is typed in the URL bar, which may differ from the current page,
                // and then hides the keyboard.
                loadUrlFromInput();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(urlInput.getWindowToken(), 0);
                break;
            default:
                break;
        }
    }

    /**
     * Runs when a finished mp3 download is reported. On yes, it reads the file's tags and adds a
     * Song built from them through MusicUtils.addToPlaylist.
     */
    void showAddToPlaylistDialog(final String fileName) {
        new AlertDialog.Builder(this).setTitle(R.string.add_to_playlist)
                .setMessage(getString(R.string.do_you_want_to_add) + " " + fileName + " " + getString(R.string.song_to_playlist))
                .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Add the new download to the playlist
                // Get the song meta-data

                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString() + "/" + fileName;

                TimeFormatter timeFormatter = new TimeFormatter();

                MediaMetadataRetriever m = new MediaMetadataRetriever();

                // setDataSource throws IllegalArgumentException when the path cannot be opened;
                // the retriever is released on that path as well as after the tags are read.
                try {
                    m.setDataSource(filePath);
                } catch (IllegalArgumentException ex) {
                    // No file at that path (missing or renamed): nothing is added.
                    ex.printStackTrace();
                    release(m);
                    return;
                }

                String title = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

                // Fall back to the file name when there is no title tag
                if (title == null)
                    title = fileName;

                String artist = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String duration = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String album = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                String date = m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                // All tags are read before release, because the retriever cannot be used
                // afterwards.
                release(m);

                // Formatted song length.
                String length = timeFormatter.formatDuration((duration != null) ? Long.parseLong(duration) : 0);

                // The song gets id 0; AddSongsToPlaylistScreen matches such entries by file path
                // rather than by media id.
                Song song = new Song(0, title, artist, filePath, length, false, album, year, date, null, false, "0", "");

                MusicUtils.addToPlaylist(activity, song);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Wraps release so the checked IOException it declares is handled here, and callers can free
     * the retriever in one line.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks a speech recognizer for free-form text in the default locale; a device without one gets
     * a toast instead.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));

        try {
            // The result is handled in onActivityResult, which checks for this same code.
            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only this screen's speech request, and only a successful result that carries
        // data.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK
                && data != null) {
            ArrayList<String> result = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // The first result is placed in the URL bar but not loaded; Enter or the refresh
            // button loads it.
            urlInput.setText((result.get(0)));
        }
    }

    void loadUrlFromInput() {
        if (Patterns.WEB_URL.matcher(urlInput.getText().toString()).matches()) {
            if (!urlInput.getText().toString().startsWith("http://") && !urlInput.getText().toString().startsWith("https://")) {
                webView.loadUrl("http://" + urlInput.getText().toString());
            } else {
                webView.loadUrl(urlInput.getText().toString());
            }
        } else {
            Toast.makeText(this, getString(R.string.enter_a_valid_url), Toast.LENGTH_SHORT).show();
        }
    }

}
