/*
 * Acts only on SET_DOWNLOADED intents. It finds the cache of the named file: the registered one,
 * else one read from the file, else an empty one when the file is missing. It marks the key's item
 * as saved and downloaded at the given path and writes the whole map back to that file. It then
 * broadcasts SAVED with the path and autoplay extras, or ERROR. It stays in the foreground under
 * the saver's notification while it works.
 */
package com.app.horrormusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current: the registered cache of
 * that name, else the one in its file, else a new one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService: in the foreground until it stops, when it is done. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start arrives, before the intent is queued, so the
        // service enters the foreground promptly as startForegroundService requires.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.app.horrormusic.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.app.horrormusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.app.horrormusic.extra.KEY");
        String path = intent.getStringExtra("com.app.horrormusic.extra.PATH");

        Intent reply = new Intent("com.app.horrormusic.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // This map is not registered, so it lives only long enough to be updated and
                // saved; a file that fails to parse ends in the ERROR branch.
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // a new file
                }
            }
            // Only setState passes a state on to changed(), so a status listener hears DOWNLOADED
            // once, after the path and saved flag are already in place.
            cache.setPath(key, path);
            cache.setSaved(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            cache.save(this, fileName);

            // The path and autoplay extras are added only on success; an ERROR reply carries the
            // key and nothing else.
            reply.putExtra("com.app.horrormusic.extra.PATH", path);
            reply.putExtra("com.app.horrormusic.extra.AUTOPLAY", intent.getBooleanExtra("com.app.horrormusic.extra.AUTOPLAY", false));
            reply.putExtra("com.app.horrormusic.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.app.horrormusic.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            // The same reply intent is reused with its action switched, so the category and key
            // below apply to both outcomes.
            reply.setAction("com.app.horrormusic.AudioCacheUpdater.broadcast.ERROR");
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.app.horrormusic.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
