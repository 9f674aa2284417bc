/*
 * Shows a list of videos mixed with ad rows in a RecyclerView and handles the actions on each
 * video row. getItemViewType gives type 0 to Video entries and 1 to anything else,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills a video row and
 * wires its tap and options menu. A tap or the Play entry records the row index in the position
 * field. buildPlayerIntent then pauses music and builds a VideoPlay intent carrying that index,
 * which it hands to InterstitialAds. The Delete path calls deleteVideo, which gets the MediaStore
 * URI from getVideoUri and then removes both the record and the file.
 */
package com.fenbezo.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fenbezo.musicplayer.R;
import com.fenbezo.musicplayer.ads.InterstitialAds;
import com.fenbezo.musicplayer.model.Video;
import com.fenbezo.musicplayer.controls.MediaControls;
import com.fenbezo.musicplayer.musicplay.MainScreen;
import com.fenbezo.musicplayer.musicplay.VideoPlay;
import com.fenbezo.musicplayer.util.PlayerState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for a list mixing Video rows and native ad rows. items and itemList hold the
 * same list reference, so a removal through items is seen through itemList and by whoever passed
 * the list in.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public ArrayList<Object> items;
    private Context context;
    /**
     * Index of the last row chosen for playback. buildPlayerIntent reads it, so it must be set
     * just before that call, as both the row tap and the Play menu entry do.
     */
    private int position = 0;
    ArrayList<Object> itemList;

    /**
     * context is used to inflate rows, for Glide, for dialogs and for intents. showVideoDetails
     * casts it to Activity, so the details dialog needs an Activity here.
     */
    public VideoAdapter(Context mContext, ArrayList<Object> movies) {
        this.items = movies;
        context = mContext;
        this.itemList = movies;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 comes from getItemViewType for Video entries, and every other type gets the ad
        // container layout.
        if (viewType == 0) {
            final View itemView = LayoutInflater.from(context).inflate(R.layout.video_row_items, parent, false);
            return new VideoViewHolder(itemView);
        } else {
            final View itemView =
                    LayoutInflater.from(
                            parent.getContext()).inflate(R.layout.fb_native_ad_container, parent, false);
            return new NativeAdViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from items so that the cast below matches the holder made in
        // onCreateViewHolder.
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            final VideoViewHolder holder2 = (VideoViewHolder) holder;
            // The duration is text, the size is in bytes and url is the thumbnail source.
            final Video movie = (Video) items.get(position);
            holder2.title.setText(movie.getTitle());
            holder2.duration.setText(movie.getDuration());
            // Bytes to megabytes, e.g. "5242880" / 1048576 = 5.00 mb. The size must be a decimal
            // number (a long, so files over 2 GB fit), or parseLong throws NumberFormatException,
            // which is not caught here. The format uses the default locale, so the separator may
            // be a comma.
            float v1 = Long.parseLong(movie.getSize()) / (1024f * 1024f);
            holder2.artist.setText(String.format("%.2f", v1) + " mb");
            Glide.with(context).load(movie.getUrl()).placeholder(R.drawable.video_thumb).into(holder2.thumbnail);
            // The listener captures this bind's position. After a delete, notifyDataSetChanged
            // rebinds every row, so these captured indexes stay in step with items.
            holder2.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoAdapter.this.position = position;
                    // buildPlayerIntent pauses music and refreshes the main screen before
                    // InterstitialAds decides whether to show an ad first or to start the player
                    // right away.
                    InterstitialAds.openWithInterstitial(v.getContext(), buildPlayerIntent(), null);
                }
            });

            holder2.optionsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is rebuilt on every tap. Delete is added but hidden, so only Play,
                    // View details, Search and Share appear.
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.getMenu().add(1, R.id.play, 1, R.string.play);
                    popupMenu.getMenu().add(1, R.id.view_details, 1, R.string.view_details);
                    popupMenu.getMenu().add(1, R.id.search, 1, R.string.search);
                    popupMenu.getMenu().add(1, R.id.share, 1, R.string.share);
                    popupMenu.getMenu().add(1, R.id.delete, 1, R.string.delete);
                    popupMenu.getMenu().findItem(R.id.delete).setVisible(false);
                    popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
                    popupMenu.show();
                }

                class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // position here is the onBindViewHolder parameter captured at bind time,
                        // not the field of the same name.
                        final Video video = (Video) items.get(position);

                        switch (menuItem.getItemId()) {
                            case R.id.delete:
                                AlertDialog.Builder builder;

                                builder = new AlertDialog.Builder(context);

                                builder.setTitle(R.string.video_delete);
                                builder.setMessage("The video " + video.getTitle() + " will be permanently deleted from the SD card?");
                                builder.setCancelable(true);

                                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The list entry is removed only when deleteVideo reports
                                        // success, so a failed MediaStore delete leaves the row in
                                        // place.
                                        if (deleteVideo(context, video.getPath())) {
                                            Toast.makeText(context, "Video " + video.getTitle() + " deleted successfuly", Toast.LENGTH_SHORT).show();
                                            items.remove(position);
                                            notifyDataSetChanged();
                                        } else {
                                            Toast.makeText(context, "Not deleted ", Toast.LENGTH_SHORT).show();
                                        }


                                        dialogInterface.cancel();
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DeleteCancelListener());
                                builder.create().show();

                                return true;
                            case R.id.play:
                                VideoAdapter.this.position = position;
                                InterstitialAds.openWithInterstitial(context, buildPlayerIntent(), null);
                                return true;
                            case R.id.search:
                                SongListAdapter.openWebSearch(context, video.getTitle());
                                return true;
                            case R.id.share:
                                SongListAdapter.shareSong(context, video.getPath(), video.getTitle());
                                return true;

                            case R.id.view_details:
                                // Details come from PlayerState.bucketVideos at this index, not from
                                // this adapter's items.
                                showVideoDetails(context, PlayerState.bucketVideos, position);
                                return true;

                        }
                        return true;
                    }

                    class DeleteCancelListener implements DialogInterface.OnClickListener {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    }
                }
            });
        } else {
            // Nothing is bound for ad rows; the holder is used as inflated.
            NativeAdViewHolder holder2 = (NativeAdViewHolder) holder;

        }
    }

    /**
     * Used by the OK button of the details dialog; cancelling just dismisses the dialog.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();

    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Video is treated as an ad row (type 1).
        if (items.get(position) instanceof Video) {
            return 0;
        }
        return 1;
    }


    @SuppressLint("SimpleDateFormat")
    private void showVideoDetails(Context context, ArrayList<Object> playlist, int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        // The cast to Activity needs an Activity context; any other Context throws
        // ClassCastException here.
        View convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.view_video_details, null);
        alertDialog.setView(convertView);
        // init views
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView album = (TextView) convertView.findViewById(R.id.album);
        TextView dateAdded = (TextView) convertView.findViewById(R.id.date_added);
        TextView resolution = (TextView) convertView.findViewById(R.id.resolution);
        TextView size = (TextView) convertView.findViewById(R.id.size);
        TextView duration = (TextView) convertView.findViewById(R.id.duration);

        // Entries of playlist are cast to Video, so the index must point at a Video in that list.
        final Video video = (Video) playlist.get(position);
        TextView path = (TextView) convertView.findViewById(R.id.path);
        path.setText(video.getPath());
        title.setText(video.getTitle());
        album.setText(video.getAlbum());
        duration.setText(video.getDuration());
        resolution.setText(video.getResolution());
        // Same bytes-to-megabytes conversion as the row, e.g. "10485760" gives 10.00 mb.
        float v1 = Long.parseLong(video.getSize()) / (1024f * 1024f);
        size.setText(String.format("%.2f", v1) + " mb");
        try {

            // The date is read as seconds and multiplied by 1000L to get milliseconds, e.g.
            // "1500000000" becomes 1500000000000 ms. The long literal keeps the product from
            // overflowing int.
            String dateItem = new SimpleDateFormat("EEEE, MMMM d, yyyy HH:mm").format(new Date(Integer.parseInt(video.getDateAdded()) * 1000L));
            dateAdded.setText(dateItem);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // set alert properties
        alertDialog.setTitle(R.string.video_details).setCancelable(true).setNegativeButton(context.getString(R.string.ok), new CancelDialogListener());
        alertDialog.create().show();
    }

    /**
     * Looks up the MediaStore row whose DATA column matches path and builds a content URI from the
     * _ID of the first row, e.g. an _ID of 42 gives EXTERNAL_CONTENT_URI with /42 appended.
     */
    public static Uri getVideoUri(Context context, String path) {
        String[] projection = {MediaStore.Video.Media._ID};
        // Match on the file path
        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        String[] selectionArgs = new String[]{path};
        // Query for the ID of the media matching the file path
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);
        // Only the first matching row is used.
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex(projection[0]));
        c.close();
        Uri baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        return ContentUris.withAppendedId(baseUri, id);
    }

    /**
     * Removes the MediaStore record first and touches the file only when exactly one row was
     * deleted. Returns true in that case and false otherwise.
     */
    public static boolean deleteVideo(Context context, String path) {
        Uri fileUri = getVideoUri(context, path);
        ContentResolver resolver = context.getContentResolver();
        int result = resolver.delete(fileUri, null, null);
        if (result != 1) {
            return false;
        }

        File file = new File(path);
        file.delete();
        // The scan broadcast for the deleted path lets the media index see that the file is gone.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        return true;
    }


    /**
     * Music is paused before the video intent is built so that audio and video do not play
     * together. refreshPlayerViews lets the main screen show the new paused state.
     */
    private Intent buildPlayerIntent() {
        if (!PlayerState.paused) {
            MediaControls.pause();
        }
        MainScreen.refreshPlayerViews();
        Intent intent = new Intent(context, VideoPlay.class);

        // VideoPlay receives the row index under the key "position".
        intent.putExtra("position", position);
        return intent;
    }

    /**
     * Holds the views of a video row. artist shows the size text, and thumbnail is the view with
     * id drag_handle.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title, artist, duration;
        ImageView thumbnail;
        RelativeLayout optionsView;
        RelativeLayout row;

        public VideoViewHolder(View view) {
            super(view);
            row = (RelativeLayout) view.findViewById(R.id.row);
            title = (TextView) view.findViewById(R.id.text);
            artist = (TextView) view.findViewById(R.id.song_artist);
            duration = (TextView) view.findViewById(R.id.duration);
            thumbnail = (ImageView) view.findViewById(R.id.drag_handle);
            optionsView = (RelativeLayout) view.findViewById(R.id.selected_song_option);
        }
    }
}
