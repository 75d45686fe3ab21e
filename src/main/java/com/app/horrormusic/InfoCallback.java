package com.app.horrormusic;

/**
 * Receives the tags read from a track's file, or null when it has none.
 */
public interface InfoCallback {
    void onTrackTags(TrackInfo trackInfo);
}
