/*
 * Runs the main activity together with its services under Robolectric. ServiceHost starts, binds
 * and routes their intents, and AudioCacheService is made bindable. setUp starts the stub music
 * server, clears the static current playlist and the cache registration, and gives every media
 * source a 2000 ms duration. launch(), tap() and longPress() each end with host.runUntilIdle(), so
 * playlist loading, downloads, playback and metadata reads finish before any assertion. Tiles are
 * found by the text of the TextViews in the grid. The tests cover expanding and reloading the
 * sample playlist, playing downloaded and streamed tracks, a track that fails to load, the
 * track-details dialog and cancelling an expand on destroy.
 */
package com.app.horrormusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private static final String DOOR = "http://localhost:8642/creaking_door.wav";

    /**
     * Tests share this application, so its private files and preferences are also what
     * PlaylistManager reads in later steps.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<AudioplayerActivity> controller;

    @Before
    public void setUp() throws Exception {
        MusicServer.ensureRunning();
        // The current playlist is set through a static call, so it is reset here to stop an
        // earlier test's playlist reaching the next launch.
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILE, null);
        // A provider is used instead of fixed entries because the cached file paths are only known
        // after a download. It gives every source 2000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new ServiceHost();
        // Lets the activity's bind to the cache service be served by the host.
        host.bindable(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    private AudioplayerActivity launch() {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        // Runs all queued service and looper work, so the playlist is shown by the time the
        // activity is returned.
        host.runUntilIdle();
        return controller.get();
    }

    private static List<String> tileTexts(AudioplayerActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private View tile(AudioplayerActivity activity, String text) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(text)) {
                return grid.getChildAt(i);
            }
        }
        // The failure lists the tiles that do exist, which shows a changed title or suffix
        // straight away.
        throw new AssertionError("no tile " + text + " in " + tileTexts(activity));
    }

    private void tap(AudioplayerActivity activity, String title) {
        tile(activity, title).performClick();
        host.runUntilIdle();
    }

    private void longPress(AudioplayerActivity activity, String title) {
        tile(activity, title).performLongClick();
        host.runUntilIdle();
    }

    private ShadowMediaPlayer playing() {
        // Fails with a null shadow if AudioService has no player, so call it only after a tap that
        // played something.
        MediaPlayer player = ReflectionHelpers.getField(host.service(AudioService.class), "player");
        return shadowOf(player);
    }

    /** The activity's managed dialog of this id, or null once it has been removed. */
    private static Dialog dialog(AudioplayerActivity activity, int id) {
        return shadowOf(activity).getDialogById(id);
    }

    @Test
    public void firstStartExpandsSamplePlaylistAndSecondStartLoadsIt() {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));

        AudioplayerActivity first = launch();
        // The tiles appear in the same order as the titles array in the resources.
        assertEquals(titles, tileTexts(first));
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(first));
        // The first activity is torn down fully, so the second launch is a new instance.
        controller.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second launch read the file the first one
        // saved, which gives FRESH instead of SAVED.
        PlaylistManager.setCurrentPlaylist(null);
        AudioplayerActivity second = launch();
        assertEquals(titles, tileTexts(second));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(second));
    }

    @Test
    public void tapPlaysDownloadFromCacheAndStreamFromItsUrl() {
        AudioplayerActivity activity = launch();

        tap(activity, "Creaking Door");
        // The cache service maps the URL to a local path, and the file must exist there after the
        // tap.
        String path = host.service(AudioCacheService.class).getPath(DOOR);
        assertTrue(new File(path).isFile());
        // A download track plays from its cached file, not from the URL.
        assertEquals(DataSource.toDataSource(path), playing().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, playing().getState());
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Creaking Door", notification.extras.getString(Notification.EXTRA_TITLE));

        tap(activity, "Night Radio");
        // Night Radio plays straight from its URL, with no cached copy.
        assertEquals(DataSource.toDataSource("http://localhost:8642/night_radio.wav"), playing().getDataSource());
    }

    @Test
    public void tapOnTrackTheServerLacksPlaysNothingAndMarksTile() throws Exception {
        // Saving a one-track playlist first makes launch load this file instead of expanding the
        // samples.
        new Playlist.PlaylistStore(new Playlist("sample", "Horror Music", Arrays.asList(
                new AudioItem("http://localhost:8642/lost.wav", "Lost Track", "Gone.", "download"))))
                .save(app, AudioplayerActivity.PLAYLIST_FILE);
        AudioplayerActivity activity = launch();

        tap(activity, "Lost Track");

        // The failed load shows on the tile as a suffix on its title.
        assertEquals(Arrays.asList("Lost Track (load failed)"), tileTexts(activity));
        // The host routed nothing to AudioService, so no playback was started.
        assertTrue(host.routed(AudioService.class).isEmpty());
    }

    @Test
    public void longPressShowsTagsOfDownloadedTrackAndDescriptionOfOthers() {
        AudioplayerActivity activity = launch();
        tap(activity, "Creaking Door");
        // Tags can be registered only after the tap, because the cached path is known once the
        // download has run.
        DataSource file = DataSource.toDataSource(host.service(AudioCacheService.class).getPath(DOOR));
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hollow");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Cellar Tapes");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");

        longPress(activity, "Creaking Door");

        // Id 3, which the unreadable-file test also expects gone, has been removed by the time id
        // 2 shows.
        assertNull(dialog(activity, 3));
        AlertDialog details = (AlertDialog) dialog(activity, 2);
        assertTrue(details.isShowing());
        assertEquals("Creaking Door", shadowOf(details).getTitle().toString());
        // One line each for artist, album and year, then the track description from the resources,
        // joined with newlines.
        assertEquals("Artist: The Hollow\nAlbum: Cellar Tapes\nYear: 1987\nDescription: A slow door in an empty house.",
                shadowOf(details).getMessage().toString());

        // a rotation keeps the details, for the dialog 2 that Android restores
        controller.recreate();
        host.runUntilIdle();
        // detailsTitle and detailsArtist survive recreate(), so the restored dialog 2 can be
        // rebuilt.
        assertEquals("Creaking Door", controller.get().detailsTitle);
        assertEquals("The Hollow", controller.get().detailsArtist);

        // Night Radio has no cached file, so its details hold only the description line.
        longPress(controller.get(), "Night Radio");
        AlertDialog other = (AlertDialog) dialog(controller.get(), 2);
        assertEquals("Night Radio", shadowOf(other).getTitle().toString());
        assertEquals("Description: A station that should not be on the air.", shadowOf(other).getMessage().toString());
    }

    @Test
    public void longPressOnUnreadableFileClosesProgressAndShowsToast() {
        AudioplayerActivity activity = launch();
        tap(activity, "Creaking Door");
        // The retriever throws for this path, so reading its tags fails.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(host.service(AudioCacheService.class).getPath(DOOR)),
                new IllegalArgumentException("unreadable"));

        longPress(activity, "Creaking Door");

        assertNull(dialog(activity, 3));
        assertNull(dialog(activity, 2));
        // The failure ends with a toast of this string and neither dialog left open.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * True only when the thread is BLOCKED on a monitor while a frame is inside getStringArray,
     * meaning it waits for the asset lock the test holds.
     */
    private static boolean waitsForAssets(Thread thread) {
        if (thread.getState() == Thread.State.BLOCKED) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getMethodName().equals("getStringArray")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void destroyDuringExpandCancelsIt() throws Exception {
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        // the expand reads the sample arrays under the asset manager's lock: holding it pauses the
        // expand after it has stored its EXPANDING status and made its builder
        Object assets = app.getResources().getAssets();
        // While this lock is held, the worker cannot get past its read of the sample arrays.
        synchronized (assets) {
            host.routeStarted();
            shadowOf(Looper.getMainLooper()).idle();
            PlaylistManager manager = host.service(PlaylistManager.class);
            Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
            // The worker looper is PlaylistManager's own, read by reflection, and it is drained
            // separately from the main looper.
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // Hands over the requests the activity made after the main looper ran. From here on
            // the worker thread runs by itself until it blocks.
            host.routeStarted();
            // A 10 s limit makes the test fail instead of hanging if the expand never reaches the
            // lock.
            long deadline = System.currentTimeMillis() + 10000;
            while (!waitsForAssets(worker.getThread())) {
                assertTrue("the expand did not wait for the asset manager", System.currentTimeMillis() < deadline);
                Thread.sleep(5);
            }
            // The expand is paused mid-way here, and its stored status already reads as expanding.
            assertTrue(PlaylistManager.isLoadingOrExpanding(controller.get()));

            // Destroying the activity while the expand waits is the case under test. The routing
            // after it delivers what the destroy sent.
            controller.pause().stop().destroy();
            host.routeStarted();
        }
        // Leaving the synchronized block releases the lock, so the expand resumes and runs to its
        // end.
        host.runUntilIdle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(app));
        // The cancelled expand wrote no playlist file.
        assertFalse(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
    }
}
