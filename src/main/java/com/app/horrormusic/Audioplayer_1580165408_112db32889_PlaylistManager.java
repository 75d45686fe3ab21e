/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * stored playlist, EXPAND rebuilds the current playlist with tracks from resource arrays, and SAVE
 * writes it out. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences under "STATUS", which the static helpers read from other components. Results
 * leave as local broadcasts, and the last loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE take as input. CANCEL is caught in onStartCommand on the main thread, where
 * it flags the store and builder the worker may be using.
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

public class Audioplayer_1580165408_112db32889_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a service instance; set by a successful LOAD or EXPAND or by
   * setLoadedPlaylist, and read by EXPAND, SAVE and getLoadedPlaylist.
   */
  private static Playlist loadedPlaylist;
  
  /**
   * Mirrors the last status persisted by setStatus; broadcastError and the not-loaded broadcast
   * send its name, so it must be set before they run.
   */
  private volatile PlaylistStatus status;
  /**
   * Volatile because the worker thread assigns store and builder while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistStore store = null;
  private volatile Playlist.PlaylistBuilder builder = null;
  /**
   * Set only by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND in
   * onHandleIntent.
   */
  private volatile boolean cancelled = false;
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1580165408_112db32889_PlaylistManager() { super("Audioplayer_1580165408_112db32889_PlaylistManager");
    
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit intent naming this class, so the LOAD action reaches this service's
    // onHandleIntent.
    Intent intent = new Intent("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.action.LOAD", null, context, Audioplayer_1580165408_112db32889_PlaylistManager.class);
    
    intent.putExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 accepts a stored playlist of any age. Without this extra, onHandleIntent
    // falls back to one day.
    intent.putExtra("com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the store reports cancel or failure, when the playlist is stale, when the
   * file is not found, or on an IOException. A store failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // A new store per load replaces any earlier one, so a CANCEL marks the read now running.
    this.store = new Playlist.PlaylistStore();
    Playlist pl = null;
    if (this.store != null) {
      try {
        // The clock is read before the file, so read time is not added to the age. With the
        // one-day default of 86400000 ms, a playlist stored two hours earlier has an age of
        // 7200000 and is accepted, and a timestamp ahead of the clock gives a negative age and
        // STALE.
        long now = System.currentTimeMillis();
        
        this.store.read(this, filename);
        // On cancel, null is returned with no status change, so status stays LOADING until
        // onHandleIntent sees store.isCancelled and sets CANCELLED_LOADING.
        if ((this.store.isCancelled()) || (this.store.hasFailed()))
        {
          if (this.store.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return pl;
        }
        long age = now - this.store.timestamp;
        // a non-positive max age accepts any stored playlist
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
          return pl;
        }
        pl = this.store.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent stores the playlist in loadedPlaylist and
        // broadcasts it.
        AudioService.onPlaylistLoaded(pl);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return pl;
  }
  
  /**
   * Reads the preferences file storeStatus writes, so any context in the app can query the
   * worker's state; with no stored value it returns UNKNOWN, and valueOf throws
   * IllegalArgumentException for a string that is no constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String prefs_name = "com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager";
    SharedPreferences prefs = context.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The action strings begin with this prefix, and the preferences file name is the prefix without
   * its trailing dot.
   */
  public static String getNamePrefix() {
    return "com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist pl) {
    loadedPlaylist = pl;
  }
  
  private void savePlaylist(Playlist pl, String filename) {
    // A null playlist or a null or empty filename skips to ERROR_SAVING and an error broadcast; a
    // write IOException ends the same way after printing its trace, while success returns before
    // that path.
    if ((pl != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      
      this.store = new Playlist.PlaylistStore(pl);
      if (this.store == null) {
        return;
      }
      try {
        this.store.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    // The field and the preferences are updated together; commit writes synchronously, so
    // readStatus elsewhere sees the new status once this returns.
    this.status = status;
    storeStatus("STATUS", status);
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.broadcast.PLAYLIST_SAVED");
    
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME", filename);
    
    // broadcastManager is set in onCreate, which runs before any intent is handled.
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void storeStatus(String key, PlaylistStatus status) {
    String prefs_name = "com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager";
    SharedPreferences prefs = getSharedPreferences(prefs_name, Context.MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      
      if (edit != null) {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }
  
  /**
   * A null filename or id leaves its extra out; receivers get the failing status from the STATUS
   * extra.
   */
  private void broadcastError(String filename, String playlist_id)
  {
    Intent intent = new Intent();
    intent.setAction("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.broadcast.ERROR");
    
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.app.horrormusic.PlaylistManager.extra.STATUS", this.status.name());
    
    if (filename != null) {
      intent.putExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlist_id != null) {
      intent.putExtra("com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    }
    
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    // These helpers read the persisted status rather than the field, so they work with only a
    // context and no service instance.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running save is left alone; otherwise a store still reading or writing is flagged
    // cancelled before the service goes away.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.store != null) {
        if ((this.store.isReading()) || (this.store.isWriting())) {
          this.store.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
        }
      }
    }
    if ((this.builder != null) && (
      (this.builder.isPending()) || (this.builder.isRunning())))
    {
      this.builder.cancel();
    }
    
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      // A null intent does nothing.
      String action = intent.getAction();
      
      if ("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted first so isLoadingOrExpanding reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME");
        
        // Without the extra the limit is one day; createLoadIntent always sends 0, which accepts
        // any age.
        long max_age = intent.getLongExtra("com.app.horrormusic.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        
        if ((filename != null) && (!"".equals(filename))) {
          Playlist pl = loadPlaylist(filename, max_age);
          
          // Cancellation wins over a result: even after a read that succeeded, status becomes
          // CANCELLED_LOADING and loadedPlaylist is not replaced.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (((this.store != null) && (this.store.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (pl != null) {
            if (pl != null) {
              Intent success_intent = new Intent();
              success_intent.setAction("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.broadcast.PLAYLIST_LOADED");
              
              success_intent.addCategory("android.intent.category.DEFAULT");
              // The static field is set before the broadcast so receivers calling
              // getLoadedPlaylist see the new playlist.
              loadedPlaylist = pl;
              success_intent.putExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME", filename);
              success_intent.putExtra("com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID", pl.id);
              
              this.broadcastManager.sendBroadcast(success_intent);
            }
          } else {
            Intent notloaded_intent = new Intent();
            notloaded_intent.setAction("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            
            notloaded_intent.addCategory("android.intent.category.DEFAULT");
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            notloaded_intent.putExtra("com.app.horrormusic.PlaylistManager.extra.STATUS", this.status.name());
            
            notloaded_intent.putExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME", filename);
            
            this.broadcastManager.sendBroadcast(notloaded_intent);
          }
        } else {
          // A null or empty filename ends here; when null, the error broadcast carries no filename
          // extra.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // EXPAND builds on a playlist already loaded; without one it ends as ERROR_EXPANDING with
        // no id in the broadcast.
        Playlist orig_pl = loadedPlaylist;
        
        if (orig_pl != null) {
          String original_playlist_id = orig_pl.id;
          Playlist pl = null;
          
          // Each resource id defaults to 0 when its extra is absent; getStringArray reads one
          // array per id below.
          int files_res_id = intent.getIntExtra("com.app.horrormusic.PlaylistManager.extra.FILES_RES_ID", 0);
          
          String[] files = null;
          
          int titles_res_id = intent.getIntExtra("com.app.horrormusic.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          String[] titles = null;
          
          int descriptions_res_id = intent.getIntExtra("com.app.horrormusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          String[] descriptions = null;
          
          int track_types_res_id = intent.getIntExtra("com.app.horrormusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String[] track_types = null;
          String filename = intent.getStringExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME");
          
          boolean should_save = false;
          
          // A null filename still reads the save flag, since "".equals(null) is false;
          // savePlaylist then rejects it and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            should_save = intent.getBooleanExtra("com.app.horrormusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          
          // The cancel flag is checked before any resources are read or tracks built.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, orig_pl.id);
            return;
          } else if (orig_pl != null)
          {
            Resources res = getResources();
            
            if (res != null) {
              // The builder starts with the original's id and name; description, artwork, author
              // and category are copied onto it below.
              this.builder = new Playlist.PlaylistBuilder(orig_pl.id, orig_pl.name);
              
              if (this.builder != null) {
                files = res.getStringArray(files_res_id);
                titles = res.getStringArray(titles_res_id);
                descriptions = res.getStringArray(descriptions_res_id);
                track_types = res.getStringArray(track_types_res_id);
                
                Playlist.PlaylistBuilder builder = this.builder;
                builder.description = orig_pl.description;
                builder.artwork = orig_pl.artwork;
                builder.author = orig_pl.author;
                builder.category = orig_pl.category;
                pl = builder.addTracks(files, titles, descriptions, track_types).build();
              }
            }
          }
          
          // A builder cancelled during the build gives CANCELLED_EXPANDING even when build
          // returned a playlist.
          if ((this.builder != null) && (this.builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original_playlist_id);
          } else if (pl != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // This receives the newly built playlist, not the original one.
            AudioService.onPlaylistExpanded(pl);
            
            if (pl != null) {
              Intent success_intent = new Intent();
              success_intent.setAction("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              
              success_intent.addCategory("android.intent.category.DEFAULT");
              // Replacing loadedPlaylist means a later SAVE or EXPAND works on the expanded
              // playlist.
              loadedPlaylist = pl;
              success_intent.putExtra("com.app.horrormusic.PlaylistManager.extra.PLAYLIST_ID", pl.id);
              
              this.broadcastManager.sendBroadcast(success_intent);
            }
            
            // Saving runs on the same worker thread after the expanded broadcast, moving status
            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (should_save) {
              savePlaylist(pl, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, original_playlist_id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        // SAVE writes whatever loadedPlaylist holds; null leads to ERROR_SAVING.
        Playlist pl = loadedPlaylist;
        String filename = intent.getStringExtra("com.app.horrormusic.PlaylistManager.extra.FILENAME");
        
        savePlaylist(pl, filename);
      } else {
        "com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  // Cancel requests are handled here so they take effect while a queued intent is still being processed
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread at delivery, before the intent waits in the queue behind
    // running work.
    if ((intent != null) && 
      ("com.app.horrormusic.Audioplayer_1580165408_112db32889.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      
      if (this.store != null) {
        this.store.cancelState = Playlist.PlaylistStore.CancelState.CANCELLED;
      }
      if (this.builder != null) {
        this.builder.cancel();
      }
      
      // stopSelf leads to onDestroy, which also cancels a pending or running builder.
      stopSelf();
    }
    
    // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
    // where it matches no work branch.
    return super.onStartCommand(intent, flags, startId);
  }
}
