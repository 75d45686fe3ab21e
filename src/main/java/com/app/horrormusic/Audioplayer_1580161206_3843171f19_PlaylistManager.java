package com.app.horrormusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for loading, saving and expanding playlists in the background.
 *
 * <p> This class notifies clients of changes to a playlist by a) sending local broadcasts and
 * b) persisting its state in a SharedPreferences object which can be queried for the last known
 *    state; clients can either subscribe to listen to on-the-fly events or query the last
 *    known state if they were not registered at the time the PlaylistManager sent any notifications.
 */
public class Audioplayer_1580161206_3843171f19_PlaylistManager extends IntentService {
    // Request to load playlist for a given filename.
    public static final String ACTION_LOAD = "com.app.horrormusic.Audioplayer_1580161206_3843171f19.PlaylistManager.action.LOAD";
    // Request to expand current playlist.
    public static final String ACTION_EXPAND = "com.app.horrormusic.Audioplayer_1580161206_3843171f19.PlaylistManager.action.EXPAND";
    // Cancel the currently executing request immediately.
    static final String ACTION_CANCEL = "com.app.horrormusic.Audioplayer_1580161206_3843171f19.PlaylistManager.action.CANCEL";
    // Persist the current playlist to device storage for the given filename.
    static final String ACTION_SAVE = "com.app.horrormusic.Audioplayer_1580161206_3843171f19.PlaylistManager.action.SAVE";
    // Max age (in milliseconds) of the playlist to load. Load request fails if
    // the playlist that was last persisted is older than this value; 0 means no limit.
    static final String EXTRA_MAX_AGE_MILLISEC = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Filename from which to load/expand/save a playlist.
    static final String EXTRA_FILENAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
    // Resource id of the string array of filenames to use when expanding a playlist.
    static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
    // Resource id of the string array of track names to use when expanding a playlist.
    static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
    // Resource id of the string array of track descriptions to use when expanding a playlist.
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Resource id of the string array of track types to use when expanding a playlist.
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // A flag indicating if the playlist should be persisted to device storage
    // immediately after expanding it.
    static final String EXTRA_PERSIST_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra added to broadcasts to provide the current status of the playlist manager.
    static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";
    // Extra added to broadcasts to provide the filename of the playlist that is being/has been
    // loaded/saved.
    static final String EXTRA_FILENAME_BROADCAST = EXTRA_FILENAME;
    // Extra added to broadcasts to provide the id of the playlist.
    static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";
    // Name of the shared preferences file in which to store the playlist manager state
    // to persist across instantiations of this service.
    static final String PREF_NAME = "com.app.horrormusic.Audioplayer_1580161206_3843171f19.PlaylistManager";
    // Key for the current status of this service instance in the shared preferences file.
    static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a load intent carries no max-age
     * extra. The product is computed in int. It fits, but a span above about 24 days would
     * overflow before being widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISEC = 1000 * 60 * 60 * 24; // 1 day
    /**
     * Only ever set to true, never cleared in this class, so every later load handled by this
     * instance reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    // These are accessed from the worker thread and from the main thread
    // (onDestroy and onStartCommand are called on the main thread).
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives any one service instance and is shared by every instance in
     * the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate. Every broadcast goes through it, so no broadcast can be sent before
     * onCreate has run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
     * them to report the right value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     *
     *
     * Creates an intent that will load a playlist from device storage when passed to this
     * service.
     *
     * @param baseContext The context use to create the intent.
     * @param filename The name of the file from which to load the playlist.
     * @return An intent that will load the playlist described in {@code filename} when
     * passed to this service.
     */
    static Intent createLoadIntent(Context baseContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, baseContext, Audioplayer_1580161206_3843171f19_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. This overrides the one-day default that
        // onHandleIntent uses when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);
        return intent;
    }

