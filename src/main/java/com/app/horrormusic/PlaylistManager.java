/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. After each step it also writes a status
 * name to SharedPreferences, so the static helpers can read progress from any context. A load
 * reads a stored playlist through PlaylistStore and, if it is fresh enough, makes it the static
 * current playlist. An expand uses that current playlist as a template, builds a new one from four
 * string-array resources through PlaylistBuilder, and can then save it. A cancel request is
 * handled in onStartCommand, before queuing, by setting flags that the worker checks after each
 * step.
 */
package com.app.horrormusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.app.horrormusic.Playlist.PlaylistBuilder;
import com.app.horrormusic.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * These four are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy on the main thread read them or cancel through them.
	 */
	private volatile PlaylistBuilder builder;
	private volatile PlaylistStore storage;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance in the process. Load and expand set it,
	 * expand reads it as its template, and save writes it out.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	public PlaylistManager() {
		super("Audioplayer_1580161967_547f691fba_PlaylistManager");
		// The in-memory status starts as UNKNOWN, but the persisted value keeps whatever an
		// earlier run wrote until the first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Receivers must build their action names from this prefix, because every action and broadcast
	 * constant below is this prefix plus a suffix.
	 */
	public static String getActionPrefix() {
		return "com.app.horrormusic.Audioplayer_1580161967_547f691fba.PlaylistManager.";
	}

	/**
	 * The preferences file holds a single key, "STATUS", with a PlaylistStatus constant name as
	 * its value.
	 */
	private static final String PREFS_NAME = "com.app.horrormusic.Audioplayer_1580161967_547f691fba.PlaylistManager";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A max age of 0 means the saved copy is never treated as stale. If this extra were missing,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null for a stale, missing, failed or cancelled load, and the status set here tells
     * these apart. Only the fresh path passes the playlist to AudioService. Example: with a max
     * age of 86400000 and a timestamp saved 90000000 ms before now, the age exceeds the limit, so
     * the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new PlaylistStore();
		if (storage != null) {
			Context context = PlaylistManager.this;
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// add to the playlist's age.
				long now = System.currentTimeMillis();
				storage.load(context, fileName);
				// If the store was cancelled, the status stays LOADING here, and onHandleIntent
				// then replaces it with CANCELLED_LOADING.
				if (!storage.isCancelled() && !storage.hasError()) {
					long age = now - storage.timestamp;
					// a max age of zero or less never makes the saved playlist stale
					if (maxAgeMillisecs > 0 && (age < 0l || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else { 
						playlist = storage.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} // else cancelled
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }


	/**
	 * This and the next two helpers read the persisted status, not a live instance, so they report
	 * the last status written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			// The stored string must match a PlaylistStatus constant name, because valueOf accepts
			// nothing else.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Keeps the in-memory field, which the broadcasts read, in step with the persisted copy that
	 * the static helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // A save in progress is left to finish writing its file, while running loads and
	    // expansions are cancelled.
	    if (status != PlaylistStatus.SAVING) {
	        // cancel a running load
    	    if (storage != null) {
    		    if (storage.isRunning() || storage.isPending()) {
                    storage.state = PlaylistStore.CancelState.CANCELLED;
    		    }
    	    }
	    }
		// cancel expanding
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
	    super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the caller omits the extra.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			} else {
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
			}
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than NOT_LOADED.
			if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} else {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is set before the broadcast goes out, so receivers that
					// call getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Expanding needs a playlist that an earlier load or setCurrentPlaylist has put in
			// place.
			Playlist template = currentPlaylist;
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
	        String templatePlaylistId = template.id;
			// All four resource ids are required, since a missing extra becomes 0 and is passed to
			// getStringArray as it is.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        String fileName = intent.getStringExtra(EXTRA_FILENAME);
	        boolean save = false;
	        // Saving happens only when the save flag is set and the file name is not the empty
	        // string.
	        if (!"".equals(fileName)) {
	        	if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
	        		save = true;
	        	}
	        }
	        
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
				return;
			} else if (template != null) {
	            Resources resources = getResources();
	            if (resources != null) {
	    	    	// The new playlist keeps the template's id and title, and the lines below copy
	    	    	// its remaining metadata.
	    	    	builder = new PlaylistBuilder(template.id, template.title);
	    	    	if (builder != null) {
		                String[] filenames = resources.getStringArray(filesResId);
		                String[] titles = resources.getStringArray(titlesResId);
		                String[] descriptions = resources.getStringArray(descriptionsResId);
		                String[] trackTypes = resources.getStringArray(trackTypesResId);
		                
		                builder.description = template.description;
		        		builder.author = template.author;
		        		builder.genre = template.genre;
		        		builder.artwork = template.artwork;
		                playlist = builder.addTracks(filenames, titles, descriptions, trackTypes)
		                    .build();
	    	    	}
	            }
			}

    		// Builder cancellation takes priority over any playlist that was built.
    		if ((builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// The save runs after the EXPANDED broadcast, so receivers see that first, and the
				// status then moves on to SAVING and SAVED or ERROR_SAVING.
				if (save) {					
				    savePlaylist(playlist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, templatePlaylistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist leads to ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// handled in onStartCommand()
		}
		return;	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
		        // cancel loading and expanding
				cancelled = true;
				if (storage != null) {
	                storage.state = PlaylistStore.CancelState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty file name, fails without touching storage. Otherwise the
	 * playlist is written, and the status goes from SAVING to SAVED, or to ERROR_SAVING if an
	 * IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		boolean error = false;
		if (playlist == null) {
			error = true;
		} else if (fileName == null || "".equals(fileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(PlaylistManager.this, fileName);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(fileName);
					
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status, so receivers can tell which stage failed. Load and save errors
	 * pass a file name, and expand errors pass the template id.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
