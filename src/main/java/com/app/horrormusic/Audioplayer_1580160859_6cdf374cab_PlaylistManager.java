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
 * A service that manages loading, expanding, saving, and cancellation of Playlist data.
 * Publishes broadcasts on state changes. Clients can use these broadcasts or the stored status
 * to access the current status themselves.
 */
public class Audioplayer_1580160859_6cdf374cab_PlaylistManager extends IntentService {

    /**
     * Every broadcast action this service sends starts with this prefix.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    // The current status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist() accept the file whatever its age. The one-day default
     * applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context packageContext, String fileNameBase) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1580160859_6cdf374cab_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileNameBase);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_LOAD = "com.app.horrormusic.Audioplayer_1580160859_6cdf374cab.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.app.horrormusic.Audioplayer_1580160859_6cdf374cab.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.app.horrormusic.Audioplayer_1580160859_6cdf374cab.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.app.horrormusic.Audioplayer_1580160859_6cdf374cab.PlaylistManager.action.CANCEL";

    private static final String KEY_PREFIX = "com.app.horrormusic.Audioplayer_1580160859_6cdf374cab.PlaylistManager.";

    // Name of the preferences file holding the stored status.
    private static final String PLAYLIST_STATUS_KEY_PREFIX = "com.app.horrormusic.Audioplayer_1580160859_6cdf374cab.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILE_NAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // ID of the resource, which must be a string array.
    private static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
    // ID of the resource, which must be a string array.
    private static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
    // ID of the resource, which must be a string array.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // ID of the resource, which must be a string array.
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

    // Default maximum age of a loaded file when the load intent gives none.
    private static final long ONE_DAY_IN_MILLISECONDS = 86400000L;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;

    // The playlist that is currently loaded, if any.
    private static Playlist currentPlaylist;

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Reads the status that setStatus() stored, so it works from any component without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf() throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefsMngr = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_KEY_PREFIX, Context.MODE_PRIVATE);
        if ((prefsMngr != null) && prefsMngr.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefsMngr.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audioplayer_1580160859_6cdf374cab_PlaylistManager() {
        super("Audioplayer_1580160859_6cdf374cab_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is not asked to cancel, so a write under way is allowed to
        // finish.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isStarted() || playlistFile.isRunning())) {
            playlistFile.cancelState = Playlist.PlaylistStore.CancelState.CANCEL_REQUESTED;
        }
        if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away, before it reaches the worker queue: flags the
     * running task as cancelled and stops the service.
     *
     * @see IntentService#onHandleIntent
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a task
        // that is already running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.cancelState = Playlist.PlaylistStore.CancelState.CANCEL_REQUESTED;
                if (expander != null)
                    expander.cancel();  // cancel any expansion in progress
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent() then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is
     * processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other
     * requests to the same service, but it will not hold up anything else. When all requests have
     * been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileNameBase = intent.getStringExtra(EXTRA_FILE_NAME);
                // Here the one-day default is used only if the intent carries no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);

                Playlist playlist = null;
                if ((fileNameBase == null) || ("".equals(fileNameBase))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileNameBase, null);
                } else {
                    playlist = loadPlaylist(fileNameBase, maxAgeMillis);
                    // Cancellation is checked after the load returns, so a cancel wins even if a
                    // playlist was read; that playlist is then neither broadcast nor made current.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileNameBase, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            sendLoadedBroadcast(fileNameBase, playlist);
                        }
                    } else {
                        // Not loaded; loadPlaylist() has already set the status.
                        sendNotLoadedBroadcast(fileNameBase);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final String expandedPlaylistId;

                // Read the shared playlist once, so that a concurrent setCurrentPlaylist() cannot
                // swap it partway through expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    expandedPlaylistId = current.id;
                    // Each ID must name a string array. A missing extra gives 0, which
                    // getStringArray() rejects with Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileNameBase = intent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes this test, but savePlaylist() then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileNameBase)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so that onStartCommand() and onDestroy() can cancel
                            // it from another thread.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = current.description;
                                builder.author = current.author;
                                builder.coverImage = current.coverImage;
                                builder.version = current.version;
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel that arrives during the build is caught here, after the build has
                    // returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, expandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                            sendExpandedBroadcast(expandedPlaylistId, playlist);

                        // Saving happens after the expanded broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, fileNameBase);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // If no playlist is current, savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the Playlist from its stored form on disk.
     *
     * @param fileNameBase      the name of a playlist file previously saved by savePlaylist().
     * @param maxAgeMillisecs   if greater than zero, then the file is discarded as
     *                          stale (too old) if its age in milliseconds is greater than this value.
     * @return The loaded Playlist object, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String fileNameBase, long maxAgeMillisecs) {
        // The store goes in a field so that a cancel request can reach it while readFile() runs.
        playlistFile = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent reading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.readFile(this, fileNameBase);
                // If the read was cancelled, the method returns null and leaves the status to the
                // caller; a failed read is ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example with a one-day limit of 86400000 ms: a file written 25 hours ago has
                    // an age of 90000000 ms and is STALE. A negative age, meaning a timestamp in
                    // the future, is also treated as stale.
                    long fileAge = now - playlistFile.timestamp;
                    // maxAgeMillisecs <= 0 means the file age doesn't matter at all
                    if ((maxAgeMillisecs <= 0L) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the given playlist out to the given file.
     */
    private void savePlaylist(Playlist playlist, String fileNameBase) {
        // Every rejected input ends in ERROR_SAVING plus an error broadcast, never a silent
        // return.
        if ((playlist == null) || (fileNameBase == null) || ("".equals(fileNameBase))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(fileNameBase, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field makes this store the target of later cancel requests.
            // onDestroy() skips it while the status is SAVING.
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.writeFile(this, fileNameBase);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(fileNameBase);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(fileNameBase, null);
                }
            }
        }
    }

    /**
     * The volatile field serves this instance, and the stored preference serves readStatus()
     * callers. commit() writes synchronously, so readers see the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatusPref(STATUS_KEY, newStatus);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefsMngr = getSharedPreferences(PLAYLIST_STATUS_KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefsMngr != null) {
            SharedPreferences.Editor prefsEditor = prefsMngr.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    private void sendLoadedBroadcast(String fileNameBase, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers that call getCurrentPlaylist()
        // see the newly loaded one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILE_NAME, fileNameBase);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String fileNameBase) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that loadPlaylist() set, such as NOT_FOUND or STALE, so receivers can
        // tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE_NAME, fileNameBase);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(String expandedPlaylistId, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers see the expanded playlist as the current one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String fileNameBase) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileNameBase);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either argument may be null; a null value is left out of the extras rather than sent as
     * null.
     */
    private void sendErrorBroadcast(String fileNameBase, String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileNameBase != null)
            intent.putExtra(EXTRA_FILE_NAME, fileNameBase);
        if (expandedPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

}
