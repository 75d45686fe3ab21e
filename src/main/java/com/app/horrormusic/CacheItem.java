package com.app.horrormusic;

/**
 * One cached URI: the path of its file, whether that file is saved, its state and its progress
 * percent.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean saved;
    public State state = State.READY;
    public int progress;

    static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.saved = saved;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
