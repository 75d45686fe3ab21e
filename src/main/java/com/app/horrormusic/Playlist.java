/*
 * Holds a playlist's fixed id, title and track list, with editable descriptive fields, plus two
 * helpers that produce one. PlaylistBuilder fills a track list from parallel arrays and yields a
 * Playlist unless cancelled. PlaylistStore turns a Playlist into JSON with a save time, and back
 * again. Both helpers move through CancelState from PENDING to RUNNING to FINISHED. A cancel from
 * another thread sets CANCELLED, and the volatile state is reread between steps so the work stops
 * at the next track or 8 KB block.
 */
package com.app.horrormusic;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled list of tracks. PlaylistBuilder expands one from resource arrays; PlaylistStore keeps
 * one in an app-private JSON file.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public final List<AudioItem> tracks;

    public Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // unmodifiableList wraps without copying: callers cannot change the tracks, but the list
        // passed in still backs them, and build() passes the builder's own list.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Adds tracks on PlaylistManager's worker thread; cancel() may come from the main thread.
     */
    public static class PlaylistBuilder {
        private final String id;
        private final String title;
        public String description;
        public String author;
        public String genre;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistStore.CancelState state = PlaylistStore.CancelState.PENDING;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per file, taking index i of each array. Stops at the first track after
         * cancel().
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call, made from PENDING, adds tracks; later calls, or calls after
            // cancel(), return without change.
            if (state != PlaylistStore.CancelState.PENDING) {
                return this;
            }
            state = PlaylistStore.CancelState.RUNNING;
            // All four arrays are read at each index of files, so each must be at least as long as
            // files.
            for (int i = 0; i < files.length; i++) {
                if (state == PlaylistStore.CancelState.CANCELLED) {
                    return this;
                }
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Moves to FINISHED only when no cancel arrived after the last loop check.
            if (state == PlaylistStore.CancelState.RUNNING) {
                state = PlaylistStore.CancelState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // A cancelled builder yields null; one never run yields a playlist with no tracks.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.CancelState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.CancelState.CANCELLED;
        }
    }

    /**
     * Reads or writes a playlist, with the time it was saved, as JSON in an app-private file.
     * PlaylistManager cancels a load by setting state to CANCELLED from the main thread.
     */
    public static class PlaylistStore {
        public enum CancelState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Set to CANCELLED from outside to stop a load between blocks; load itself only moves it
         * to RUNNING and FINISHED.
         */
        public volatile CancelState state = CancelState.PENDING;
        public long timestamp;
        private Playlist playlist;
        private boolean error;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            // The save time is taken before serialising and stays in timestamp even when the write
            // then fails.
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // playlist must be set, by the one-argument constructor or a successful load,
                // before save is called.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // org.json's put drops a key whose value is null, and load reads missing keys back
                // as null through optString's fallback, so unset fields round-trip as null.
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("file", item.file);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // The whole document is encoded before the file is opened, so a JSONException
                // never truncates the existing file.
                data = json.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(data);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that cannot be parsed
         * leaves no playlist and sets hasError().
         */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts reads nothing and leaves state at CANCELLED.
            if (state == CancelState.CANCELLED) {
                return;
            }
            state = CancelState.RUNNING;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] block = new byte[8192];
                int count;
                while ((count = in.read(block)) != -1) {
                    // A cancel between blocks returns before parsing, leaving any earlier playlist
                    // and timestamp as they were.
                    if (state == CancelState.CANCELLED) {
                        return;
                    }
                    buffer.write(block, 0, count);
                }
            }
            try {
                // tracks, id and timestamp are required and throw when missing; every other field
                // falls back to null.
                JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), items);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.genre = json.optString("genre", null);
                loaded.artwork = json.optString("artwork", null);
                // timestamp and playlist are assigned only after every required key has been read,
                // so a parse failure changes neither.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
            } catch (JSONException e) {
                // A parse failure is kept as a flag rather than thrown; the state still becomes
                // FINISHED below.
                error = true;
            }
            // Stays CANCELLED when a cancel came during parsing, even though the playlist was
            // already assigned.
            if (state == CancelState.RUNNING) {
                state = CancelState.FINISHED;
            }
        }

        /**
         * Returns the playlist given to the constructor or the last one parsed, or null when there
         * is neither.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isPending() {
            return state == CancelState.PENDING;
        }

        public boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }
    }
}
