package com.app.horrormusic;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI, at most numItems of them: adding one more drops the least recently used
 * item and deletes its saved file. Used at once from AudioCacheService's main thread and from the
 * loader, saver and updater worker threads, so every access holds the map's lock; listeners are
 * called after it is released.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads go; AudioCacheService sets it when it is created. */
    private static volatile String directory = "";

    public volatile DeleteListener deleteListener;
    public volatile CacheManager.Listener statusListener;

    private final int numItems;
    private final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() > numItems) {
                dropped.add(eldest);
                return true;
            }
            return false;
        }
    };

    public AudioCacheMap(int numItems, DeleteListener deleteListener) {
        this.numItems = numItems;
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    /** The item of this URI, added when it is new. Callers hold the lock. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Deletes the files of the items dropped since the last call, then reports a new state. */
    private void changed(String uri, CacheItem.State state) {
        List<Map.Entry<String, CacheItem>> deletions;
        synchronized (this) {
            deletions = new ArrayList<>(dropped);
            dropped.clear();
        }
        for (Map.Entry<String, CacheItem> entry : deletions) {
            CacheItem item = entry.getValue();
            if (item.saved && item.path.length() > 0) {
                boolean deleted = new File(item.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), item.path, deleted);
                }
            }
        }
        CacheManager.Listener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    /** Takes in the other map's items; where both hold a URI, the other's item wins. */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(Map.entry(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
        changed(null, null);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /** True when the URI is known and its file is saved. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public String getFileName(String uri) {
        String path = getPath(uri);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public synchronized CacheItem.State getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.State.READY;
    }

    /** A copy of the URI's item, or an empty item when the URI is unknown. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            item(uri).path = path;
        }
        changed(uri, null);
    }

    public void setState(String uri, CacheItem.State state) {
        synchronized (this) {
            item(uri).state = state;
        }
        changed(uri, state);
    }

    public void setSaved(String uri, boolean saved) {
        synchronized (this) {
            item(uri).saved = saved;
        }
        changed(uri, null);
    }

    public void setProgress(String uri, int percent) {
        synchronized (this) {
            item(uri).progress = percent;
        }
        changed(uri, null);
    }

    public void setProgress(String uri, int percent, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = percent;
            item.state = state;
        }
        changed(uri, state);
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file in the download directory named after the URI's last segment, behind a name-based
     * UUID of the whole URI so that two URIs never share a file.
     */
    public String makePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "_"
                + (segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Reads the items of the app-private file into this map; FileNotFoundException when there is none. */
    void load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            read(in);
        }
    }

    void save(Context context, String fileName) throws IOException {
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            write(out);
        }
    }

    /** Items are read back in the order written, least recently used first. */
    void read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int count;
        while ((count = in.read(block)) != -1) {
            buffer.write(block, 0, count);
        }
        try {
            JSONArray array = new JSONObject(buffer.toString("UTF-8")).getJSONArray("items");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    CacheItem item = item(json.getString("uri"));
                    item.path = json.getString("path");
                    item.saved = json.getBoolean("saved");
                    item.state = CacheItem.State.valueOf(json.getString("state"));
                    item.progress = json.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        changed(null, null);
    }

    void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("path", item.path)
                            .put("saved", item.saved)
                            .put("state", item.state.name())
                            .put("progress", item.progress));
                }
            }
            out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
