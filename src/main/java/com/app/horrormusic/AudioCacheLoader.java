/*
 * Loads a named cache file on a worker thread into a new map sized by AudioCacheService's default,
 * registers that map under the file name, and reports the outcome in a local broadcast (LOADED,
 * FILE_NOT_FOUND or ERROR) that carries back the file name and the caller's merge-and-delete flag.
 */
package com.app.horrormusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved cache file into a new map and registers it with AudioCacheService under the
 * file's name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
        String result = "LOADED";
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            map.load(this, fileName);
            // Registration comes only after load returns, so a map whose read threw part way is
            // never registered and is simply dropped.
            AudioCacheService.registerCache(fileName, map);
        } catch (FileNotFoundException e) {
            // This catch sits before the IOException one because FileNotFoundException is a
            // subclass; a missing file is reported apart from other read failures.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("com.app.horrormusic.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
        // The flag is passed back unchanged and defaults to false; nothing here acts on it.
        reply.putExtra("com.app.horrormusic.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.app.horrormusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
