/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as readStatus and isExpanding can report progress to other components without holding the
 * service. A static current playlist links the actions: load and expand replace it, and save
 * writes it to a file. Cancel intents are caught in onStartCommand on the main thread, which flags
 * and cancels the in-flight store or builder that the worker thread then checks.
 */
package com.app.horrormusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class for managing playlists
 */
public class Audioplayer_1580161292_b2f830f33f_PlaylistManager extends IntentService {

    /**
     * An intent is handled only when its action equals one of these four strings.
     */
    private static final String LOAD_ACTION = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.action.CANCEL";

    private static final String FILENAME_EXTRA = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default maximum age, used only when a load intent has no MAX_AGE_EXTRA. For example, data
     * read 90,000,000 ms ago with this default gives STALE.
     */
    private static final long CURRENT_DATA_STALE_MILLISECS = 86400000; // 24 hours = 1440 minutes = 86400 seconds = 86400000 milliseconds
    private static final String PLAYLIST_ID_EXTRA = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get these broadcasts.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.broadcast.ERROR";

    private static final String STATUS_EXTRA = "com.app.horrormusic.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file that holds the enum name of the last status under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These extras carry string-array resource ids for expansion, and 0 is read when one is
     * missing.
     */
    private static final String EXPANDED_FILES_EXTRA = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXPANDED_TITLES_EXTRA = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXPANDED_DESCRIPTIONS_EXTRA = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXPANDED_TRACK_TYPES_EXTRA = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the store or builder the worker is
     * using.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Only onStartCommand writes this, setting it to true, and nothing shown sets it back for this
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives service instances and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a load intent
     *
     * @param context Context.
     * @param filename Filename of saved playlist.
     * @return Loader intent.
     */
    static Intent loadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the staleness check, so a saved playlist of any
        // age is accepted.
        Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1580161292_b2f830f33f_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read finished without cancel or failure and was fresh
     * enough, and also hands it to AudioService. In every other case it returns null and the
     * status shows why: STALE, NOT_FOUND or ERROR_LOADING. A cancelled read leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long expiry) {
        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration doesn't add to the
                // age.
                long currentTime = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read sets no status here, and a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // Here expiry 0 or less accepts any age. With expiry 86,400,000 and a
                    // timestamp 1,000 ms old, age is 1,000 and the data is FRESH. A timestamp in
                    // the future gives a negative age, which is STALE.
                    if ((expiry <= 0) || (age >= 0 && age <= expiry)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.setCurrent(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last committed change from any instance. It
     * returns UNKNOWN when nothing was stored yet, and expects the stored text to be an enum name
     * written by putStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every action and broadcast string above, for receivers that match on it.
     */
    public static String getActionPrefix() {
        return "com.app.horrormusic.Audioplayer_1580161292_b2f830f33f.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers read the persisted status, not the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED and sends the saved
     * broadcast. Bad input or an IOException sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        String message = null;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, message);
    }

    /**
     * The field feeds broadcasts and onDestroy, while the preference feeds the static readers.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(STATUS_KEY, value);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously, so the status is stored before the caller's next step.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which tells receivers which failure or cancel happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1580161292_b2f830f33f_PlaylistManager() {
        super("Audioplayer_1580161292_b2f830f33f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isReading() || loader.isWriting()) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Set before the read so isLoadingOrExpanding reports true while it runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long expiry = intent.getLongExtra(MAX_AGE_EXTRA, CURRENT_DATA_STALE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, expiry);
                    // Checks every cancel source after loading, including a builder left from an
                    // earlier expand, and treats any of them as a cancelled load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction(PLAYLIST_LOADED_BROADCAST);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers that call getCurrentPlaylist see
                                // the new playlist.
                                currentPlaylist = playlist;
                                i.putExtra(FILENAME_EXTRA, filename);
                                i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
                            // receivers why nothing loaded.
                            i.putExtra(STATUS_EXTRA, status.name());
                            i.putExtra(FILENAME_EXTRA, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                // Builds a new playlist with the current one's id and name from four string arrays
                // named by resource ids in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;
                if (current != null) {
                    playlistId = current.id;
                    int resId = intent.getIntExtra(EXPANDED_FILES_EXTRA, 0);
                    int tResId = intent.getIntExtra(EXPANDED_TITLES_EXTRA, 0);
                    int dResId = intent.getIntExtra(EXPANDED_DESCRIPTIONS_EXTRA, 0);
                    int tt = intent.getIntExtra(EXPANDED_TRACK_TYPES_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean persisted = true;
                    // An empty filename turns saving off. Otherwise the SAVE_AFTER_EXPANDING flag
                    // decides, so a null filename with the flag true reaches savePlaylist and ends
                    // in ERROR_SAVING.
                    if ("".equals(filename)) {
                        persisted = false;
                    } else {
                        persisted = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                builder = new Playlist.PlaylistBuilder(current.id, current.name);
                                if (builder != null) {
                                    // Each of the four id extras must name an existing
                                    // string-array resource.
                                    String[] resourceNames = resources.getStringArray(resId);
                                    String[] titles = resources.getStringArray(tResId);
                                    String[] descriptions = resources.getStringArray(dResId);
                                    String[] trackTypes = resources.getStringArray(tt);
                                    // Copies the metadata the builder constructor doesn't take, so
                                    // the expanded playlist keeps it.
                                    builder.imageUrl = current.imageUrl;
                                    builder.title = current.title;
                                    builder.coverUrl = current.coverUrl;
                                    builder.kind = current.kind;
                                    expanded = builder.expand(resourceNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from onStartCommand while expand runs, and then
                    // the result is dropped.
                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist.
                        AudioService.onExpanded(expanded);
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist.
                            currentPlaylist = expanded;
                            i.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // The save runs after the expanded broadcast, so a failed save later moves
                        // the status from EXPANDED to ERROR_SAVING.
                        if (persisted) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries a
                    // null id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever the static current playlist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is busy. super still queues the cancel intent, and onHandleIntent ignores it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistStore.State.CANCELLED;
            if (builder != null) builder.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
