/*
 * Tests the playback service on its own under Robolectric. setUp registers a 1000 ms media source
 * with ShadowMediaPlayer, hands the service a playlist through AudioService.onPlaylistExpanded and
 * creates the service. play() sends a play intent carrying the source and title and then drains
 * the main looper. player() reads the service's private player by reflection. The tests check that
 * playing starts that player with a foreground notification, and that either a stop intent or the
 * end of the track releases the player, leaves the foreground and stops the service.
 */
package com.app.horrormusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String SOURCE = "http://localhost:8642/night_radio.wav";

    private ServiceController<AudioService> controller;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives the source a 1000 ms duration and no preparation delay, so the
        // track ends one simulated second after it starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOURCE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The title of this playlist is what the notification later shows as its text.
        AudioService.onPlaylistExpanded(new Playlist("sample", "Horror Music", new ArrayList<>()));
        controller = Robolectric.buildService(AudioService.class).create();
    }

    private void play() {
        // The explicit component lets ServiceController route the intent. The later stop intent
        // carries only an action.
        Intent play = new Intent(AudioService.ACTION_PLAY, null, RuntimeEnvironment.getApplication(), AudioService.class);
        play.putExtra(AudioService.EXTRA_SOURCE, SOURCE);
        play.putExtra(AudioService.EXTRA_TITLE, "Night Radio");
        controller.withIntent(play).startCommand(0, 1);
        // Runs the prepare and start callbacks that the shadow player posts to the main looper.
        // Without this the player would not yet be STARTED.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() {
        // Returns null once the service has dropped its player, as both tests expect after
        // playback ends.
        return ReflectionHelpers.getField(controller.get(), "player");
    }

    @Test
    public void playPlaysSourceInForegroundAndStopEndsIt() {
        play();

        ShadowMediaPlayer shadow = shadowOf(player());
        assertEquals(DataSource.toDataSource(SOURCE), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Night Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Horror Music", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notification.actions.length);

        controller.withIntent(new Intent(AudioService.ACTION_STOP)).startCommand(0, 2);
        // END is the shadow state after release(), so stopping releases the player rather than
        // only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertNull(player());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void endOfTrackLeavesForegroundAndStops() {
        play();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // 1500 ms is more than the 1000 ms duration registered in setUp, so the shadow player
        // reaches completion and fires its completion listener.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertNull(player());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
