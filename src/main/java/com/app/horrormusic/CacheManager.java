package com.app.horrormusic;

import android.app.PendingIntent;

/**
 * The audio cache as its users see it: downloads by URI into files, and the state of each item.
 */
public interface CacheManager {

    interface Listener {
        void onStatusChanged(String fileName, CacheItem.State state);
    }

    void setCurrent(String fileName);

    void startLoader(String fileName);

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean delete(String fromUri);

    CacheItem getItem(String key);

    boolean contains(String key);

    boolean isCached(String key);

    String getDirectory();

    String getPath(String key);

    String getFileName(String key);

    void setProgress(String key, int percent);

    void setProgress(String key, int percent, CacheItem.State state);

    void setState(String key, CacheItem.State state);

    void setSaved(String key, boolean saved);
}
