/*
 * Builds the right sliding menu as a list of option strings and runs an action for each tap,
 * chosen by its position in the list: playback, sorting, settings, sleep timer and exit. Most
 * actions work on static state shared with other screens: MusicService.playlist and its mode
 * flags, PlayerState.items, and MainScreen's views and preferences. onCreateView has to run before
 * showSleepTimerDialog or the sort dialog's reverse toggle, because it fills the static
 * SharedPreferences and editors those read. Actions that rebuild the playlist start the music
 * service when it is not running; otherwise they send an empty message to PlayerState.mainHandler.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.adapter.SortAdapter;
import com.fenbezo.musicplayer.ads.InterstitialAds;
import com.fenbezo.musicplayer.model.Song;
import com.fenbezo.musicplayer.model.ToggleItem;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.djActivity.DjPlayerActivity;
import com.fenbezo.musicplayer.equalizer.EquaLizerScreen;
import com.fenbezo.musicplayer.tracker.ActivityTracker;
import com.fenbezo.musicplayer.service.MusicService;
import com.fenbezo.musicplayer.settings.SettingActivity;
import com.fenbezo.musicplayer.util.MusicUtils;
import com.fenbezo.musicplayer.util.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RightMenufragment extends Fragment {

    /**
     * Replaced on every showSortDialog call, so it always points at the checkbox of the most
     * recently built sort dialog.
     */
    public static CheckBox reverseCheckBox;
    public ListView menuList;
    /**
     * Rebuilt on every showSortDialog call with six unchecked entries.
     */
    public static ArrayList<ToggleItem> sortItems;
    public static AlertDialog sortDialog;
    public static ArrayAdapter<String> menuAdapter;
    public static ArrayList<String> menuItems;
    public static SharedPreferences fadeoutPrefs;
    public static SharedPreferences.Editor fadeoutEditor;
    public static SharedPreferences.Editor playLastEditor;
    public static SharedPreferences playLastPrefs;
    public static SharedPreferences revPrefs;

    public static SharedPreferences.Editor revEditor;
    /**
     * Static, so the chosen minutes carry over between openings of the sleep timer dialog. It
     * starts at 1, and the minus buttons never take it below 1.
     */
    public static int sleepMinutes = 1;
    RelativeLayout topLayout;
    public static RightMenufragment instance;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        View v = inflater.inflate(R.layout.rightsliderlist, container, false);

        topLayout = (RelativeLayout) v.findViewById(R.id.top);
        menuList = (ListView) v.findViewById(R.id.optionmenulist);
        String[] options = getResources().getStringArray(R.array.right_sliding_menu_items);
        menuItems = new ArrayList<String>();
        for (int i = 0; i < options.length; i++) {
            menuItems.add(options[i]);
        }
        // Slot 7 is the DJ shuffle entry, and its label follows MusicService.djModeEnabled.
        // toggleDjShuffle rewrites the same slot, so the options array must have at least eight
        // entries or set throws.
        if (MusicService.djModeEnabled) {
            menuItems.set(7, getString(R.string.dj_shuffle_off));
        } else {
            menuItems.set(7, getString(R.string.dj_shuffle));
        }
        menuAdapter = new ArrayAdapter<String>(getContext(),
                R.layout.rightslidemenuitem, menuItems);
        menuList.setAdapter(menuAdapter);
        // Prefs and editors are stored in statics that
        // showSleepTimerDialog reads, so that dialog needs this method to have run first.
        fadeoutPrefs = getActivity().getSharedPreferences("fadeout", Context.MODE_PRIVATE);
        fadeoutEditor = fadeoutPrefs.edit();
        playLastPrefs = getActivity().getSharedPreferences("playlast", Context.MODE_PRIVATE);
        playLastEditor = playLastPrefs.edit();
        revPrefs = getActivity().getSharedPreferences("rev", Context.MODE_PRIVATE);
        revEditor = revPrefs.edit();
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The sliding menu closes before the chosen action runs, whatever the position.
                MainScreen.slidingMenu.toggle();
                switch (position) {
                    case 0:
                        playAllSongs();
                        break;
                    case 1:
                        // shuffle
                        startShuffle();
                        break;
                    case 2:
                        // launch dj player
                        if (!PlayerState.paused) {
                            MediaControls.pause();
                        }
                        Intent djplayer = new Intent(view.getContext(), DjPlayerActivity.class);
                        InterstitialAds.openWithInterstitial(view.getContext(), djplayer, null);
                        break;
                    case 3:
                        // sort
                        showSortDialog();
                        break;
                    case 4:
                        // equalizer
                        ActivityTracker.startActivityNewTask(getContext(), new Intent(getContext(), EquaLizerScreen.class));
                        break;
                    case 5:
                        Intent settings = new Intent(getContext(), SettingActivity.class);
                        // Request code 2. onActivityResult only passes the result on to super.
                        startActivityForResult(settings, 2);
                        break;
                    case 6:
                        // clear now playing
                        MainScreen.footerLayout.setVisibility(View.GONE);
                        getActivity().stopService(new Intent(getContext(), MusicService.class));
                        MainScreen.prefsEditor.remove("title");
                        MainScreen.prefsEditor.remove("artist");
                        MainScreen.prefsEditor.remove("art");
                        MainScreen.prefsEditor.remove("position");
                        MainScreen.prefsEditor.remove("jsonCurlist");
                        MainScreen.prefsEditor.commit();
                        MusicService.playlist.clear();
                        break;
                    case 7:
                        // DJ shuffle needs at least two songs in the playlist; with zero or one,
                        // only a toast is shown. notifyDataSetChanged makes the list show the
                        // relabeled slot 7.
                        if (MusicService.playlist.size() > 1) {
                            toggleDjShuffle();
                            MainScreen.refreshPlayerViews();
                            menuAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.add_songs_first), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 8:
                        // show() does not block, so updatePlayerInfo runs as soon as the dialog
                        // appears, before the user has chosen anything.
                        showSleepTimerDialog(getContext());
                        MainScreen.updatePlayerInfo();
                        break;
                    case 9:
                        openUrl("https://musicapp.example/privacypolicy.html");
                        break;
                    case 10:
                        MusicUtils.openAppStore(view.getContext(), view.getContext().getPackageName());
                        break;
                    case 11:
                        getActivity().stopService(new Intent(getActivity(), MusicService.class));
                        getActivity().finish();
                        // After finish, System.exit ends the whole process, which also clears all
                        // static state.
                        System.exit(0);
                }
            }
        });
        return v;
    }

    /**
     * Static and driven only by its Context, which must be an Activity because of the cast used to
     * get an inflater. It reads the fadeoutPrefs and playLastPrefs statics that onCreateView sets.
     */
    public static void showSleepTimerDialog(final Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater inflater = ((Activity) c).getLayoutInflater();
        View timerView = inflater.inflate(R.layout.sleep_timer_dialog, null);
        builder.setView(timerView);
        builder.setTitle(R.string.sleep_timer);
        final TextView state = (TextView) timerView.findViewById(R.id.tv_state);
        final TextView minute = (TextView) timerView.findViewById(R.id.tv_minute);
        minute.setText(sleepMinutes + " " + c.getString(R.string.min));
        final Button btnless1 = (Button) timerView.findViewById(R.id.btnless1);
        final Button btnless5 = (Button) timerView.findViewById(R.id.btnless5);
        final Button btnplus1 = (Button) timerView.findViewById(R.id.btnplus1);
        final Button btnplus5 = (Button) timerView.findViewById(R.id.btnplus5);
        final CheckBox fadeCheck = (CheckBox) timerView.findViewById(R.id.fadechek);
        final CheckBox playLastCheck = (CheckBox) timerView.findViewById(R.id.platlastchek);
        String ok = null;
        // While a timer is running, every adjust control is disabled and the positive button
        // becomes stop, so this dialog can only cancel the timer.
        if (MusicService.sleepTimerEnabled) {
            state.setText(c.getString(R.string.state_act_act));
            ok = c.getString(R.string.stop);
            btnless1.setEnabled(false);
            btnless5.setEnabled(false);
            btnplus1.setEnabled(false);
            btnplus5.setEnabled(false);
            fadeCheck.setEnabled(false);
            playLastCheck.setEnabled(false);
        } else {
            state.setText(c.getString(R.string.state_act_inact));
            ok = c.getString(R.string.start);
        }
        // The checkboxes start from the stored values of the "fedout" and "playlast" keys, both
        // false when unset.
        fadeCheck.setChecked(fadeoutPrefs.getBoolean("fedout", false));
        playLastCheck.setChecked(playLastPrefs.getBoolean("playlast", false));
        btnless1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower bound of 1. At 1, the minus-one button does nothing.
                if (sleepMinutes > 1) {
                    sleepMinutes--;
                    minute.setText(sleepMinutes + " min");
                }
            }
        });

        btnless5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subtracts only when the value is above 5. For example, 7 becomes 2, but 5 stays
                // 5, so the value never drops below 1.
                if (sleepMinutes > 5) {
                    sleepMinutes -= 5;
                    minute.setText(sleepMinutes + " min");
                }
            }
        });

        btnplus1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // No upper bound on the plus buttons.
                sleepMinutes++;
                minute.setText(sleepMinutes + " min");

            }
        });
        btnplus5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sleepMinutes += 5;
                minute.setText(sleepMinutes + " min");
            }
        });
        fadeCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each checkbox click writes its value straight away with commit, so the choice
                // stays saved even if the dialog is then cancelled.
                if (fadeCheck.isChecked()) {
                    fadeoutEditor.putBoolean("fedout", true);

                } else {
                    fadeoutEditor.putBoolean("fedout", false);

                }
                fadeoutEditor.commit();
            }
        });

        playLastCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (playLastCheck.isChecked()) {
                    playLastEditor.putBoolean("playlast", true);

                } else {
                    playLastEditor.putBoolean("playlast", false);

                }
                playLastEditor.commit();
            }
        });


        // Not cancelable: back and outside taps do not close the dialog, only its two buttons do.
        builder.setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Stop removes the pending sleep runnable from the playback handler.
                        if (MusicService.sleepTimerEnabled) {
                            // Stopping removes the pending sleep runnable from the playback
                            // handler and clears the flag.
                            MusicService.playbackHandler.removeCallbacks(MusicService.sleepTimerRunnable);
                            MusicService.sleepTimerEnabled = false;
                        } else {
                            MusicService.sleepTimerEnabled = true;
                            // if the service is not running then start the service and start the sleep timer.
                            if (MusicUtils.isServiceRunning(MusicService.class.getName(), c)) {
                                if (PlayerState.paused) {
                                    MediaControls.play();
                                }
                                MusicService.scheduleSleepTimer();
                            } else {
                                if (MusicService.playlist.size() >= 1) {
                                    PlayerState.paused = false;
                                    MusicService.currentIndex = 0;
                                    MusicUtils.startMusicService(c);
                                }
                            }

                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the sort dialog with six unchecked sort entries handed to SortAdapter, and a
     * reverse-order row whose checkbox starts from the stored "rev" preference.
     */
    void showSortDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.sortalertdialog, null);
        builder.setView(view);
        builder.setTitle(R.string.sort_dialog);
        ListView sortList = (ListView) view.findViewById(R.id.sortlist);
        RelativeLayout nameLayout = (RelativeLayout) view
                .findViewById(R.id.namelay);
        TextView tv = (TextView) view.findViewById(R.id.revsort);
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.rbtn);
        tv.setText(R.string.rev_order);
        reverseCheckBox = (CheckBox) view.findViewById(R.id.revchekbox);
        reverseCheckBox.setChecked(revPrefs.getBoolean("rev", false));
        sortItems = new ArrayList<ToggleItem>();
        sortItems.add(new ToggleItem(getString(R.string.title), false));
        sortItems.add(new ToggleItem(getString(R.string.file_name), false));
        sortItems.add(new ToggleItem(getString(R.string.album), false));
        sortItems.add(new ToggleItem(getString(R.string.artist), false));
        sortItems.add(new ToggleItem(getString(R.string.year), false));
        sortItems.add(new ToggleItem(getString(R.string.rate), false));

        sortList.setAdapter(new SortAdapter(getContext(), sortItems));

        // Stored in a static before the row listener is attached, because that listener dismisses
        // it.
        sortDialog = builder.create();
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches reverse PlayerState.items in place, since each tap flips the
                // current order. The stored flag only records whether the list is now reversed:
                // two taps restore the original order and store false.
                if (reverseCheckBox.isChecked()) {
                    reverseCheckBox.setChecked(false);
                    revEditor.putBoolean("rev", false);
                    Collections.reverse(PlayerState.items);
                } else {
                    reverseCheckBox.setChecked(true);
                    revEditor.putBoolean("rev", true);
                    Collections.reverse(PlayerState.items);
                }
                revEditor.commit();
                // The songs list is refreshed only if its adapter exists, and the dialog closes
                // after one toggle.
                if (SongsFragment.adapter != null)
                    SongsFragment.adapter.notifyDataSetChanged();
                sortDialog.dismiss();
            }
        });
        sortDialog.show();
    }

    /**
     * Turns on plain shuffle and turns off DJ mode and repeat. It then rebuilds the playlist from
     * only the Song entries of PlayerState.items and picks a random start. For example, with 10
     * songs, nextInt(10) gives an index from 0 to 9.
     */
    void startShuffle() {
        // The running check comes before any state changes. It decides whether to start the
        // service or signal the one already running.
        boolean serviceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), getContext());
        MusicService.shuffleMode = true;
        MusicService.djModeEnabled = false;
        MusicService.repeatSong = false;
        Toast.makeText(getContext(), getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
        NowPlaying.djShuffleOn = false;
        MusicService.playlist.clear();

        for (int i = 0; i < PlayerState.items.size(); i++) {
            if (PlayerState.items.get(i) instanceof Song) {
                MusicService.playlist.add(PlayerState.items.get(i));
            }
        }
        PlayerState.paused = false;
        Random rand = new Random();
        try {
            // An empty playlist makes nextInt(0) throw IllegalArgumentException, which is
            // caught, and currentIndex keeps its old value.
            MusicService.currentIndex = rand.nextInt(MusicService.playlist.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A service that is not running is started and reads the new playlist. A running one is
        // signalled with an empty message, and any exception, such as a null handler, is only
        // printed.
        if (!serviceRunning) {
            MusicUtils.startMusicService(getContext());
        } else {
            try {
                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler
                        .obtainMessage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The now-playing screen opens and the main screen refreshes in both cases.
        ActivityTracker.startActivityNewTask(getContext(), new Intent(getContext(), NowPlaying.class));
        MainScreen.refreshAll();
    }

    /**
     * Switches DJ mode between on and off. On: slot 7 is relabeled, plain shuffle and repeat are
     * turned off, and the service is started, or randomTrackRunnable runs directly on the calling
     * thread if the service is already running.
     */
    void toggleDjShuffle() {
        boolean serviceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), getContext());
        if (!MusicService.djModeEnabled) {
            menuItems.set(7, getString(R.string.dj_shuffle_off));
            MusicService.djModeEnabled = true;
            MusicService.shuffleMode = false;
            MusicService.repeatSong = false;
            NowPlaying.djShuffleOn = true;
            Toast.makeText(getContext(), getString(R.string.dj_shuffle_on), Toast.LENGTH_SHORT).show();
            PlayerState.paused = false;
            // start
            // service if not running when dj shuffle is on.
            if (!serviceRunning) {
                MusicUtils.startMusicService(getContext());
            } else {
                // Called synchronously here instead of being posted, so the first random track is
                // chosen at once.
                MusicService.randomTrackRunnable.run();
            }
        } else {
            // turn off dj shuffle
            menuItems.set(7, getString(R.string.dj_shuffle));
            NowPlaying.djShuffleOn = false;
            // Off: any pending random-track callback is removed, but only when both the handler
            // and the runnable exist. shuffleMode is left false, so normal order follows.
            if (MusicService.playbackHandler != null && MusicService.randomTrackRunnable != null) {
                // remove the callback when shuffle is toggled off.
                MusicService.playbackHandler.removeCallbacks(MusicService.randomTrackRunnable);
            }
            MusicService.djModeEnabled = false;
            Toast.makeText(getContext(), getString(R.string.dj_shuffle_off), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Like startShuffle, but the playlist keeps its list order and playback starts at index 0.
     * Shuffle and DJ flags are not changed here.
     */
    void playAllSongs() {
        boolean serviceRunning = MusicUtils.isServiceRunning(MusicService.class.getName(), getContext());
        MusicService.playlist.clear();

        for (int i = 0; i < PlayerState.items.size(); i++) {
            if (PlayerState.items.get(i) instanceof Song) {

                MusicService.playlist.add(PlayerState.items.get(i));
            }
        }
        PlayerState.paused = false;
        MusicService.currentIndex = 0;
        if (!serviceRunning) {
            MusicUtils.startMusicService(getContext());
        } else {
            try {
                PlayerState.mainHandler.sendMessage(PlayerState.mainHandler.obtainMessage());
            } catch (Exception e) {
                e.printStackTrace();
                // Unlike in startShuffle, a failed signal here also shows the exception message in
                // a toast.
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        ActivityTracker.startActivityNewTask(getContext(), new Intent(getContext(), NowPlaying.class));
        MainScreen.refreshAll();
    }

    /**
     * Checking resolveActivity first means that, if no app can handle the view intent, nothing
     * happens and startActivity cannot throw ActivityNotFoundException.
     */
    public void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }
}
