package com.app.horrormusic;

/**
 * What a resolved track plays from: the path of its cached file, or its stream URL.
 */
public class AudioData {
    public final String source;

    public AudioData(String source) {
        this.source = source;
    }
}
