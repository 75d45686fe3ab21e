/*
 * Robolectric tests of the audio cache service, driven through the CacheManager it hands out on
 * binding. Results are checked through the local broadcasts, files and download notification the
 * service leaves behind. setUp records every AudioCache broadcast in order, samples the
 * notification text on each FileDownloader PROGRESS, and makes first.json the current cache. Each
 * test then acts through the cache and calls host.runUntilIdle before asserting. Downloads come
 * from localhost port 8642, except in the cancel test, which runs its own server that holds back
 * most of the body. The cases cover fetching, refusing, cancelling, deleting, saving and loading,
 * switching caches mid-download, and eviction.
 */
package com.app.horrormusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * TRACK's bytes must match stubs/music/creaking_door.wav, so the server on this port is
     * expected to serve that file.
     */
    private static final String TRACK = "http://localhost:8642/creaking_door.wav";
    private static final String BROADCAST = "com.app.horrormusic.AudioCache.broadcast.";
    private static final String EXTRA = "com.app.horrormusic.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> progressTexts = new ArrayList<>();
    private ServiceHost host;
    private CacheManager cache;

    @Before
    public void setUp() throws Exception {
        MusicServer.ensureRunning();
        // Passing null for each cache file name used here leaves none of them registered. This is
        // the same step the saved-cache test takes to mimic a new process.
        for (String name : new String[] {"first.json", "second.json", "old.json", "new.json"}) {
            AudioCacheService.registerCache(name, null);
        }
        IntentFilter filter = new IntentFilter();
        // Recording all these actions lets tests check the sequence through actions() and the
        // extras of the latest one through lastBroadcast().
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound after the recording receiver is registered, so broadcasts sent while the service
        // starts are recorded too.
        cache = bindCacheService();
        IntentFilter progress = new IntentFilter("com.app.horrormusic.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // registered after the service's own receiver, so it sees the notification that it posted
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification notification = downloadNotification();
                // The text is sampled at each PROGRESS; the first download test expects it to be
                // the cache file's name.
                progressTexts.add(notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }, progress);
        cache.setCurrent("first.json");
        // first.json is the current cache in every test until the test switches it.
        host.runUntilIdle();
    }

    @After
    public void tearDown() {
        // Stops what this host started and sets the default network active again for the next
        // test.
        host.stopAll();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
    }

    /** A fresh host and service instance, bound as the app binds it. */
    private CacheManager bindCacheService() {
        // The earlier host is stopped first, so only one service instance is live after rebinding.
        if (host != null) {
            host.stopAll();
        }
        host = new ServiceHost();
        host.bindable(AudioCacheService.class);
        List<CacheManager> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is the service's LocalBinder, and the service itself is what tests
                // use as the CacheManager.
                bound.add(((LocalBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bound.get(0) below relies on the connection callback having run by the end of this call.
        host.runUntilIdle();
        return bound.get(0);
    }

    private Notification downloadNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Every recorded action carries the AudioCache prefix, so this leaves names such as
            // DOWNLOADED.
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        // The last match wins; null when no such broadcast was recorded.
        return found;
    }

    private String download(String uri) {
        assertTrue(cache.download(uri));
        host.runUntilIdle();
        // The path comes from the cache even when the download failed, which lets the error tests
        // check that nothing was left there.
        return cache.getPath(uri);
    }

    @Test
    public void downloadFetchesServedFileOnceAndDropsItsNotification() throws Exception {
        String path = download(TRACK);

        assertTrue(actions().contains("DOWNLOADING"));
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/music/creaking_door.wav")),
                Files.readAllBytes(Paths.get(path)));
        assertTrue(cache.isCached(TRACK));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(TRACK).state);
        // The first PROGRESS sample shows the cache file's name, and that name ends with the URI's
        // file name.
        assertEquals(new File(path).getName(), progressTexts.get(0));
        assertTrue(progressTexts.get(0).endsWith("creaking_door.wav"));
        assertNull(downloadNotification());

        broadcasts.clear();
        // A second request for a cached URI is still accepted but starts no downloader service.
        // ALREADY_IN_CACHE with the same path is sent instead of DOWNLOADING and DOWNLOADED.
        assertTrue(cache.download(TRACK));
        assertNull(shadowOf(app).peekNextStartedService());
        host.runUntilIdle();
        assertEquals(path, lastBroadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(actions().contains("DOWNLOADING"));
        assertNull(downloadNotification());
    }

    @Test
    public void missingFileWrongTypeAndOfflineEndWithoutFile() {
        // missing.wav expects an HTTP error status and notice.html an HTML body; both must end in
        // ERROR with neither the file nor a .part file left.
        for (String uri : new String[] {"http://localhost:8642/missing.wav", "http://localhost:8642/notice.html"}) {
            String path = download(uri);
            assertEquals(uri, CacheItem.State.ERROR, cache.getItem(uri).state);
            assertFalse(uri, cache.isCached(uri));
            assertFalse(uri, new File(path).exists());
            assertFalse(uri, new File(path + ".part").exists());
            assertNull(uri, downloadNotification());
        }
        // The last ERROR comes from notice.html and carries the downloader's content-type message.
        assertTrue(lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        // With no active network the download is refused at once, before any service is started or
        // any notification posted.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.download(TRACK));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        CountDownLatch firstBlockSent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below to build the URI.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length is 65536, but only 16384 bytes go out before release, stalling
            // the download mid-body. The remaining 49152 bytes complete the length.
            exchange.sendResponseHeaders(200, 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16384]);
                out.flush();
                firstBlockSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[49152]);
            } catch (Exception e) {
                // the client went away
            }
        });
        slow.start();
        try {
            String uri = "http://localhost:" + slow.getAddress().getPort() + "/slow.wav";
            assertTrue(cache.download(uri));
            // Called in place of runUntilIdle while the server holds back the body; the test waits
            // for the first block itself.
            host.routeStarted();
            assertTrue(firstBlockSent.await(10, TimeUnit.SECONDS));

            // The cancel must arrive after the first block and before release, so the downloader
            // meets it at its next block check.
            cache.cancelDownload(uri);
            host.routeStarted();
            release.countDown();
            host.runUntilIdle();

            // Neither the target nor the .part file survives, and DOWNLOADED is never broadcast.
            assertEquals(CacheItem.State.CANCELLED, cache.getItem(uri).state);
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(new File(cache.getPath(uri) + ".part").exists());
            assertFalse(actions().contains("DOWNLOADED"));
            assertNull(downloadNotification());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void deleteRemovesFile() {
        String path = download(TRACK);

        // delete reports through a DELETED broadcast carrying the removed path.
        assertTrue(cache.delete(TRACK));
        host.runUntilIdle();

        assertEquals(path, lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TRACK));
    }

    @Test
    public void savedCachesComeBackAndMerge() {
        String path = download(TRACK);
        String other = "http://localhost:8642/distant_howl.wav";
        // other is downloaded while second.json is current, so it belongs to that cache and not to
        // first.json.
        cache.setCurrent("second.json");
        String otherPath = download(other);
        cache.setCurrent("first.json");
        host.runUntilIdle();
        // SAVE_CACHE writes the current cache, which is first.json, as the SAVED reply's FILENAME
        // shows.
        app.startService(new Intent("com.app.horrormusic.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        host.runUntilIdle();
        assertEquals("first.json", lastBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // a new process: nothing registered, a new service
        AudioCacheService.registerCache("first.json", null);
        AudioCacheService.registerCache("second.json", null);
        cache = bindCacheService();
        cache.setCurrent("first.json");
        host.runUntilIdle();
        assertEquals("first.json", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // A fresh service loading first.json finds TRACK at its old path but not other.
        assertTrue(cache.isCached(TRACK));
        assertEquals(path, cache.getPath(TRACK));
        assertFalse(cache.isCached(other));

        // startLoader brings second.json's items into the current cache: both URIs are then
        // cached, and second.json is gone from the app's files.
        cache.startLoader("second.json");
        host.runUntilIdle();
        assertEquals("second.json", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(TRACK));
        assertEquals(otherPath, cache.getPath(other));
        assertTrue(cache.isCached(other));
        assertFalse(app.getFileStreamPath("second.json").exists());
    }

    @Test
    public void changeMadeWhileSavingIsWrittenByTheNextSave() throws Exception {
        List<CacheManager> bound = new ArrayList<>();
        IntentFilter saverReplies = new IntentFilter("com.app.horrormusic.AudioCacheSaver.broadcast.SAVED");
        saverReplies.addCategory(Intent.CATEGORY_DEFAULT);
        // registered before the service's own receiver: the file is written, the reply not yet taken
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering at once makes this run for the first save only, not the second.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                try {
                    // The pause puts the change at least 5 ms after the save's reply was sent.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // bound is filled after this receiver is created, so the service is reached
                // through the list; this change comes after the first save wrote its file.
                bound.get(0).setState("late", CacheItem.State.READY);
            }
        }, saverReplies);
        cache = bindCacheService();
        bound.add(cache);
        cache.setCurrent("first.json");
        cache.setState("early", CacheItem.State.READY);
        app.startService(new Intent("com.app.horrormusic.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        host.runUntilIdle();

        // The second save is flagged ONLY_IF_CHANGED, and the file it leaves must still hold the
        // late change.
        app.startService(new Intent("com.app.horrormusic.AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.runUntilIdle();

        // The file is read back by a separate AudioCacheMap, apart from the service's in-memory
        // state.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        saved.load(app, "first.json");
        assertTrue(saved.contains("early"));
        assertTrue(saved.contains("late"));
    }

    @Test
    public void downloadForFormerCacheIsWrittenToItsFileAndAutoplays() throws Exception {
        List<Intent> autoplayed = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed.add(intent);
            }
        }, new IntentFilter("com.app.horrormusic.test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
        Intent autoplay = new Intent("com.app.horrormusic.test.AUTOPLAY").setPackage(app.getPackageName());
        cache.setCurrent("old.json");
        host.runUntilIdle();

        // Autoplay is requested with an immutable broadcast PendingIntent aimed at this package's
        // receiver.
        assertTrue(cache.download(TRACK, false, true,
                PendingIntent.getBroadcast(app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
        // The current cache is switched before the download runs, so the result must go to
        // old.json, the cache it was requested for.
        cache.setCurrent("new.json");
        host.runUntilIdle();

        // The autoplay PendingIntent fires once, and the track is not added to new.json.
        assertEquals(1, autoplayed.size());
        assertFalse(cache.contains(TRACK));
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.load(app, "old.json");
        assertTrue(old.isCached(TRACK));
        assertEquals(CacheItem.State.DOWNLOADED, old.getState(TRACK));
        assertTrue(new File(old.getPath(TRACK)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void fullCacheDropsLeastRecentlyUsedItemAndDeletesItsFile() {
        String other = "http://localhost:8642/distant_howl.wav";
        File older = new File(download(TRACK));
        File newer = new File(download(other));
        assertTrue(cache.isCached(TRACK));

        // TRACK, other and size minus one new keys make one entry more than defaultCacheSize(),
        // forcing one eviction.
        for (int i = 0; i < AudioCacheService.defaultCacheSize() - 1; i++) {
            cache.setState("item" + i, CacheItem.State.READY);
        }
        host.runUntilIdle();

        // other is dropped although downloaded later: the isCached check on TRACK came after
        // other's download, and the test expects that check to leave other least recently used.
        assertEquals(other, lastBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        // Eviction deletes the dropped item's file and keeps TRACK's.
        assertFalse(newer.exists());
        assertTrue(older.exists());
        assertFalse(cache.contains(other));
        assertTrue(cache.isCached(TRACK));
    }
}
