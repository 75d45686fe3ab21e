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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Every status change is also written to shared preferences so that readStatus works without a
 * service instance.
 */
public class Audioplayer_1580165031_e78cb8b9d9_PlaylistManager
extends IntentService
{

	/**
	 * Action: Save the current playlist
	 */
	private static final String ACTION_SAVE = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.action.SAVE";
	
	/**
	 * Action: Load the current playlist
	 */
	private static final String ACTION_LOAD = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.action.LOAD";		
	
	/**
	 * Action: Adds the tracks listed in resource arrays to the current playlist.  
	 */
	private static final String ACTION_EXPAND = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.action.EXPAND";
	
	/**
	 * Action: Cancels a running load or expansion.  
	 */
	private static final String ACTION_CANCEL = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.action.CANCEL";	
	
	/**
	 * Broadcast action: The specified playlist was loaded into the current playlist.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action: The specified playlist was not loaded into the current playlist.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	
	/**
	 * Broadcast action: The specified playlist was saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	
	/**
	 * Broadcast action: The current playlist was expanded by adding the tracks from resource arrays.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action: Error occurred while saving, loading or expanding the current playlist
	 */
	private static final String BROADCAST_ERROR = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * Extra keys use a shorter prefix than the actions; senders must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	
	/**
	 * Static so the current playlist outlives a service instance. It is replaced only by
	 * setCurrentPlaylist, which broadcastLoaded and broadcastExpanded call.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
     * Playlist loader/saver
     */
    private volatile Playlist.Store loader;
    
    /**
     * Playlist expander/creator
     */
    private volatile Playlist.Builder expander;
	
	/**
	 * Set to true when we receive a cancellation request (in onStartCommand())
	 */
	private volatile boolean cancelled;
	
	/**
	 * Local broadcast manager, so we can broadcast event notifications to the UI (if it is currently displayed)
	 */
	private LocalBroadcastManager broadcastManager;
	

	/**
	 * A max age of 0 turns off the age check; without this extra, onHandleIntent would apply its
	 * one-day default.
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580165031_e78cb8b9d9_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}	
	
	/**
     * Reads the playlist from a file.
     * @param file the filename of the saved playlist
     * @param expiryDurationMillis maximum age of the saved playlist; 0 or less means no limit
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String file, long expiryDurationMillis) {
    	// On a successful load, hand the loaded playlist to the audio service. A playlist older than the
    	// allowed age sets the status to STALE. On error, set the status to ERROR_LOADING; if the playlist 
    	// file is not found, set it to NOT_FOUND (and the loaded playlist stays null).
    	loader = new Playlist.Store();
    	// Stays null unless an exception is caught. A cancelled load returns early and leaves the
    	// status to the caller; a failed one sets ERROR_LOADING first.
    	PlaylistStatus errorStatus = null;
    	Playlist loadedPlaylist = null;
    	
    	if (loader != null) { 
    		try {
    			// Taken before the load, so time spent reading the file does not add to the
    			// playlist's age.
    			long now = System.currentTimeMillis();
    			loader.load(this, file);
    			if (loader.hasError())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			if (loader.isCancelled() || loader.hasError()) 
    				return null;
    			long lastModifiedDate = loader.lastModified;
    			long timeElapsedSinceLastModified = now - lastModifiedDate;
    			if (expiryDurationMillis > 0L) {
    				// A negative age (modification time in the future) also counts as stale.
    				// Example: limit 86,400,000 ms, file modified 25 hours ago gives 90,000,000 >
    				// 86,400,000, so STALE.
    				if ((timeElapsedSinceLastModified < 0L) || (timeElapsedSinceLastModified > expiryDurationMillis)) {
    					setStatus(PlaylistStatus.STALE);
    					return null;
    				}
    			}
    			// The current playlist is not replaced here; broadcastLoaded does that after the
    			// cancel check in onHandleIntent.
    			loadedPlaylist = loader.toPlaylist(this);	
    			setStatus(PlaylistStatus.FRESH);
    			
    			// Hand the loaded playlist to the audio service
    			AudioService.onPlaylistLoaded(loadedPlaylist);
    		}
    		catch (FileNotFoundException e) {
    			errorStatus = PlaylistStatus.NOT_FOUND;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			errorStatus = PlaylistStatus.ERROR_LOADING;
    		}
    		if (errorStatus != null) {
    			setStatus(errorStatus);
    		}
    	}
    	return loadedPlaylist;
    }    
    
    /**
     * Reads the same preferences file that saveStatus writes. Returns UNKNOWN if the key is
     * absent; valueOf throws IllegalArgumentException for a stored name that is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	String prefsName = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager";
    	SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE); // 0 also okay
    	if ((prefs != null) && (prefs.contains("STATUS"))) {
    		String statusStr = prefs.getString("STATUS", status.name());
    		status = PlaylistStatus.valueOf(statusStr); 
    	}
    	return status;
    }
    
    public static String getPrefsName() {
    	return "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;    	
    }
	
	/**
	 * A null playlist, null file or empty file name skips the save and goes straight to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if ((playlist != null) && (file != null) && (!"".equals(file))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Wrap the playlist for saving
			loader = new Playlist.Store(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, file);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast message to tell UI (if displayed) that the playlist was saved.
				broadcastSaved(file);
				// Returning here keeps a successful save out of the error path below.
				return;
			}				
			catch (IOException e) {
				e.printStackTrace();
				// Fall through to the errorStatus handling code
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast message to tell UI (if displayed) that an error occurred while saving the playlist.
		broadcastError(file, null);		
	}	
	
	/**
	 * The field is set first because broadcastError and broadcastNotLoaded read this.status for
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; // volatile
		saveStatus("STATUS", status);		
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		String prefsName = "com.app.horrormusic.Audioplayer_1580165031_e78cb8b9d9.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE); // 0 also okay
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit() writes synchronously, so readStatus in other components sees the new
    			// status before the next step runs.
    			prefsEditor.commit();
    		}		
    	}		
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1580165031_e78cb8b9d9_PlaylistManager() {
		super("Audioplayer_1580165031_e78cb8b9d9_PlaylistManager");
	}	

	/**
	 * Runs on the worker thread, one queued intent at a time; a CANCEL intent reaches here too but
	 * is ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				
				// The default of 86,400,000 ms (one day) applies only when the extra is missing;
				// createLoadIntent sets 0.
				long expiryDurationMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L /* 1 day */ );	
				if ((file == null) || ("".equals(file))) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;					
				}
				Playlist loadedPlaylist = loadPlaylist(file, expiryDurationMillis);
				// Checked after the load returns because cancellation arrives on another thread.
				// cancelled is only ever set to true, so once set it stays set for this instance.
				if (cancelled  || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// The request to cancel the load process comes in onStartCommand().
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
					return;
				}
				// Broadcast message to tell UI (if displayed) whether the loaded playlist is now the current playlist.
				if (loadedPlaylist != null) {
					broadcastLoaded(file, loadedPlaylist);
				}
				else {
					// EXTRA_STATUS tells receivers why, for example STALE or NOT_FOUND.
					broadcastNotLoaded(file);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field and keeps the same snapshot throughout the
				// expansion.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured up front for the error broadcasts below.
				String currentPlaylistId = currentPlaylist.id;
				// A missing extra yields 0, which is not a valid resource id, and getStringArray
				// then throws Resources.NotFoundException.
				int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int fileTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int fileDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int fileTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// A null file passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(file)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// The request to cancel the expansion comes in onStartCommand().
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the current id and name; the metadata below is
						// copied so it carries over too.
						expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] fileNames = res.getStringArray(fileNamesResId);
							String[] fileTitles = res.getStringArray(fileTitlesResId);
							String[] fileDescriptions = res.getStringArray(fileDescriptionsResId);
							String[] trackTypes = res.getStringArray(fileTypesResId);
							
							expander.description = currentPlaylist.description;
							expander.category = currentPlaylist.category;
							expander.source = currentPlaylist.source;
							expander.tags = currentPlaylist.tags;
							
							expandedPlaylist = expander.addTracks(fileNames, fileTitles, fileDescriptions, trackTypes).build();
						}		
					}
				}
				// Checked first so a build that was cancelled is never reported as expanded.
				if (expander != null && expander.isCancelled())  {
					// The request to cancel the expansion comes in onStartCommand().
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);				
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Hand the playlist to the audio service
					AudioService.onPlaylistExpanded(expandedPlaylist);					
					// Broadcast message to tell UI (if displayed) that the current playlist was expanded by adding the tracks
					// from the resource arrays.
					if (expandedPlaylist != null)
						broadcastExpanded(expandedPlaylist);
					// Runs after broadcastExpanded, so the expanded playlist is already current
					// when it is saved.
					if (saveAfterExpanding) {
						// Save the playlist with the specified file name.
						savePlaylist(expandedPlaylist, file);
					}						
				}	
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);				
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
				// or file name.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist with the specified file name.
				Playlist playlist = getCurrentPlaylist();
				String file = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, file);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}				
		}		
	}	
	
	/**
	 * broadcastManager is assigned in onCreate, which runs before any intent is handled.
	 */
	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);	
	}
	
	/**
	 * Replaces the current playlist before broadcasting, so receivers that call getCurrentPlaylist
	 * see the loaded one.
	 */
	private void broadcastLoaded(String file, Playlist loadedPlaylist) {
		Intent intent = new Intent();		
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		addDefaultCategoryAndFileNameToIntent(intent, file);
		// Make the loaded playlist the current playlist
		setCurrentPlaylist(loadedPlaylist);			
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcast(intent);		
	}
	
	private void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		addDefaultCategoryAndFileNameToIntent(intent, file);
		broadcast(intent);		
	}	
	
	/**
	 * Replaces the current playlist before broadcasting, like broadcastLoaded.
	 */
	private void broadcastExpanded(Playlist loadedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Make the expanded playlist the current playlist
		setCurrentPlaylist(loadedPlaylist);			
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcast(intent);		
	}

	
	private void broadcastNotLoaded(String file) {
		Intent intent = new Intent();		
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, file);
		broadcast(intent);
	}
	
	/**
	 * File and playlist id are optional and left out when null. Call after setStatus, because the
	 * status extra reads the field.
	 */
	private void broadcastError(String file, String playlistId) {
		Intent intent = new Intent();		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (file != null)
			intent.putExtra(EXTRA_FILENAME, file);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcast(intent);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL interrupt the job in
	 * onHandleIntent. The intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Request cancellation
				cancelled = true;
				if (loader != null) {
					// Mark the running load or save as cancelled
					loader.state = Playlist.Store.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is left alone, so a save in progress is not marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			// Playlist loading is in progress, so cancel it
			loader.state = Playlist.Store.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Playlist expansion/create is in progress, so cancel it
			expander.cancel();  
		}
		super.onDestroy();
	}	
	
	/**
	 * These helpers read the persisted status, so if the process ends mid-operation they keep
	 * reporting its last written status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void addDefaultCategoryAndFileNameToIntent(Intent intent, String file) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);	
	}	
	
}
