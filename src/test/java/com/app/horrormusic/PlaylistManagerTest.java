/*
 * Drives PlaylistManager directly and records the local broadcasts it sends. setUp clears the
 * static current playlist, registers a receiver for the five result broadcasts and creates the
 * service. send() starts a command with a new start id. finish() drains the worker looper, read by
 * reflection, and then the main looper, so every queued intent is handled and every broadcast is
 * delivered before the assertions. Action, broadcast and extra names are built from the action
 * prefix and the extra key prefix. The tests cover loading (found, missing, stale, broken, empty
 * name), expanding and saving, errors when no playlist is set, cancelling an expand, and the
 * status queries.
 */
package com.app.horrormusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are this prefix plus "action.NAME" and broadcasts are this prefix plus
     * "broadcast.NAME".
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.app.horrormusic.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in delivery order, so last() is the most recent result and index 0
     * is the first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<PlaylistManager> controller;
    private int startId;

    @Before
    public void setUp() {
        PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Every category an intent carries must be in the filter for it to match, so this lets
        // broadcasts that carry the default category reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        controller = Robolectric.buildService(PlaylistManager.class).create();
    }

    private void send(Intent intent) {
        // The pre-increment gives each command the ids 1, 2, 3 and so on within a test.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits until the worker thread has handled every queued intent, then delivers broadcasts. */
    private void finish() {
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        // LocalBroadcastManager hands sendBroadcast results to receivers through the main looper,
        // so they are recorded only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // Throws if nothing was broadcast. Use it only after a command that must report a result.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Playlist samplePlaylist() {
        return new Playlist("p1", "Saved", Arrays.asList(
                new AudioItem("http://localhost:8642/a.wav", "A", "first", "download"),
                new AudioItem("http://localhost:8642/b.wav", "B", "second", "stream")));
    }

    private Intent expandIntent(String fileName) {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void loadOfSavedPlaylistBroadcastsLoadedAndSetsCurrent() throws Exception {
        // Writes the playlist into the app's private files, where the load intent looks it up by
        // name.
        new Playlist.PlaylistStore(samplePlaylist()).save(context, "list.json");

        send(PlaylistManager.createLoadIntent(context, "list.json"));
        finish();

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("p1", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved", loaded.title);
        assertEquals(2, loaded.tracks.size());
        assertEquals("http://localhost:8642/b.wav", loaded.tracks.get(1).file);
        assertEquals("stream", loaded.tracks.get(1).type);
        // A playlist read from disk leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(context));
    }

    @Test
    public void loadThatFindsNoFreshPlaylistSaysWhy() throws Exception {
        send(PlaylistManager.createLoadIntent(context, "missing.json"));
        finish();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        // The reason for a failed load comes in the STATUS extra as a status name.
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistStore(samplePlaylist()).save(context, "old.json");
        // Sleeping 20 ms makes the file at least 20 ms old, which is more than the 5 ms allowed
        // next, so the load reports STALE instead of loading.
        Thread.sleep(20);
        Intent load = PlaylistManager.createLoadIntent(context, "old.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        send(load);
        finish();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        // Neither failed load set a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void unreadableFileEndsWithoutPlaylist() throws Exception {
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A truncated JSON array makes the parse fail.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        send(PlaylistManager.createLoadIntent(context, "broken.json"));
        finish();
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        // After the failure the stored status no longer shows a load or an expand in progress.
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void loadWithEmptyFileNameIsAnError() {
        send(PlaylistManager.createLoadIntent(context, ""));
        finish();
        // An empty file name gives the general ERROR broadcast, not PLAYLIST_NOT_LOADED, still
        // with ERROR_LOADING as its status.
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsSampleTracksSavesThemAndLoadReadsThemBack() throws Exception {
        // The expand fills the current playlist, and the test without one shows it fails when none
        // is set. Its id and title stay as given.
        PlaylistManager.setCurrentPlaylist(new Playlist("sample", "Horror Music", new ArrayList<>()));

        send(expandIntent("sample.json"));
        finish();

        // With SAVE_AFTER_EXPANDING set, the expand result comes first and the save result second.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        String[] files = context.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals("Horror Music", expanded.title);
        // The third track takes its file and title from position 2 of the resource arrays.
        assertEquals(files[2], expanded.tracks.get(2).file);
        assertEquals("Night Radio", expanded.tracks.get(2).title);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(context));

        // A separate store reads the saved file back to show it holds every track and keeps the
        // playlist id.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "sample.json");
        assertEquals(files.length, store.getPlaylist(context).tracks.size());
        assertEquals("sample", store.getPlaylist(context).id);
    }

    @Test
    public void expandAndSaveWithoutPlaylistAreErrors() {
        // setUp cleared the current playlist, so the expand has nothing to fill and fails with
        // ERROR_EXPANDING.
        send(expandIntent("sample.json"));
        finish();
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));

        Intent save = new Intent(PREFIX + "action.SAVE", null, context, PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "sample.json");
        send(save);
        finish();
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        // The failed save left no file behind.
        assertFalse(context.getFileStreamPath("sample.json").exists());
    }

    @Test
    public void cancelDuringExpandGivesCancelledExpanding() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist("sample", "Horror Music", new ArrayList<>()));
        CountDownLatch release = new CountDownLatch(1);
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // Blocking the worker first keeps the expand queued while the cancel arrives.
        new Handler(worker).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });

        send(expandIntent("sample.json"));
        // The cancel is sent while the expand has not started. The assertions show it takes effect
        // before the expand runs.
        send(new Intent(PREFIX + "action.CANCEL", null, context, PlaylistManager.class));
        // Releasing the latch lets the worker go on with its queue.
        release.countDown();
        finish();

        // Exactly one broadcast came, so the cancelled expand sent neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertSame(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(context));
        assertFalse(context.getFileStreamPath("sample.json").exists());
    }

    @Test
    public void busyQueriesFollowStoredStatus() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes each status under the key STATUS in this preferences file, the value
            // getStatus returns, without running any command.
            context.getSharedPreferences("com.app.horrormusic.Audioplayer_1580161967_547f691fba.PlaylistManager", 0)
                    .edit().putString("STATUS", status.name()).commit();
            assertSame(status, PlaylistManager.getStatus(context));
            // Each check uses the status name as its message, so a failure names the value.
            // LOADING and EXPANDING count as loading, SAVING and EXPANDING as saving, and only
            // EXPANDING as expanding.
            assertEquals(status.name(), status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isLoadingOrExpanding(context));
            assertEquals(status.name(), status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isSavingOrExpanding(context));
            assertEquals(status.name(), status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(context));
        }
    }
}
