/*
 * Shows the current playlist's tracks as tiles and plays or describes them. onCreate starts and
 * binds AudioCacheService, listens for playlist and cache-status broadcasts, and asks
 * PlaylistManager to load the saved playlist. If that load fails, it installs an empty playlist
 * and asks PlaylistManager to expand it from resource arrays and save it. A tap resolves the track
 * through ItemLoader with the bound cache manager and hands the result to AudioService. A long
 * press reads tags from the cached file in the background under a timeout and shows them in a
 * dialog; the details fields survive recreation through the saved instance state.
 */
package com.app.horrormusic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: shows the playlist as a grid of tiles. A tap plays the track, a long press shows its
 * details.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Used both for the initial load and as the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Made the cache service's current cache once the binding connects.
     */
    static final String CACHE_FILE = "audio_cache.json";
    private static final String PLAYLIST_EXTRA = "com.app.horrormusic.PlaylistManager.extra.";
    /**
     * If neither the tag result nor the no-file path closes the progress dialog within 10000 ms
     * (10 seconds), UnableToGetInfoRunnable replaces it with a toast.
     */
    private static final long DETAILS_TIMEOUT_MILLIS = 10000;

    /**
     * The file of the last track whose load failed with code -1 or -3; a later failure replaces
     * it, and onBindViewHolder marks the tile whose file matches it.
     */
    String failedItemId;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsDescription;
    /**
     * Set once the details have been composed; only then are the fields written to and read back
     * from the instance state.
     */
    boolean detailsReady;
    /**
     * Not saved in the bundle; onCreate rebuilds it from the restored fields.
     */
    private String detailsText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable detailsTimeout;
    /**
     * Stays empty until a playlist broadcast arrives, so the grid starts with no tiles.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private TileAdapter adapter;
    /**
     * Null until the service connects and again after it disconnects; play and showDetails check
     * it before use.
     */
    private CacheManager cacheManager;
    private final CacheConnection cacheConnection = new CacheConnection();
    private final BroadcastsReceiver receiver = new BroadcastsReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the layout is set, so a details dialog built again after recreation has
        // its title and text.
        if (savedInstanceState != null && savedInstanceState.getBoolean("detailsReady")) {
            detailsTitle = savedInstanceState.getString("detailsTitle");
            detailsArtist = savedInstanceState.getString("detailsArtist");
            detailsAlbum = savedInstanceState.getString("detailsAlbum");
            detailsYear = savedInstanceState.getString("detailsYear");
            detailsComment = savedInstanceState.getString("detailsComment");
            detailsDescription = savedInstanceState.getString("detailsDescription");
            detailsReady = true;
            composeDetailsText(this);
        }
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        adapter = new TileAdapter();
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        // Both LOADED and EXPANDED take the branch that reads the tracks; NOT_LOADED takes the
        // expand branch.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addAction("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE");
        // Every reply adds CATEGORY_DEFAULT, and a filter matches only intents whose categories it
        // all lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Started as well as bound, so the cache service keeps running after unbindService in
        // onDestroy.
        startService(new Intent("com.app.horrormusic.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to the
        // receiver registered above.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (detailsReady) {
            outState.putBoolean("detailsReady", true);
            outState.putString("detailsTitle", detailsTitle);
            outState.putString("detailsArtist", detailsArtist);
            outState.putString("detailsAlbum", detailsAlbum);
            outState.putString("detailsYear", detailsYear);
            outState.putString("detailsComment", detailsComment);
            outState.putString("detailsDescription", detailsDescription);
        }
    }

    @Override
    protected void onDestroy() {
        // Asks PlaylistManager to cancel only while a load or expand is still in progress.
        if (PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, PlaylistManager.class));
        }
        // A pending timeout would otherwise run its dialog removal and toast after the activity is
        // gone.
        cancelDetailsTimeout(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the details dialog; dialog 3 is the indeterminate progress dialog shown
        // while tags are read.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(detailsTitle)
                    .setMessage(detailsText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void play(AudioItem item) {
        if (cacheManager != null) {
            // The callback keeps the tapped item, so AudioService gets that track's title along
            // with the resolved source.
            new ItemLoader(this, cacheManager).load(item, new ItemLoadCallback(this, item));
            adapter.notifyDataSetChanged();
        }
    }

    private void showDetails(AudioItem item) {
        // The progress dialog and timeout are set up before any reading starts; the tag handler
        // and the ready runnable both close dialog 3 and cancel the timeout.
        showDialog(3);
        detailsTimeout = new UnableToGetInfoRunnable(this);
        handler.postDelayed(detailsTimeout, DETAILS_TIMEOUT_MILLIS);
        String path = cacheManager != null && cacheManager.isCached(item.file) ? cacheManager.getPath(item.file) : "";
        if (!AudioItem.TYPE_STREAM.equals(item.type) && new File(path).isFile()) {
            // Only a non-stream track with a cached file is read for tags; every other track goes
            // straight to ReadyRunnable, which here runs synchronously on the main thread.
            new TagReader(item).execute(path);
        } else {
            new ReadyRunnable(this, item).run();
        }
    }

    /** Plays what the item resolved to, under the item's title. */
    static void playTrack(AudioplayerActivity activity, AudioItem item, AudioData audioData) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SOURCE, audioData.source);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        activity.startService(intent);
    }

    /** Composes dialog 2's text from the details fields, leaving out the empty ones. */
    static void composeDetailsText(AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        // Labels pair with the values by index: artist, album, year, comment, description. The
        // title is left out because it becomes the dialog's title.
        String[] labels = activity.getResources().getStringArray(R.array.details_labels);
        String[] values = {activity.detailsArtist, activity.detailsAlbum, activity.detailsYear,
                activity.detailsComment, activity.detailsDescription};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                // For example, with only artist and year set, the text is two lines, the first
                // label's and the third label's, joined by a single newline with none at the end.
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
            }
        }
        activity.detailsText = text.toString();
    }

    /** Cancels the timeout of the details being read. */
    static void cancelDetailsTimeout(AudioplayerActivity activity) {
        if (activity.detailsTimeout != null) {
            activity.handler.removeCallbacks(activity.detailsTimeout);
            activity.detailsTimeout = null;
        }
    }

    /** Drops the old details dialog, so that showDialog(2) builds it anew. */
    static void removeDetailsDialog(AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    /** Plays a tapped track once it is resolved, and records a failed load on the tile. */
    static final class ItemLoadCallback implements ItemLoader.LoadCallback {

        final AudioplayerActivity activity;
        final AudioItem item;

        ItemLoadCallback(final AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackResolved(AudioData audioData) {

            AudioplayerActivity.playTrack(activity, item, audioData);
        }

        @Override
        public final void onTrackError(String itemId, int errorCode) {
            // Only codes -3 and -1 record the item as failed; other error codes are ignored.
            if (errorCode == -3 || errorCode == -1) {
                // The mark shows on the next redraw of the tiles, such as the one queued after a
                // status-change broadcast.
                activity.failedItemId = itemId;
            }
        }
    }

    /** Shows a downloaded track's details with the tags read from its file. */
    static final class TrackInfoHandler implements InfoCallback {

        final AudioplayerActivity activity;
        final AudioItem item;

        TrackInfoHandler(final AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackTags(TrackInfo trackInfo) {

            // The progress dialog is closed first, so only the details dialog remains on screen.
            activity.removeDialog(3);

            AudioplayerActivity.cancelDetailsTimeout(activity);

            activity.detailsTitle = item.title;
            // Without tag data, artist, album and year become empty strings. The comment is cleared
            // either way.
            if (trackInfo != null) {
                activity.detailsArtist = trackInfo.artist;
                activity.detailsAlbum = trackInfo.album;
                activity.detailsYear = trackInfo.year;
            } else {
                activity.detailsArtist = "";
                activity.detailsAlbum = "";
                activity.detailsYear = "";
            }
            activity.detailsComment = "";
            // The description always comes from the playlist item, never from the file's tags.
            activity.detailsDescription = item.description;
            AudioplayerActivity.composeDetailsText(activity);
            // detailsReady is set before dialog 2 is shown.
            activity.detailsReady = true;
            AudioplayerActivity.removeDetailsDialog(activity);
            activity.showDialog(2);
        }
    }

    /** Shows the details of a track that has no local file to read tags from. */
    static final class ReadyRunnable implements Runnable {

        final AudioplayerActivity activity;
        final AudioItem item;

        ReadyRunnable(final AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);

            AudioplayerActivity.cancelDetailsTimeout(activity);

            AudioplayerActivity.removeDetailsDialog(activity);
            // Fills the details like the tag callback but with no tag data, so only title and
            // description come from the item.
            activity.detailsTitle = item.title;
            activity.detailsArtist = "";
            activity.detailsAlbum = "";
            activity.detailsYear = "";
            activity.detailsComment = "";
            activity.detailsDescription = item.description;
            AudioplayerActivity.composeDetailsText(activity);
            activity.detailsReady = true;
            activity.showDialog(2);
        }
    }

    /** Runs when the tags cannot be read, or are not read in time. */
    static final class UnableToGetInfoRunnable implements Runnable {

        final AudioplayerActivity activity;

        UnableToGetInfoRunnable(final AudioplayerActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast instead of the details dialog.
            activity.removeDialog(3);
            // detailsReady and the fields are left untouched here, so any earlier track's details
            // are still what gets saved in the instance state.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** Reads a downloaded track's tags off the main thread. */
    private final class TagReader extends AsyncTask<String, Void, TrackInfo> {
        private final AudioItem item;
        private boolean failed;

        TagReader(AudioItem item) {
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            try {
                // Any exception, not only an I/O one, counts as a failure; a null result without
                // an exception goes to TrackInfoHandler instead.
                return TrackInfo.read(paths[0]);
            } catch (Exception e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (failed) {
                // UnableToGetInfoRunnable does not cancel the timeout itself, so without this line
                // a second toast would appear 10 seconds later.
                cancelDetailsTimeout(AudioplayerActivity.this);
                new UnableToGetInfoRunnable(AudioplayerActivity.this).run();
            } else {
                new TrackInfoHandler(AudioplayerActivity.this, item).onTrackTags(trackInfo);
            }
        }
    }

    private final class BroadcastsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // An empty playlist with the app's name as its title becomes current before the
                // expand is requested.
                PlaylistManager.setCurrentPlaylist(new Playlist("sample", getString(R.string.app_name), new ArrayList<>()));
                Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                        AudioplayerActivity.this, PlaylistManager.class);
                expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
                // Saved under PLAYLIST_FILE, so a later start can load it instead of expanding
                // again.
                expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // after the item loaders' receivers, which may have marked a failed load
                handler.post(adapter::notifyDataSetChanged);
            } else {
                // Reached for PLAYLIST_LOADED and PLAYLIST_EXPANDED; the grid takes its tracks
                // from whatever playlist is current.
                tracks = PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder, so the service object is used directly within the same
            // process.
            cacheManager = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheManager.setCurrent(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, taps do nothing and the details path finds no cached
            // file.
            cacheManager = null;
        }
    }

    private static final class Tile extends RecyclerView.ViewHolder {
        final TextView title;

        Tile(TextView title) {
            super(title);
            this.title = title;
        }
    }

    private final class TileAdapter extends RecyclerView.Adapter<Tile> {
        @Override
        public Tile onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Tile((TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tile, parent, false));
        }

        @Override
        public void onBindViewHolder(Tile tile, int position) {
            AudioItem item = tracks.get(position);
            // Only the tile whose file equals failedItemId shows the load-failed text; all other
            // tiles show the plain title.
            tile.title.setText(item.file.equals(failedItemId) ? getString(R.string.load_failed, item.title) : item.title);
            // Listeners are set again on every bind because a recycled holder may now show a
            // different track.
            tile.itemView.setOnClickListener(view -> play(item));
            tile.itemView.setOnLongClickListener(view -> {
                showDetails(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
