/*
 * Decides where a playlist track plays from and reports it through LoadCallback. Streams resolve
 * at once from their URL. A track whose cache entry is marked cached and whose file exists
 * resolves to that file. Any other track gets a receiver for audio cache broadcasts about its URI,
 * registered before the cache is asked to download it. The receiver unregisters itself before each
 * callback it makes.
 */
package com.app.horrormusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Resolves a playlist track to what it plays from. A stream plays from its URL; a download plays
 * from its file in the audio cache, fetched first when it is not there.
 */
public class ItemLoader {

    public interface LoadCallback {
        void onTrackResolved(AudioData audioData);

        void onTrackError(String itemId, int errorCode);
    }

    private final LocalBroadcastManager broadcastManager;
    private final CacheManager cacheManager;

    public ItemLoader(Context context, CacheManager cacheManager) {
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.cacheManager = cacheManager;
    }

    /**
     * Errors, with the item's file as id: -3 when the download cannot start (offline), -1 when it
     * ends in ERROR, -2 when it is CANCELLED.
     */
    public void load(final AudioItem item, final LoadCallback callback) {
        // Stream tracks never touch the cache; item.file is used as the source as it is.
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            callback.onTrackResolved(new AudioData(item.file));
            return;
        }
        // Both checks are needed: an entry marked cached whose file has gone falls through and is
        // downloaded again.
        if (cacheManager.isCached(item.file) && new File(cacheManager.getPath(item.file)).exists()) {
            callback.onTrackResolved(new AudioData(cacheManager.getPath(item.file)));
            return;
        }

        IntentFilter filter = new IntentFilter("com.app.horrormusic.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.app.horrormusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcasts are matched by the track's URI: STATUS_CHANGE names it in FILE, the other two
        // actions in FROM_URI. Statuses other than ERROR and CANCELLED, such as DOWNLOADING, leave
        // the receiver waiting.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                    if (!item.file.equals(intent.getStringExtra("com.app.horrormusic.extra.FILE"))) {
                        return;
                    }
                    String status = intent.getStringExtra("com.app.horrormusic.extra.STATUS");
                    if (CacheItem.State.ERROR.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        callback.onTrackError(item.file, -1);
                    } else if (CacheItem.State.CANCELLED.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        callback.onTrackError(item.file, -2);
                    }
                } else if (item.file.equals(intent.getStringExtra("com.app.horrormusic.extra.FROM_URI"))) {
                    broadcastManager.unregisterReceiver(this);
                    // DOWNLOADED and ALREADY_IN_CACHE both resolve to the path in TO_PATH.
                    callback.onTrackResolved(new AudioData(intent.getStringExtra("com.app.horrormusic.extra.TO_PATH")));
                }
            }
        };
        // Registered before download() is called, so a reply sent during that call already has a
        // receiver to match.
        broadcastManager.registerReceiver(receiver, filter);
        if (!cacheManager.download(item.file)) {
            // No broadcast follows a refused download, so the receiver is removed here rather than
            // in onReceive.
            broadcastManager.unregisterReceiver(receiver);
            callback.onTrackError(item.file, -3);
        }
    }
}