    // Returns the result obtained from reading the playlist with
    // the given filename from device storage if the last persisted version is not
    // older than maxAgeInMilliseconds and it loads without errors or returns a null
    // playlist otherwise.
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;

        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // The time is taken before open, so time spent opening does not count toward the
                // age.
                long timeNow = System.currentTimeMillis();
                store.open(this, filename);
                // If the store reports cancelled without throwing, the caller sets the status; a
                // failure sets ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    long ageInMilliseconds = timeNow - store.timestamp;
                    // Fail if user does not want a playlist older than the max age parameter
                    if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.PlaybackState(playlist);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2)
            {
                ex2.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     *
     * Gets the status object of the playlist manager from a persistent store.
     *
     * @param baseContext Provides the context used to access the persistent store.
     * @return The current status of the playlist manager obtained from a persistent store.
     */
    static PlaylistStatus getStatus(ContextWrapper baseContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = baseContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS))
        {
            String strStatus = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // Statuses are stored by enum name. Renaming a constant makes valueOf throw
            // IllegalArgumentException for a value saved under the old name.
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    /**
     *
     * Commonly prefixed constants used to identify the actions and broadcast messages used by this
     * class.
     *
     * @return The prefix used for the action strings used to identify actions that can be requested
     * from the PlaylistManager and broadcast messages published by it.
     */
    public static String getActionPrefix() {
        // Must stay the common prefix of the ACTION_ strings. Broadcast actions are this prefix
        // plus "broadcast.", for example the prefix followed by "broadcast.ERROR".
        return "com.app.horrormusic.Audioplayer_1580161206_3843171f19.PlaylistManager.";
    }

    /**
    *
    * Sets the current playlist.
    *
    * @param playlist The new current playlist.
    */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     *
     * Persist {@code playlist} to device storage and send broadcast notifications of the
     * current status of the PlaylistManager and the resulting saved state of the Playlist.
     *
     * @param filename The name of the file to which to persist the playlist to device storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails without touching storage. When the
        // filename is null, the error broadcast has no filename extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistStore(playlist);
        if (store == null)
        {
            return;
        }
        try
        {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     *
     * Set the PlaylistManager's status and save it to persistent store.
     *
     * @param status The status to set the PlaylistManager to.
     */
    private void setStatus(PlaylistStatus status) {
    	// The field feeds broadcasts from this instance, and the preference feeds getStatus
    	// callers that have no instance.
    	this.status = status;
		// Save the status in a persistent store
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Notify subscribers that a playlist has been saved successfully to device storage.
     *
     * @param filename The name of the file to which the playlist was persisted.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     *
     * Saves the given status using the given key to a persistent store.
     *
     * @param key The key to use when saving the status.
     * @param status The status to save.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously. setStatus is only reached from onHandleIntent, so
                // this blocks the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Notify subscribers of an error that occurred during a playlist operation.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when non-null, so receivers must expect either one to be absent.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates a new PlaylistManager instance.
     */
    public Audioplayer_1580161206_3843171f19_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1580161206_3843171f19_PlaylistManager.class.getSimpleName());
    }

    /**
    *
    * Gets the current playlist.
    *
    * @return The current playlist.
    */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     *
     * Returns true if the PlaylistManager instance is currently expanding the playlist associated
     * with this instance; otherwise, false.
     *
     * @param baseContext The context used to access persistent storage from which to get PlaylistManager status information.
     * @return True if the PlaylistManager is currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper baseContext) {
        return getStatus(baseContext) == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * Returns true if the PlaylistManager instance is currently loading or expanding the playlist
     * associated with this instance; otherwise, false.
     *
     * @param baseContext The context used to access persistent storage from which to get PlaylistManager status information.
     * @return True if the PlaylistManager is currently loading or expanding the playlist.
     */
    static boolean isLoading(ContextWrapper baseContext) {
        PlaylistStatus status = getStatus(baseContext);
        // These read the persisted value, so they report the last status written even when no
        // instance is running. EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     *
     * Returns true if the PlaylistManager instance is currently saving or expanding the playlist
     * associated with this instance; otherwise, false.
     *
     * @param baseContext The context used to access persistent storage from which to get PlaylistManager status information.
     * @return True if the PlaylistManager is currently saving or expanding the playlist.
     */
    static boolean isSaving(ContextWrapper baseContext) {
        PlaylistStatus status = getStatus(baseContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any work still in progress
        if (status != PlaylistStatus.SAVING && store != null &&
            (store.isRunning() || store.isPending()))
        {
            store.state = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is recorded before the filename is checked, so an invalid request goes
            // through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long expiryInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DEFAULT_MAX_AGE_MILLISEC);
            if (filename == null || "".equals(filename))
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                Playlist playlist = loadPlaylist(filename, expiryInMilliseconds);
                // expander may remain from an earlier expand on this instance. If it was
                // cancelled, this load also reports CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a playlist was read and
                            // nothing was cancelled.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME_BROADCAST, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    }
                    else
                    {
                        // The playlist was stale, missing or could not be read
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME_BROADCAST, filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the static current playlist. Without one, the result is
            // ERROR_EXPANDING with neither filename nor playlist id.
            Playlist inputPlaylist = getCurrentPlaylist();
            Playlist outputPlaylist = null;
            if (inputPlaylist != null)
            {
                String playlistId = inputPlaylist.id;
                // Resource ids of the string arrays describing the tracks to add.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. With the flag set, the later save then ends
                // in ERROR_SAVING.
                boolean persistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PERSIST_AFTER_EXPANDING, false);

                // cancelled is checked only before building. Cancellation during the build is
                // detected through expander below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                    outputPlaylist = null;
                    if (inputPlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Build the expanded playlist from the track resources
                            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
                            if (expander != null)
                            {
                                // Each id must name a string array. The default 0 names none, and
                                // getStringArray then throws Resources.NotFoundException out of
                                // onHandleIntent.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Update the playlist builder with the input
                                expander.attributes = inputPlaylist.attributes;
                                expander.options = inputPlaylist.options;
                                expander.extras = inputPlaylist.extras;
                                expander.properties = inputPlaylist.properties;

                                // Add the tracks and build the expanded playlist
                                outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Expansion was cancelled
                if ((expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (outputPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Handed the expanded playlist; currentPlaylist still holds the input playlist
                    // during this call and is replaced just below.
                    AudioService.onPlaylistExpanded(outputPlaylist);

                    if (outputPlaylist != null)
                    {
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = outputPlaylist;
                        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }

                    // Saving sets SAVING and then SAVED or ERROR_SAVING, so the persisted status
                    // ends on the save result rather than EXPANDED.
                    if (persistAfterExpanding)
                    {
                        savePlaylist(outputPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or the
            // filename is missing.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // The cancel work already ran in onStartCommand when this intent arrived, so nothing
            // is left to do once it is dequeued.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancellations take effect immediately instead of waiting in the work queue
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (store != null)
            {
                store.state = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
