/*
 * Runs playlist work on the single worker thread of an IntentService: a load intent reads a saved
 * playlist from a file, an expand intent builds a larger playlist from four string-array
 * resources, and a save intent writes the current playlist to a file. Each step records a
 * PlaylistStatus in the volatile status field and in private shared preferences, so other
 * components can check progress through the static readStatus-based helpers. Results go out as
 * local broadcasts that carry the filename, the playlist id or the status name. The static
 * currentPlaylist is shared state: a successful load or expansion replaces it, and expand and save
 * act on whatever it holds, so a load or setCurrentPlaylist must come first. Cancel intents are
 * acted on in onStartCommand on the main thread, which flags the store or builder in use.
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

public class Audioplayer_1580161827_c8db7f21bf_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.";

   private static final String BROADCAST_PLAYLIST_LOADED = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.broadcast.PLAYLIST_LOADED";

   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   private final static String BROADCAST_PLAYLIST_SAVED = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.broadcast.PLAYLIST_SAVED";

   private final static String BROADCAST_ERROR = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.broadcast.ERROR";

   private final static String ACTION_LOAD = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.action.LOAD";

   private final static String ACTION_EXPAND = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.action.EXPAND";

   private final static String ACTION_SAVE = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.action.SAVE";

   private final static String ACTION_CANCEL = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager.action.CANCEL";

   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and reach the store or
    * builder that the worker thread is using at that moment.
    */
   private volatile Playlist.PlaylistStore playlistStore;

   private volatile Playlist.PlaylistBuilder playlistExpander;

   /**
    * Set by a cancel intent and never reset within this service instance, so any later load or
    * expand handled by the same instance also reports cancellation.
    */
   private volatile boolean cancelled;

   private static final String EXTRA_FILENAME = "com.app.horrormusic.PlaylistManager.extra.FILENAME";

   private static final String EXTRA_PLAYLIST_ID = "com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID";

   private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

   private static final String EXTRA_FILES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID";

   private static final String EXTRA_TITLES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID";

   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String EXTRA_STATUS = "com.app.horrormusic.PlaylistManager.extra.STATUS";

   private static final String PREFERENCES_KEY = "com.app.horrormusic.Audioplayer_1580161827_c8db7f21bf.PlaylistManager";

   private static final String STATUS_KEY = "STATUS";

   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so it outlives this service instance and is the playlist that expand and save work
    * on; getCurrentPlaylist and setCurrentPlaylist share it with the package.
    */
   private static Playlist currentPlaylist;

   /**
    * Starts as UNKNOWN for each new instance, while the copy persisted in preferences may still
    * hold the previous instance's last value.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   static Intent createLoadIntent(final Context context, final String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580161827_c8db7f21bf_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 accepts a saved playlist of any age.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null when the saved playlist is stale, missing or unreadable, and when the read was
    * cancelled or failed. A cancel sets no status here; a failure sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(final String filename, final long maxAge) {
      // A fresh store for each load, held in the field so that a cancel or onDestroy can mark this
      // particular read as cancelled.
      playlistStore = new Playlist.PlaylistStore();
      if (playlistStore == null) return null;
      Playlist result = null;
      try {
         // The clock is read before the file is read, so the age is measured from the start of the
         // load.
         long creationTime_all = System.currentTimeMillis();
         playlistStore.read(this, filename);
         if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
            // Example: with maxAge one day (86,400,000 ms) and a playlist saved two days earlier,
            // age is 172,800,000, which exceeds maxAge, so the result is STALE; a timestamp later
            // than now gives a negative age and is also STALE.
            long age = creationTime_all - playlistStore.timestamp;
            // Only a positive max age limits how old the saved playlist may be.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            result = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before onHandleIntent sends its loaded broadcast.
            AudioService.onPlaylistLoaded(result);
         }
         else if (playlistStore.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      catch(FileNotFoundException e) {
         setStatus(PlaylistStatus.NOT_FOUND);
         return null;
      }
      catch(IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
         return null;
      }

      return result;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Reads the persisted copy rather than the field, so any component holding a ContextWrapper can
    * query it; with no stored value it returns UNKNOWN.
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      final PlaylistStatus result = PlaylistStatus.UNKNOWN;
      final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
      if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
         return PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   /* package */ static void setCurrentPlaylist(final Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Sets a status before each broadcast, because broadcastError puts the current status name in
    * EXTRA_STATUS.
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      // While the status is SAVING, onDestroy leaves the store alone, so destroying the service
      // does not mark a write in progress as cancelled.
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistStore(playlist);
      if (playlistStore == null) return;
      try {
         playlistStore.write(this, filename);
         setStatus(PlaylistStatus.SAVED);
         broadcastSaved(filename);
      }
      catch(IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Callers must set the error status first, since its name is copied in; the filename and id
    * extras are added only when they are non-null.
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(
            EXTRA_FILENAME,
            filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(
            EXTRA_PLAYLIST_ID,
            playlistId);
      }
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /* package */ static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   private void broadcastSaved(final String filename) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(
         EXTRA_FILENAME,
         filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Updates the field and the persisted copy together, so readStatus and the status sent in
    * broadcasts agree.
    */
   private void setStatus(final PlaylistStatus status) {
      this.status = status;
      persistStatus(
         STATUS_KEY,
         status);
   }

   /**
    * commit writes synchronously, so a readStatus call made right after setStatus returns already
    * sees the new value.
    */
   private void persistStatus(final String key, final PlaylistStatus status) {
      final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
      if (sharedPreferences == null) return;
      final SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor == null) return;
      editor.putString(key, status.name());
      editor.commit();
   }

   /**
    * Uses the persisted status, so this reflects the last step recorded by whichever service
    * instance ran most recently.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING
         ||  status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING
         ||  status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(final ContextWrapper context) {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   /**
    * The broadcast manager must exist before onHandleIntent sends anything; the service calls
    * onCreate before it hands over any intent.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancels a read or expansion still pending or running, but never the store while a save is in
    * progress, so a write in progress is allowed to run to the end.
    */
   @Override
   public void onDestroy() {
      if (status != PlaylistStatus.SAVING) {
         if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
         }
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * The name passed to IntentService becomes the name of its worker thread.
    */
   public Audioplayer_1580161827_c8db7f21bf_PlaylistManager() {
      super("Audioplayer_1580161827_c8db7f21bf_PlaylistManager");
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order, so a load, an expand and a
    * save never overlap.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true from the moment the intent is handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent. createLoadIntent always
            // passes 0, which accepts any age.
            long maxAge = intent.getLongExtra(
               EXTRA_MAX_AGE_MILLISECS,
               DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a read cut short reports
            // CANCELLED_LOADING and not PLAYLIST_NOT_LOADED.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
               || (playlistExpander != null && playlistExpander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist != null) {
               if (playlist != null) {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced only by a successful load; a stale, missing or
                  // failed load leaves the previous one in place.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(
                     EXTRA_FILENAME,
                     filename);
                  broadcastIntent.putExtra(
                     EXTRA_PLAYLIST_ID,
                     playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else {
               // EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
               // ERROR_LOADING.
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(
                  EXTRA_STATUS,
                  status.name());
               broadcastIntent.putExtra(
                  EXTRA_FILENAME,
                  filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            // Expanding needs a current playlist; with none, the error broadcast carries neither a
            // filename nor an id.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            playlist = currentPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // Kept so that error and cancel broadcasts can name the playlist that was meant to be
            // expanded.
            String unexpandedPlaylistID = playlist.id;
            boolean saveAfterExpanding = false;
            // All four ids must name string-array resources; the default 0 names none, and
            // getStringArray then throws Resources.NotFoundException.
            int filesResID = intent.getIntExtra(
               EXTRA_FILES_RES_ID,
               0);
            int titlesResID = intent.getIntExtra(
               EXTRA_TITLES_RES_ID,
               0);
            int descriptionsResID = intent.getIntExtra(
               EXTRA_DESCRIPTIONS_RES_ID,
               0);
            int trackTypesResID = intent.getIntExtra(
               EXTRA_TRACK_TYPES_RES_ID,
               0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only a filename that is not empty, together with the flag, asks for a save; a null
            // filename also passes this check, and savePlaylist then records ERROR_SAVING.
            saveAfterExpanding = (!"".equals(filename)
               && intent.getBooleanExtra(
                     EXTRA_SAVE_AFTER_EXPANDING,
                     false));
            Playlist expandedPlaylist = null;
            Resources resources = null;
            // A cancel that came before the build starts skips the resource reads and the builder
            // altogether.
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.id);
               return;
            }
            else if (playlist != null) {
               resources = getResources();
               if (resources != null) {
                  // The builder starts from the source playlist's id and name, takes its
                  // description, artwork, author and category, then adds tracks from the four
                  // arrays.
                  playlistExpander = new Playlist.PlaylistBuilder(
                        playlist.id,
                        playlist.name);
                  if (playlistExpander != null) {
                     final String[] files = resources.getStringArray(filesResID);
                     final String[] titles = resources.getStringArray(titlesResID);
                     final String[] descriptions = resources.getStringArray(descriptionsResID);
                     final String[] trackTypes = resources.getStringArray(trackTypesResID);
                     final Playlist.PlaylistBuilder builder = playlistExpander;
                     builder.description = playlist.description;
                     builder.artwork = playlist.artwork;
                     builder.author = playlist.author;
                     builder.category = playlist.category;
                     expandedPlaylist = builder
                        .addTracks(
                           files,
                           titles,
                           descriptions,
                           trackTypes)
                        .build();
                  }
               }
            }
            // A cancel that arrives during the build wins over any result the builder returned.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, unexpandedPlaylistID);
            }
            else if (expandedPlaylist != null) {
               setStatus(PlaylistStatus.EXPANDED);

               // Called before currentPlaylist is replaced, with the expanded playlist.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  final Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(
                     BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(
                     Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is replaced before the broadcast goes out, so a receiver that
                  // calls getCurrentPlaylist already gets the expanded playlist.
                  playlist = currentPlaylist = expandedPlaylist;
                  broadcastIntent.putExtra(
                     EXTRA_PLAYLIST_ID,
                     playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               // Saves the expanded playlist, so the status moves on from EXPANDED to SAVING and
               // then to SAVED or ERROR_SAVING.
               if (saveAfterExpanding) {
                  savePlaylist(playlist, filename);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, unexpandedPlaylistID);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            final String filename;
            // savePlaylist sets SAVING again; with a null current playlist or a missing filename
            // it records ERROR_SAVING and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(
               currentPlaylist,
               filename);
         }
         else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            ;
         }
      }
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches the work the worker
    * thread is doing at that moment.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistStore != null) {
               playlistStore.state = Playlist.PlaylistStore.CancelState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            // stopSelf stops the service even while intents are still queued, and onDestroy then
            // cancels whatever store or builder is still active.
            stopSelf();
         }
      }
      // The base class queues every intent for onHandleIntent, the cancel intent included, and
      // onHandleIntent ignores it.
      return super.onStartCommand(
         intent,
         flags,
         startId);
   }
}
