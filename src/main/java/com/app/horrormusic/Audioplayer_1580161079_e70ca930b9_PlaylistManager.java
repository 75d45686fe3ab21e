package com.app.horrormusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists.
 */
public class Audioplayer_1580161079_e70ca930b9_PlaylistManager extends IntentService {
    /**
     * These action and broadcast names all begin with PREFERENCES_NAME plus a dot, which
     * getPreferencesName returns, so keep the stems in step.
     */
    private static final String ACTION_LOAD = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so the getPreferencesName
     * prefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Names the preferences file and is also the stem of the ACTION_ and BROADCAST_ strings.
     */
    private static final String PREFERENCES_NAME = "com.app.horrormusic.Audioplayer_1580161079_e70ca930b9.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread. status mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistIo = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND and SAVE both work from it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Constructor.
     */
    public Audioplayer_1580161079_e70ca930b9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1580161079_e70ca930b9_PlaylistManager");
    }

    /**
     * Create an intent to load the given file.
     *
     * @param context current context.
     * @param fileName filename of the intended playlist file.
     * @return Intent the resulting intent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1580161079_e70ca930b9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the freshness check, so a load from this intent never ends as
        // STALE. An intent without this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the given playlist file.
     *
     * <p>
     * Also notify the audio service of the new playlist.
     * </p>
     *
     * @param fileName name of the file to load.
     * @param maxAge maximum age for considering the file fresh.
     * @return the loaded playlist.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist p = null;
        playlistIo = new Playlist.PlaylistStore();
        if (playlistIo != null) {
            try {
                // Read before open, so the age is measured from the start of the load, not its
                // end.
                long now = System.currentTimeMillis();
                playlistIo.open(this, fileName);
                // A cancelled read leaves the status to the caller and a failed one sets
                // ERROR_LOADING; both return null.
                if (playlistIo.isCancelled() || playlistIo.hasError()) {
                    // Nothing is loaded.
                    if (playlistIo.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long dt = now - playlistIo.timestamp;
                    // A maxAge of 0 or less skips the check. A negative dt means the stored
                    // timestamp is later than now, which also counts as stale. Example: maxAge
                    // 86400000 and a file written 25 hours ago give dt 90000000, so STALE and a
                    // null result.
                    if (maxAge > 0 && (dt < 0 || dt > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistIo.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Retrieve the status of the playlist manager from the shared
     * preferences.
     *
     * @param activity activity to get state from.
     * @return PlaylistStatus status.
     */
    static PlaylistStatus getStatus(ContextWrapper activity) {
        // UNKNOWN when no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Retrieve the preferences name followed by a dot, the prefix of the
     * actions and broadcasts of this service.
     *
     * @return name of preferences with a trailing dot.
     */
    public static String getPreferencesName() {
        // ACTION_LOAD, for example, is this value plus "action.LOAD".
        return PREFERENCES_NAME + '.';
    }

    /**
     * Set the currentPlaylist static field.
     *
     * @param p playlist to make current.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Save the given playlist to the given file.
     *
     * @param p playlist to save.
     * @param fileName file to save playlist into.
     */
    private void savePlaylist(Playlist p, String fileName) {
        // A null playlist, or a null or empty file name, skips saving and ends in ERROR_SAVING
        // with an error broadcast.
        if (p != null && fileName != null && !"".equals(fileName)) {
            // Set before writing, so onDestroy sees SAVING and does not flag the store as
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistStore(p);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on bad arguments and on a failed write. fileName may be null here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Set the status field and make backup in preferences
     *
     * @param newStatus new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Persisted on every change so that isExpanding and the other static checks, which read
        // preferences, agree with the service.
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    /**
     * Broadcast an intent that the playlist has been saved.
     *
     * @param fileName file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Save the status in the preferences under the given key.
     *
     * @param key The name of the preference to modify.
     * @param val The new value for the preference.
     */
    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so a receiver of a broadcast sent right after
                // setStatus reads the new status.
                editor.commit();
            }
        }
    }

    /**
     * Send a broadcast telling about an error (cancel, load, save or expand).
     *
     * @param fileName file involved (optional, null if none).
     * @param playlistId playlist involved (optional, null if none).
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so setStatus must run before this call to identify the kind
        // of failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Retrieve the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if the playlist manager is expanding a playlist at the moment.
     *
     * @param context Context to check from.
     * @return true if expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        // Reads the persisted value, which outlives the process. A status left as EXPANDING when
        // the process ended stays that way until the next setStatus.
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Check if the playlist manager is loading or expanding a playlist at the
     * moment.
     *
     * @param context Context to check from.
     * @return true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }

    /**
     * Check if the playlist manager is saving or expanding at the moment.
     *
     * @param context context to check status.
     * @return true if one of these statuses is present.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * Standard Android entry point.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, and onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Standard Android entry point.
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running save is not flagged as cancelled when the service is destroyed. A load or save
        // in the store is flagged in every other status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isLoading() || playlistIo.isSaving()) {
                    playlistIo.cancelState =
                            Playlist.PlaylistStore.CancelState.CANCELLED;
                }
            }
        }
        if (expander != null && (expander.isWaiting() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Standard Android entry point.
     *
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Resources r;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the file name is checked, so observers see LOADING even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day when the extra is absent.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DateUtils.DAY_IN_MILLIS);
                Playlist p = null;
                if (fileName != null && !"".equals(fileName)) {
                    p = loadPlaylist(fileName, maxAge);
                    // Cancellation can arrive from onStartCommand while loadPlaylist runs. It
                    // takes precedence over any playlist that was loaded.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    // A null or empty file name is reported as a load error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                        // the new playlist.
                        currentPlaylist = p;
                        intent2.putExtra(EXTRA_FILENAME, fileName);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // mid-expansion.
                Playlist p1 = currentPlaylist;
                String p1Id = null;
                if (p1 != null) {
                    p1Id = p1.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A missing id stays 0, and getStringArray throws Resources.NotFoundException for
                // it.
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                final String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfter =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)
                    && !"".equals(fileName);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p1Id);
                    return;
                } else if (p1 != null && ((r = getResources()) != null)) {
                    expander = new Playlist.PlaylistBuilder(p1.id,
                                p1.title);
                    if (expander != null) {
                        final String[] files =
                                        r.getStringArray(filesResId);
                        final String[] titles =
                                        r.getStringArray(titlesResId);
                        final String[] descriptions =
                                        r.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                        r.getStringArray(trackTypesResId);
                        // Carries the playback settings of the current playlist over to the
                        // expanded one.
                        expander.description = p1.description;
                        expander.repeat = p1.repeat;
                        expander.shuffle = p1.shuffle;
                        expander.position = p1.position;
                        p = expander.addTracks(files, titles, descriptions,
                            trackTypes).build();
                    }
                }
                // The expander can be cancelled from the main thread during addTracks or build.
                // Its result is dropped then.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p1Id);
                    return;
                }
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        currentPlaylist = p;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(intent2);
                    }
                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(p, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, p1Id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. With none loaded, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Standard Android entry point.
     *
     * @see android.app.Service#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. onHandleIntent takes intents one at
        // a time, so a queued CANCEL would only be reached after the running job ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for this instance. LOAD and EXPAND both check it.
                cancelled = true;
                if(playlistIo != null) {
                    playlistIo.cancelState =
                        Playlist.PlaylistStore.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues CANCEL, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
