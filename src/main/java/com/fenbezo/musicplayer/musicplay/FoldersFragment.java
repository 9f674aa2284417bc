/*
 * Builds a list of folders that hold mp3 files and shows it as a divided vertical list.
 * FolderLoadTask runs scanFolders on a worker thread. The scan walks the media store's music rows,
 * keeps the first folder it meets for each folder name and counts that folder's mp3 files on disk.
 * The result goes into the shared PlayerState.folders, which onPostExecute hands to a new
 * MixedAdapter. Mp3Filter applies the same suffix test as the scan, so the selection and the count
 * agree on what an mp3 is.
 */
package com.fenbezo.musicplayer.musicplay;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.ads.BannerAds;
import com.fenbezo.musicplayer.format.DialogFactory;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Folders holding mp3 files. They are scanned from the media store into PlayerState.folders and
 * shown with MixedAdapter.
 */
public class FoldersFragment extends Fragment {
    /**
     * Created only in onPostExecute, so it is unset while the scan runs.
     */
    com.fenbezo.musicplayer.adapter.MixedAdapter adapter;
    RecyclerView recyclerView;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Search is hidden; this screen offers no filtering.
        menu.findItem(R.id.action_search).setVisible(false);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        getActivity().setTitle(R.string.folders);
        View inflate = inflater.inflate(R.layout.videoscreen, viewGroup, false);
        BannerAds.showBanner((LinearLayout) inflate.findViewById(R.id.native_ad_container), (AdView) inflate.findViewById(R.id.adView));
        this.recyclerView = (RecyclerView) inflate.findViewById(R.id.lv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.recyclerView.getContext(), layoutManager.getOrientation()));
        new FolderLoadTask().execute();
        return inflate;
    }

    // One entry per folder name that holds mp3 files, with its mp3 count
    private ArrayList<Object> scanFolders(Context context) {
        // Folder names already added, compared as plain strings, in the order the cursor returns
        // rows.
        ArrayList<String> seenNames = new ArrayList<>();
        ArrayList<Object> folders = new ArrayList<>();

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // If the fragment was detached before the worker ran, getActivity() gave null and the
        // result is an empty list.
        if (context == null) {
            return folders;
        }

        ContentResolver cr = context.getContentResolver();
        // A null projection fetches every column, though only DATA is read; the selection keeps
        // only rows the media store marks as music.
        Cursor cursor = cr.query(uri, null,
                android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0",
                null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int dataIndex = cursor.getColumnIndex(android.provider.MediaStore.Audio.Media.DATA);
                String songData = cursor.getString(dataIndex);

                // Only the suffixes ".mp3" and ".MP3" match, so a file named "a.Mp3" is skipped.
                if (songData.endsWith(".mp3") || songData.endsWith(".MP3")) {
                    File songFile = new File(songData);
                    String folderName = new File(songFile.getParent()).getName();

                    // Rows are merged by the last path segment, not the full path. Given
                    // /sdcard/Music/a.mp3 and /sdcard/Download/Music/b.mp3, only the folder
                    // reached first is listed, and its count covers that folder alone.
                    if (folderName == null || seenNames.contains(folderName)) {
                        continue;
                    }

                    // The name is marked as seen before counting. If listing then throws, for
                    // example because listFiles returns null for a folder it can't read, no entry
                    // is added and that name stays skipped for the rest of the scan.
                    seenNames.add(folderName);
                    try {
                        File folderFile = new File(new File(songFile.getParent()).getPath());
                        File[] files = folderFile.listFiles(new Mp3Filter());
                        // The count comes from the disk at scan time, not from media store rows; a
                        // folder with three mp3 files of which two are indexed gives 3.
                        int len = files.length;
                        folders.add(new com.fenbezo.musicplayer.model.QueueEntry(folderName, null, len));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }

        return folders;
    }

    class FolderLoadTask extends AsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = DialogFactory.createProgressDialog(getActivity());
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        protected Void doInBackground(Void... voids) {
            // getActivity() is read on the worker thread; a null value produces an empty
            // PlayerState.folders rather than an exception.
            PlayerState.folders = scanFolders(getActivity());
            return null;
        }

        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (getActivity() == null) {
                // Detached while loading (a rotation, the user leaving): no screen to fill. A
                // rotation also took the dialog's window with the activity it was shown on.
                DialogFactory.dismiss(this.progressDialog);
                return;
            }
            // The check for a showing dialog avoids dismissing one that is already gone.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            FoldersFragment.this.adapter = new com.fenbezo.musicplayer.adapter.MixedAdapter(FoldersFragment.this.getActivity(), PlayerState.folders);
            FoldersFragment.this.recyclerView.setAdapter(FoldersFragment.this.adapter);
        }
    }

    /**
     * Accepts names ending in ".mp3" or ".MP3" only, the same test scanFolders uses to pick songs.
     */
    public static class Mp3Filter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp3") || name.endsWith(".MP3"));
        }
    }
}
