/*
 * Runs a background service that owns the current audio cache map. It starts downloads, saves and
 * loads through separate services, and turns their local broadcasts into AudioCache broadcasts for
 * the rest of the app. Requests arrive as start intents in onStartCommand or through the
 * CacheManager methods of a bound instance; each job is launched with an intent, and its outcome
 * returns to one of four inner receivers registered in onCreate. The receivers and the public
 * methods share the current map, the current, saving and loading file names, the set of pending
 * download URIs and a foreground counter that keeps the progress notification up until the last
 * pending download ends. A static registry maps cache file names to maps, and a change timestamp
 * compared with the start time of the last finished save decides whether a save is needed.
 */
package com.app.horrormusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
    /**
     * Registry of maps keyed by cache file name. It is static, so entries survive this service
     * being destroyed and recreated within the process. It stays null until registerCache first
     * runs, which is why getCache and the loader receiver check for null.
     */
    private static Map<String, AudioCacheMap> caches = null;
    /**
     * Set in onCreate. Every send helper and receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered. onCreate registers only the null ones, and
     * onDestroy unregisters and nulls them, so each receiver is registered at most once per
     * service instance.
     */
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads this service has put in the foreground and not yet seen end.
     * showForeground raises it, and a pending download ending by success, cancel or error lowers
     * it. It is clamped at zero, and reaching zero triggers a save check and removes the
     * notification.
     */
    private int foregroundCount;
    /**
     * Wall-clock time of the last status change or load; isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the save named by savingFilename was started. It is copied into lastSaveTime only when
     * that save reports SAVED.
     */
    private long savingStartTime;
    /**
     * Empty until setCurrent or a load names a file. Download and cancel requests carry this name
     * so their broadcasts can be matched back to the file.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty when idle. Saver broadcasts for any other name are
     * ignored as stale, and startSaving refuses to start a second save of the same name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when idle. loadCache skips a repeat request for this
     * name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results count only when they match it.
     */
    private String loadingFilename;
    /**
     * When non-empty, names a load deferred until the current save ends; each saver outcome starts
     * that load and clears this field.
     */
    private String pendingFilename = "";
    /**
     * URIs whose download this service tracks for the foreground count. The set is kept null
     * instead of empty, so every removal site nulls it after the last URI goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra receiver of status changes besides the broadcast; while it is null only the
     * broadcast is sent.
     */
    private CacheManager.Listener listener;

    /**
     * Reports each file removal made by the map as a DELETED broadcast or, on failure, as an ERROR
     * broadcast whose message names the path. It must stay declared above cache: field
     * initializers run in textual order, and cache is built with this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean deleted) {
            if(deleted)
                sendDeleted(fromUri, toPath);
            else
                sendError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * The current map. One is built at construction so CacheManager calls work before any file is
     * chosen, and onCreate attaches statusListener to it. It is set to null only in onDestroy.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to whichever map is current. Each change stamps lastChangeTime, which keeps
     * isChanged true until a save started later finishes. It then broadcasts STATUS_CHANGE and
     * forwards the change to listener.
     */
    private CacheManager.Listener statusListener = new CacheManager.Listener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChange(fileName, state);

            if(listener != null) {
                listener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Handles results from AudioCacheLoader for two kinds of request. Plain loads started by
     * loadCache become the current map. MERGE_AND_DELETE loads started by startLoader fold another
     * file's map into the current one and then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.app.horrormusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.app.horrormusic.extra.MERGE_AND_DELETE", false)) {
                        boolean merge = false;
                        // A merge load of the current file itself is ignored, as is one whose map
                        // is not in the registry; neither sends LOADED.
                        if(!fileName.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                // The loaded map takes over as current, so it gets this service's
                                // listeners, and the old current map is passed to its merge before
                                // being replaced.
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cache && cache != null)
                                    loadedCache.merge(cache);

                                cache = loadedCache;
                                // Keeps the registry entry for the current file pointing at the
                                // new map; when there is no current file name, registerCache does
                                // nothing.
                                registerCache(currentFilename, cache);

                                // The merged file is removed from the app's files directory in the
                                // background; the delete result is not used.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(path);
                                }

                                // Recording the file as not found makes startLoader skip it later.
                                // Dropping it from the registry leaves the merged map reachable
                                // only as the current one.
                                markNotFound(AudioCacheService.this, fileName);
                                if(fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }

                                merge = true;
                            }
                        }

                        // LOADED is sent, with the merged file's name, only when a merge actually
                        // happened.
                        if(merge) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    } else {
                        // A plain load is taken only if its file is still current; a load for a
                        // file that stopped being current is dropped.
                        if (fileName.equals(currentFilename)) {
                            // loadingFilename still equals fileName here. If setCurrentCache finds
                            // no registered map and calls loadCache, that repeat load is therefore
                            // skipped; clearing loadingFilename before this call would start the
                            // load again.
                            setCurrentCache(fileName, true);

                            if (fileName.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);

                            loadingFilename = "";
                        }
                    }
                }
            } else if("com.app.horrormusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFilename)) {
                    sendCancelled(fileName);
                    loadingFilename = "";
                }
            } else if("com.app.horrormusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");

                // A missing file on a merge load is only recorded, so startLoader stops asking for
                // it. On a plain load of the file in flight, it becomes a generic ERROR broadcast.
                if (intent.getBooleanExtra("com.app.horrormusic.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if(fileName != null && fileName.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if("com.app.horrormusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");

                // Errors from merge loads are dropped silently; only an error for the plain load
                // in flight is reported.
                if (!intent.getBooleanExtra("com.app.horrormusic.extra.MERGE_AND_DELETE", false) && fileName != null && fileName.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. SAVED, CANCELLED and ERROR are each accepted only for
     * the name in savingFilename; each clears that name and then starts any deferred load. Only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.app.horrormusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    // Moves the save mark to the time the save started, so a status change made
                    // while it ran still counts as changed and is written by the next save.
                    lastSaveTime = savingStartTime;
                    sendSaved(fileName);
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.app.horrormusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    sendCancelled(fileName);
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("com.app.horrormusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from FileDownloader. A broadcast counts for this service when it names
     * the current cache file, which download and cancelDownload put in AUDIO_CACHE_FILENAME, or
     * when its URI is in the current map. Anything else is ignored, except for the hand-off to
     * AudioCacheUpdater on DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.app.horrormusic.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(currentFilename);

            if("com.app.horrormusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // A download reported as started is added to the pending set even if this
                    // service did not start it; adding a URI that is already there changes
                    // nothing.
                    if(isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.app.horrormusic.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPendingDownload(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }

            if("com.app.horrormusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.app.horrormusic.extra.TO_PATH");
                        cache.setSaved(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        // Autoplay fires the caller's PendingIntent once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if(intent.getBooleanExtra("com.app.horrormusic.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.app.horrormusic.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // do nothing
                                }
                            }
                        }

                        // Whether this download held the foreground must be read before the URI
                        // leaves pendingDownloads, since isPending returns false afterwards.
                        boolean pending = isCurrent || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(fromUri, toPath);

                        // Example: two downloads started by download() raise foregroundCount to 2.
                        // The first DOWNLOADED lowers it to 1 and the notification stays. The
                        // second lowers it to 0, starts a save if anything changed and removes the
                        // notification. Clamping at zero keeps an extra decrement, such as one for
                        // a current-file URI that was never counted, from going negative.
                        if(pending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to AudioCacheUpdater as
                    // a foreground service with SET_DOWNLOADED. An example is a download started
                    // before setCurrent switched files. The hand-off carries every original extra
                    // plus KEY and PATH, and its outcome returns through
                    // AudioCacheUpdaterReceiver.
                    if(!isCurrent) {
                        String toPath = intent.getStringExtra("com.app.horrormusic.extra.TO_PATH");

                        if (fileName != null && fileName.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent i = new Intent(getApplicationContext(), AudioCacheUpdater.class);
                            i.setAction("com.app.horrormusic.AudioCacheUpdater.action.SET_DOWNLOADED");
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.app.horrormusic.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.app.horrormusic.extra.KEY", fromUri);
                            i.putExtra("com.app.horrormusic.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if("com.app.horrormusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra("com.app.horrormusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.app.horrormusic.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.app.horrormusic.extra.TO_PATH");
                        // Only the last path segment is shown: the text after the last '/' or,
                        // when there is none, after the last backslash. For example,
                        // "audio_cache/abc.mp3" shows "abc.mp3", and a null TO_PATH shows empty
                        // text.
                        String toFileName = "";
                        if (toPath != null) {
                            toFileName = toPath;
                            int pos = toFileName.lastIndexOf('/');
                            if (pos < 0)
                                pos = toFileName.lastIndexOf('\\');
                            if (pos >= 0)
                                toFileName = toFileName.substring(pos + 1);
                        }

                        // Byte counts are cast to int for setProgress, and the reused builder
                        // keeps this text and progress for later builds. Posting under the
                        // foreground notification id updates that same notification instead of
                        // adding another.
                        Notification notification = notificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.app.horrormusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // A cancel sets the item's state and releases its foreground hold the same
                        // way DOWNLOADED does, but sends no broadcast of its own.
                        cache.setState(fromUri, CacheItem.State.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.app.horrormusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.ERROR);
                        
                        // A non-empty ERROR_MESSAGE is forwarded with the URI; otherwise a generic
                        // ERROR with an empty FILE is sent.
                        String message = intent.getStringExtra("com.app.horrormusic.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0)
                            sendError(fromUri, message);
                        else
                            sendError();

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED hand-off. SAVED rebroadcasts DOWNLOADED in every case
     * and fires autoplay. SAVED, CANCELLED and ERROR release a foreground hold only when the URI
     * is still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.app.horrormusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.app.horrormusic.extra.PATH");

                    if(intent.getBooleanExtra("com.app.horrormusic.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.app.horrormusic.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // do nothing
                            }
                        }
                    }

                    // A URI no longer pending, such as one already released in
                    // FileDownloaderReceiver because it was also in the current map, still gets a
                    // DOWNLOADED broadcast but leaves foregroundCount alone.
                    if(!isPending(fromUri)) {
                        sendDownloaded(fromUri, toPath);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        sendDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.app.horrormusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.KEY");

                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.app.horrormusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.app.horrormusic.extra.KEY");

                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sets up everything the other methods rely on. broadcastManager is assigned before the
     * receivers are registered, and NetworkUtils is given this context before download and delete
     * call isOnline. The static map directory is set under the app files directory before any path
     * is made.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NetworkUtils.setContext(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

        // From Android O, a notification needs a channel. This channel is low importance, silent
        // and hidden on the lock screen, and its id is the one the notification builder uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so this only replaces a null or the
        // shared EMPTY map. In either case the status listener, which the initializer does not
        // attach, is set next.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        if(downloaderReceiver == null) {
            // Receivers are registered with the local broadcast manager, so only broadcasts sent
            // inside this process reach them.
            IntentFilter filter = new IntentFilter("com.app.horrormusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.app.horrormusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.app.horrormusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.app.horrormusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.app.horrormusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.horrormusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.app.horrormusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.app.horrormusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver and loader receivers also resets the in-flight names to
                // empty, so comparisons with incoming names start from an idle state.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.horrormusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.app.horrormusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.app.horrormusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.app.horrormusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.app.horrormusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.app.horrormusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.app.horrormusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first so no result arrives during teardown. saveIfChanged must run
     * before cache is nulled, since startSaving does nothing for a null map.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may live on in the static registry, so its callbacks are cut here to keep it
        // from calling into this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start-intent actions. SAVE_CACHE and LOAD_CACHE fall back to the current file
     * when no name is given, and with ONLY_IF_CHANGED set, SAVE_CACHE saves only when isChanged is
     * true. START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals("com.app.horrormusic.AudioCache.action.START")) {
            // do nothing
        } else if(action.equals("com.app.horrormusic.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fileName = currentFilename;

            if(!intent.getBooleanExtra("com.app.horrormusic.extra.ONLY_IF_CHANGED", false) || isChanged())
                saveCache(fileName);
        } else if(action.equals("com.app.horrormusic.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.app.horrormusic.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fileName = currentFilename;

            loadCache(fileName);
        } else if(action.equals("com.app.horrormusic.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.app.horrormusic.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.app.horrormusic.extra.FROM_URI"),
                     intent.getBooleanExtra("com.app.horrormusic.extra.OVERWRITE", false),
                     intent.getBooleanExtra("com.app.horrormusic.extra.AUTOPLAY", false),
                     intent.getParcelableExtra("com.app.horrormusic.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.app.horrormusic.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.app.horrormusic.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to indicate that onRebind should be called
        return true;
    }

    /**
     * Capacity passed to each AudioCacheMap built in this class; its meaning is defined by
     * AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one hold. startForeground with the same id replaces the notification rather
     * than adding one, so several downloads share a single notification.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry; otherwise the map replaces
     * any earlier one under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() <= 0)
            return;

        if(caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if(caches == null) return;

        if(cache != null)
            caches.put(fileName, cache);
        else
            caches.remove(fileName);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && caches != null ? caches.get(fileName) : null;
    }

    /**
     * Stores a per-file flag in this service's private preferences under "notfound_" plus the
     * name, written asynchronously by apply; startLoader reads the same key.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * lastChangeTime moves on every status change and after loads. lastSaveTime moves only when a
     * save completes, to the time that save started. Equal times count as unchanged.
     */
    private boolean isChanged() {
        // Example: a change at 1000 ms and a finished save started at 900 ms give 1000 > 900, so
        // the map counts as changed. Once a save started at 1200 ms finishes, 1000 > 1200 fails
        // and nothing is saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for every download notification. setContentText and setProgress change
     * this shared builder, so their values persist until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Does nothing for an empty name, a null map or a save of the same name already in flight. A
     * save of a different name replaces savingFilename, after which results for the earlier save
     * are ignored. The map is registered under the name before AudioCacheSaver starts as a
     * foreground service.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);

            intent.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
            savingFilename = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentFilename only if a change came after the last finished
     * save; with no current file, startSaving ignores the call.
     */
    private void saveIfChanged() {
        if(isChanged()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cache);
    }

    /**
     * Like the other send helpers below, posts an AudioCache action locally with CATEGORY_DEFAULT
     * and the identifying extras.
     */
    private void sendSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR naming a file but with no message extra; sendError() below sends the same with
     * an empty FILE.
     */
    private void sendError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.app.horrormusic.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state is sent as its enum name, so a null state would throw before anything is sent.
     */
    private void sendStatusChange(String fileName, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.STATUS", state.name());
        intent.putExtra("com.app.horrormusic.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.app.horrormusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.app.horrormusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.app.horrormusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells callers that download found an existing file and started nothing.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.app.horrormusic.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.app.horrormusic.extra.FROM_URI", fromUri);
        intent.putExtra("com.app.horrormusic.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set lazily, keeping the rule that pendingDownloads is null when empty.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Makes the named file's map current. If none is registered, a fresh empty map is registered
     * and a load is requested. Otherwise the registered map gets this service's listeners and,
     * when merge is true, is passed the old current map. currentFilename is set before loadCache
     * so the LOADED result passes the current-file check in the loader receiver.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        boolean loadIfCreatedNew = false;
        AudioCacheMap registeredCache = getCache(fileName);
        if(registeredCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);

            loadIfCreatedNew = true;
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = statusListener;

            if(merge && cache != null && registeredCache != cache)
                registeredCache.merge(cache);

            cache = registeredCache;
        }

        currentFilename = fileName;
        if(loadIfCreatedNew) {
            loadCache(fileName);
        }
    }

    /**
     * Starts AudioCacheLoader as a plain service for the file, unless the name is empty or that
     * file is already loading. A deferred load of the same name is thereby satisfied and cleared.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);

            if(fileName.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Switches to another cache file; an empty name or the current name does nothing. When a
     * current file exists, its map is registered and saved before setCurrentCache replaces cache,
     * and the new file's map is taken without merging. When no current file exists, the unnamed
     * in-memory map is passed to the new map's merge. With a null map, no merge happens.
     */
    @Override
    public final void setCurrent(String fileName) {
        if(fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFilename))
                    return;

                if(currentFilename != null && currentFilename.length() > 0) {
                    registerCache(currentFilename, cache);
                    saveCache(currentFilename);

                    setCurrentCache(fileName, false);
                } else {
                    setCurrentCache(fileName, true);
                }

                return;
            }

            setCurrentCache(fileName, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another file in merge-and-delete mode, unless that file is
     * current or already marked not found in preferences.
     */
    @Override
    public final void startLoader(String fileName) {
        if(fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if(!notFound && !fileName.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.app.horrormusic.extra.FILENAME", fileName);
                intent.putExtra("com.app.horrormusic.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Default download: no overwrite, no autoplay, no autoplay intent.
     */
    @Override
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false for a null map, an empty URI or no network. A cached
     * entry whose file is gone is downloaded again.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isPending(fromUri))
            return true;

        if(cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this shortcut is skipped; the downloader itself is
            // sent OVERWRITE false below.
            if(!overwrite && cache.isCached(fromUri)) {
                String path = cache.getPath(fromUri);
                if(new File(path).exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            if (NetworkUtils.isOnline()) {
                cache.setState(fromUri, CacheItem.State.QUEUED);

                // The cache directory is created if missing, and the target path is fixed and
                // stored in the map before the downloader is told where to write.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                String path = cache.makePath(fromUri);
                cache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.app.horrormusic.extra.FROM_URI", fromUri);
                intent.putExtra("com.app.horrormusic.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.app.horrormusic.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.app.horrormusic.extra.AUTOPLAY", autoplay);
                // The current file name tags the job, so FileDownloaderReceiver can tell whether
                // the finished download still belongs to the current map.
                intent.putExtra("com.app.horrormusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.app.horrormusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.app.horrormusic.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.app.horrormusic.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.app.horrormusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The notification goes up and the hold is counted before the downloader starts.
                // The URI then enters the pending set, so a repeat request returns early and the
                // finish releases the hold.
                Notification notification = notificationBuilder().setContentText("").build();
                showForeground(notification);
                startService(intent);

                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item can be cancelled. The downloader is sent a CANCEL action
     * tagged with the URI and the current file name.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State state = cache.getState(fromUri);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent intent = new Intent("com.app.horrormusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.app.horrormusic.extra.FROM_URI", fromUri);
                intent.putExtra("com.app.horrormusic.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.app.horrormusic.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns false for a null map, an empty URI, no network or an uncached item, and true for any
     * cached item even when its path is empty. An existing file is deleted in the background, with
     * the outcome reported as DELETED or ERROR. A missing file just resets the item to not saved
     * and READY.
     */
    @Override
    public final boolean delete(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isOnline()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getPath(fromUri);

                    if(path != null && path.length() > 0) {
                        if(new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setSaved(fromUri, false);
                                        cache.setState(fromUri, CacheItem.State.READY);

                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setSaved(fromUri, false);
                            cache.setState(fromUri, CacheItem.State.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * These accessors delegate to the current map and fall back to an empty item, false or an
     * empty string while cache is null after onDestroy.
     */
    @Override
    public final CacheItem getItem(String key) {
        if(cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    @Override
    public final boolean contains(String key) {
        if(cache != null) {
            return cache.contains(key);
        }

        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if(cache != null) {
            return cache.isCached(key);
        }

        return false  ;
    }

    @Override
    public final String getDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    @Override
    public final String getPath(String key) {
        if(cache != null) {
            return cache.getPath(key);
        }

        return "";
    }

    @Override
    public final String getFileName(String key) {
        if(cache != null) {
            return cache.getFileName(key);
        }

        return "";
    }

    /**
     * The setters likewise act only on the current map and do nothing once it is gone.
     */
    @Override
    public final void setProgress(String key, int percent) {
        if(cache != null) {
            cache.setProgress(key, percent);
        }
    }

    @Override
    public final void setProgress(String key, int percent, CacheItem.State state) {
        if(cache != null) {
            cache.setProgress(key, percent, state);
        }
    }

    @Override
    public final void setState(String key, CacheItem.State state) {
        if(cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final void setSaved(String key, boolean saved) {
        if(cache != null) {
            cache.setSaved(key, saved);
        }
    }
}
