/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load request reads a
 * playlist file through Playlist.Loader, checks its age and stores it as the static current
 * playlist. An expand request rebuilds that current playlist with track data from four
 * string-array resources through Playlist.Expander, and can then save it. A save request writes
 * the current playlist to a file. Every step records a PlaylistStatus in a field and in private
 * shared preferences, which the static helpers read back, and reports its outcome as a local
 * broadcast. A cancel request is seen in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service.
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
 * IntentService that loads, expands and saves playlists. The current status is stored in
 * shared preferences and progress is reported through local broadcasts.
 */
public class Audioplayer_1580165473_5da8d22c89_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action names and the broadcast names; receivers must match these exact
	 * strings.
	 */
	private static final String ACTION_PREFIX = "com.app.horrormusic.Audioplayer_1580165473_5da8d22c89.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
	 * them; each carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	
	/**
	 * Extra keys are built from their own prefix, not ACTION_PREFIX, so anything reading them must
	 * use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.app.horrormusic.PlaylistManager.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * A value of 0 turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * The only preferences key used: it holds the enum name of the last status set.
	 */
	private static final String PREF_STATUS = "STATUS";
    private static final String PREFS_FILENAME = "com.app.horrormusic.Audioplayer_1580165473_5da8d22c89.PlaylistManager";
    
    /**
     * Static so it outlives one service instance and can be read through getCurrentPlaylist; load
     * and expand replace it, while expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * Held in a field so that onStartCommand and onDestroy can cancel the loader still at work;
     * savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.Loader loader = null;
    private volatile Playlist.Expander expander = null;
    /**
     * In-memory copy of the persisted status; broadcasts send its name, and onDestroy checks it so
     * it does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets the max age to 0, so the loaded file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        return new Intent(ACTION_LOAD, null, context, Audioplayer_1580165473_5da8d22c89_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }
	
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_FILENAME, 
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(
        			PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; the product fits in an int before it is
	 * widened to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 
			    1000 // => seconds
			    * 60 // => minutes
			    * 60 // => hours
			    * 24; // => days

	/**
	 * Returns null when the playlist is stale, missing, failed, unreadable or cancelled. Each of
	 * these sets a status except cancellation, which leaves LOADING in place; onHandleIntent
	 * detects it afterwards and sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.loader = new Playlist.Loader();
		if (this.loader != null) {
			try {
				// load the playlist
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// only use the playlist if the loader was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAgeMillisecs > 0L) {
						// now is read before loading. Example: loader.timestamp 1,000,000 and now
						// 1,600,000 give age 600,000, which is accepted under the one-day default;
						// a timestamp later than now gives a negative age and counts as STALE.
						long age = now - loader.timestamp;
					    // if the loaded playlist is stale or "from the future", return null
						if (age < 0L || age > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.PlaybackState(result); 
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it has to be caught first to
				// report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it sets
	 * SAVING and saves through a new Loader that wraps the playlist. It ends with SAVED and a
	 * saved broadcast, or with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);

		// create a new loader to do the saving
		this.loader = new Playlist.Loader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1580165473_5da8d22c89_PlaylistManager() {
		super("Audioplayer_1580165473_5da8d22c89_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast helpers can rely on this
		// field being set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Intents are handled in arrival order, one at a time, on a single worker thread; a cancel
	 * intent has already set its flags in onStartCommand by the time it gets here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING ...
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing; intents from
				// createLoadIntent always carry 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The checks below catch a cancel that arrived during loading, whether it went to
				// the service flag, the loader or an earlier expander.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// don't send PLAYLIST_LOADED if a cancel action has been received
				if (cancelled || 
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// LOADED
				// if it has loaded successfully, broadcast an intent saying so
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading gave nothing, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) { 
				// EXPANDING ...
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist was last loaded or set; if none is set, it
				// ends below with ERROR_EXPANDING and no playlist id.
				Playlist playlistToExpand = Audioplayer_1580165473_5da8d22c89_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// All four resource ids must be supplied: 0 is not a valid resource id, and
					// getStringArray throws for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saveAfterExpanding can be true with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that came before expansion started skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						// build the expanded playlist from the resource arrays
						Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.Expander(
								playlistToExpand.id, 
								playlistToExpand.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The metadata is copied from the current playlist, so the
								// expanded playlist keeps its folder, tags, description and track
								// count, and only the tracks come from the resources.
								this.expander.folder = playlistToExpand.folder;
								this.expander.tags = playlistToExpand.tags;
								this.expander.description = playlistToExpand.description;
								this.expander.trackCount = 
										playlistToExpand.trackCount;
								expandedPlaylist = 
									this.expander
										.setTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// This catches a cancel that arrived while the expander was building.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;						
					}
					if (expandedPlaylist != null) {
						// EXPANDED
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.cacheExpandedPlaylist(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later save request
						// writes it.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
						// Saving happens after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				// SAVING
				setStatus(PlaylistStatus.SAVING);

				// Saves the current playlist; savePlaylist sets SAVING again and handles a null
				// playlist or filename.
				Playlist playlist = Audioplayer_1580165473_5da8d22c89_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			} 
		}
	}
		
	/**
	 * An intent with action ACTION_CANCEL cancels any loading or expanding
	 * in progress and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier intent.
		if (intent != null) {
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
	    		if (loader != null) {
	    			// The loader is stopped by setting its state directly, and the expander
	    			// through cancel().
	    			loader.state = Playlist.Loader.State.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// stopSelf() without a start id stops the service even if other intents are still
	    		// queued.
	    		stopSelf();
	    	}
		}
		// Super queues every intent, including a cancel, which later reaches onHandleIntent and
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Cancels the loader (unless saving) and the expander if they are still at work.
	 */
	@Override
	public void onDestroy() {
		// The loader is left running while the status is SAVING, so that stopping the service does
		// not interrupt a write.
		if (status != PlaylistStatus.SAVING &&
				 (loader != null && (loader.isPending() || loader.isRunning()))) {
		    loader.state = Playlist.Loader.State.CANCELLED;
		} 
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    private void broadcastPlaylistSaved(String filename) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
    }

	/**
	 * Every change is written through to preferences so that the static helpers can read it
	 * without a service instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREF_STATUS, this.status);
	}
	
	private void saveStatus(String prefKey, PlaylistStatus status) {
    	SharedPreferences prefs = this.getSharedPreferences(
                PREFS_FILENAME, 
                MODE_PRIVATE);
    	if (prefs != null) {
       	    SharedPreferences.Editor prefsEditor = prefs.edit();
       	    if (prefsEditor != null) {
       	    	prefsEditor.putString(prefKey, status.name());
       	    	// commit() writes synchronously on the worker thread, so readStatus sees the new
       	    	// value once this returns.
       	    	prefsEditor.commit();
       	    }
    	}
    }
    
	/**
	 * Like the two helpers below, it reads the persisted status, so it reflects the last value
	 * set.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = 
    		Audioplayer_1580165473_5da8d22c89_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || 
        		status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = 
    		Audioplayer_1580165473_5da8d22c89_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || 
        		status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = 
    		Audioplayer_1580165473_5da8d22c89_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
	}
	
}
