/*
 * Plays one source at a time with MediaPlayer. A PLAY command releases any current player, builds
 * a new one, enters the foreground with a notification and prepares asynchronously, starting
 * playback once prepared. Any other start command, the end of the track, a player error, or the
 * notification's Stop action releases the player, leaves the foreground and stops the service. The
 * playlist is held in a static field set by two static methods and is read only for the
 * notification's text.
 */
package com.app.horrormusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player: plays one track at a time, in the foreground with an ongoing notification while it
 * plays. PlaylistManager hands it the playlist it plays from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.app.horrormusic.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.app.horrormusic.AudioService.action.STOP";
    static final String EXTRA_SOURCE = "com.app.horrormusic.extra.SOURCE";
    static final String EXTRA_TITLE = "com.app.horrormusic.extra.TITLE";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Read once into a local in buildNotification, so a replacement made between the null check
     * and the use cannot change what is shown.
     */
    private static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than PLAY, including ACTION_STOP from the
        // notification, ends playback and the service.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_SOURCE), intent.getStringExtra(EXTRA_TITLE));
        } else {
            stopPlaying();
        }
        return START_NOT_STICKY;
    }

    private void play(String source, String title) {
        // The old player is released first, so a new PLAY replaces the current track instead of
        // playing alongside it.
        releasePlayer();
        player = new MediaPlayer();
        try {
            player.setDataSource(source);
        } catch (IOException e) {
            e.printStackTrace();
            // A bad source stops the service before startForeground is reached, so no notification
            // appears for it.
            stopPlaying();
            return;
        }
        // prepareAsync returns before the player is ready, so playback starts in this callback.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> stopPlaying());
        player.setOnErrorListener((mp, what, extra) -> {
            stopPlaying();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // The service enters the foreground before preparing, so it is already in the foreground
        // while a stream buffers.
        startForeground(NOTIFICATION_ID, buildNotification(title));
        player.prepareAsync();
    }

    private Notification buildNotification(String title) {
        Intent stop = new Intent(ACTION_STOP, null, this, AudioService.class);
        // The Stop action targets this service with ACTION_STOP, which onStartCommand routes to
        // stopPlaying.
        PendingIntent stopIntent = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE);
        Playlist current = playlist;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(current != null ? current.title : "")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.stop), stopIntent)
                .build();
    }

    private void stopPlaying() {
        releasePlayer();
        // Passing true also removes the playing notification.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
