/*
 * An IntentService that does three kinds of work on its worker thread: it loads a playlist from a
 * file, expands the in-memory playlist with tracks read from string-array resources, and saves a
 * playlist to a file. It reports each outcome through local broadcasts. Progress is kept as a
 * PlaylistStatus in a volatile field and also in private SharedPreferences, so other components
 * can query it through getStatus. The static currentPlaylist is filled by a successful load or
 * expand, or by setCurrentPlaylist, and EXPAND and SAVE work on it. Cancellation is handled in
 * onStartCommand on the main thread, so the flags and workers it touches are volatile.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580164933_0ea1048ff3_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.action.CANCEL";

	/**
	 * These broadcast actions go out through LocalBroadcastManager, so only receivers registered
	 * in this process get them.
	 */
	private static final String PLAYLIST_LOADED = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_NOT_LOADED = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences file; under PREF_STATUS it stores the name() of the last
	 * PlaylistStatus set.
	 */
	private static final String SHARED_PREFS = "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set by ACTION_CANCEL and never cleared, so every later LOAD or EXPAND run by this service
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Used for both reading and writing; onDestroy leaves it alone while status is SAVING, so a
	 * write in progress is not cancelled.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager mLBM;

	/**
	 * Static, so every instance of the service and any caller in the process share the same
	 * playlist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1580164933_0ea1048ff3_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1580164933_0ea1048ff3_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return "com.app.horrormusic.Audioplayer_1580164933_0ea1048ff3.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
	 * this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580164933_0ea1048ff3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value rather than the field, so it can be called without a running
	 * service; it returns UNKNOWN when no status has been stored, and valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFS, MODE_PRIVATE);

		if ((sharedPreferences != null)
				&& sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Acquired here because onHandleIntent, which sends every broadcast, only runs after
		// onCreate.
		mLBM = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending load is cancelled, but a store that is writing (status SAVING) is
		// left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day, so a LOAD intent without this extra rejects files whose
				// timestamp is more than a day old.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over a result: even when a playlist was read it is dropped
					// and currentPlaylist stays unchanged, although loadPlaylist has already
					// passed it to AudioService.onPlaylistLoaded.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							mLBM.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						mLBM.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename is null or empty; no file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so a setCurrentPlaylist call during the run does not change which
				// playlist is expanded.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;

					// Each id defaults to 0 when absent, which is not a valid resource id, so
					// callers have to supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one passes this test: with
					// the flag true, savePlaylist(expanded, null) then fails its own check and
					// reports ERROR_SAVING after EXPANDED was broadcast.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();

						if (res != null) {
							// The builder keeps the original id and name; the other metadata is
							// copied field by field, and addTracks takes the four resource arrays
							// as parallel lists.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistExpander;
								builder.description = playlist.description;
								builder.coverImage = playlist.coverImage;
								builder.artist = playlist.artist;
								builder.category = playlist.category;
								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation is checked only after the build, since cancel() comes from
					// onStartCommand or onDestroy while the build is running.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored before AudioService is told and before the broadcast;
						// a following save overwrites it with SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// track list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							mLBM.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			// ACTION_CANCEL is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Handled here, on the main thread, so it takes effect while a queued item is still
			// running; the intent is still passed to super, so it is queued too and later reaches
			// onHandleIntent, where no branch matches it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf() without a start id asks the service to stop even while intents are
				// still queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A new store for each load, kept in the field so onStartCommand and onDestroy can cancel
		// it.
		playlistLoader = new Playlist.PlaylistStore();

		if (playlistLoader != null) {
			try {
				// The current time is taken before the read, so the time spent reading does not
				// add to the playlist's age.
				long timeNow = System.currentTimeMillis();

				playlistLoader.read(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: with maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms
					// old, the age exceeds the limit, so the status is STALE and null is returned;
					// a timestamp in the future gives a negative age and is also STALE unless
					// maxAge is 0 or less.
					long playlistAge = timeNow - playlistLoader.timestamp;

					if ((maxAgeMillisecs <= 0)
							|| ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.isFailed()) {
					// If the store was cancelled instead, the status stays LOADING and null is
					// returned; onHandleIntent then reports the cancellation.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null)
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader with a store that wraps the playlist; because status is already
			// SAVING, onDestroy will not cancel this write.
			playlistLoader = new Playlist.PlaylistStore(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when the playlist is null, the filename is null or empty, or the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Updates the field and the preferences together, so broadcasts and getStatus callers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS, MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, which is acceptable because setStatus runs on the
				// worker thread (or in onHandleIntent's callers); the new value is visible to
				// getStatus as soon as this returns.
				editor.commit();
			}
		}
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		mLBM.sendBroadcast(broadcastIntent);

	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers set the failure status before sending.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		mLBM.sendBroadcast(broadcastIntent);

	}
}
