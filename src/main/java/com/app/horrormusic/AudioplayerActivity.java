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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: shows the playlist as a grid of tiles. A tap plays the track, a long press shows its
 * details.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String CACHE_FILE = "audio_cache.json";
    private static final String PLAYLIST_EXTRA = "com.app.horrormusic.PlaylistManager.extra.";
    private static final long DETAILS_TIMEOUT_MILLIS = 10000;

    String failedItemId;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsDescription;
    boolean detailsReady;
    private String detailsText;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable detailsTimeout;
    private List<AudioItem> tracks = Collections.emptyList();
    private TileAdapter adapter;
    private CacheManager cacheManager;
    private final CacheConnection cacheConnection = new CacheConnection();
    private final BroadcastsReceiver receiver = new BroadcastsReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("detailsReady")) {
            detailsTitle = savedInstanceState.getString("detailsTitle");
            detailsArtist = savedInstanceState.getString("detailsArtist");
            detailsAlbum = savedInstanceState.getString("detailsAlbum");
            detailsYear = savedInstanceState.getString("detailsYear");
            detailsComment = savedInstanceState.getString("detailsComment");
            detailsDescription = savedInstanceState.getString("detailsDescription");
            detailsReady = true;
            access$5100(this);
        }
        setContentView(R.layout.audioplayer);
        RecyclerView grid = findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_span_count)));
        adapter = new TileAdapter();
        grid.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        filter.addAction("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(new Intent("com.app.horrormusic.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
        if (PlaylistManager.isLoadingOrExpanding(this)) {
            startService(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL", null, this, PlaylistManager.class));
        }
        access$5300(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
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
            new ItemLoader(this, cacheManager).load(item, new AudioplayerActivity$16(this, item));
            adapter.notifyDataSetChanged();
        }
    }

    private void showDetails(AudioItem item) {
        showDialog(3);
        detailsTimeout = new AudioplayerActivity$19(this);
        handler.postDelayed(detailsTimeout, DETAILS_TIMEOUT_MILLIS);
        String path = cacheManager != null && cacheManager.isCached(item.file) ? cacheManager.getPath(item.file) : "";
        if (!AudioItem.TYPE_STREAM.equals(item.type) && new File(path).isFile()) {
            new TagReader(item).execute(path);
        } else {
            new AudioplayerActivity$18(this, item).run();
        }
    }

    /** Plays what the item resolved to, under the item's title. */
    static void access$3300(AudioplayerActivity activity, AudioItem item, AudioData audioData) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SOURCE, audioData.source);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        activity.startService(intent);
    }

    /** Composes dialog 2's text from the details fields, leaving out the empty ones. */
    static void access$5100(AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        String[] labels = activity.getResources().getStringArray(R.array.details_labels);
        String[] values = {activity.detailsArtist, activity.detailsAlbum, activity.detailsYear,
                activity.detailsComment, activity.detailsDescription};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
            }
        }
        activity.detailsText = text.toString();
    }

    /** Cancels the timeout of the details being read. */
    static void access$5300(AudioplayerActivity activity) {
        if (activity.detailsTimeout != null) {
            activity.handler.removeCallbacks(activity.detailsTimeout);
            activity.detailsTimeout = null;
        }
    }

    /** Drops the old details dialog, so that showDialog(2) builds it anew. */
    static void access$5500(AudioplayerActivity activity) {
        activity.removeDialog(2);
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
                return TrackInfo.read(paths[0]);
            } catch (Exception e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (failed) {
                access$5300(AudioplayerActivity.this);
                new AudioplayerActivity$19(AudioplayerActivity.this).run();
            } else {
                InfoCallback callback = new AudioplayerActivity$17(AudioplayerActivity.this, item);
                callback.onTrackTags(trackInfo);
            }
        }
    }

    private final class BroadcastsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                PlaylistManager.setCurrentPlaylist(new Playlist("sample", getString(R.string.app_name), new ArrayList<>()));
                Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                        AudioplayerActivity.this, PlaylistManager.class);
                expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if ("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // after the item loaders' receivers, which may have marked a failed load
                handler.post(adapter::notifyDataSetChanged);
            } else {
                tracks = PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheManager = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheManager.setCurrent(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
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
            tile.title.setText(item.file.equals(failedItemId) ? getString(R.string.load_failed, item.title) : item.title);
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
