package com.app.horrormusic;

/**
 * One track of a playlist. A "download" track is fetched into the audio cache and played from
 * the file; a "stream" track is played from its URL.
 */
public class AudioItem {
    static final String TYPE_STREAM = "stream";

    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
