/*
 * Runs each download request on the IntentService worker thread, one at a time in arrival order.
 * Cancels are noted on the main thread into a map that both threads read. A request first checks
 * that map and announces DOWNLOADING. It then opens the connection and rejects HTTP errors and
 * listed content types. Next it copies the body in 8 KB blocks into the .part file, sending
 * throttled PROGRESS replies and checking for a cancel before each write. It ends with CANCELLED,
 * ERROR or DOWNLOADED, each a local broadcast built by reply so that it carries the request's URI
 * and cache file name.
 */
package com.app.horrormusic;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches one URI at a time over HTTP(S) into a ".part" file that is renamed to the target path
 * once complete, and reports through local broadcasts. A cancel is taken on the main thread in
 * onStartCommand: the running download of that URI stops at its next block, and a queued request
 * for it made before the cancel is dropped.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel intents share the service's queue with downloads and are told apart only by this
     * action.
     */
    private static final String ACTION_CANCEL = "com.app.horrormusic.FileDownloader.action.CANCEL";
    /**
     * Replies are sent as this prefix plus a name such as PROGRESS, ERROR or DOWNLOADED.
     */
    private static final String BROADCAST = "com.app.horrormusic.FileDownloader.broadcast.";
    private static final String EXTRA = "com.app.horrormusic.extra.";
    /**
     * PROGRESS replies are spaced at least this far apart, however fast blocks arrive.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker takes it. A cancel is
     * therefore recorded while an earlier download is still in its copy loop. A cancel without a
     * TIMESTAMP extra takes the current time.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still queued like any other, and onHandleIntent drops it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when the latest cancel for its URI is at or after the request's time.
     * With a cancel at 1000, a request stamped 900 stops and one stamped 1100 runs. Only the
     * latest cancel per URI is kept, since put replaces it.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as made at 0, so any recorded cancel for its URI with
        // a time of 0 or more stops it.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any connection is opened, so a request cancelled while still queued uses
        // no network.
        if (isCancelled(fromUri, requestTime)) {
            send(intent, "CANCELLED");
            return;
        }
        // DOWNLOADING goes out before connecting, so it is also sent for requests that then end in
        // ERROR.
        Intent downloading = reply(intent, "DOWNLOADING");
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(downloading);

        // Bytes go to a sibling .part file; in this method the target path is written only by the
        // rename after a full copy.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int status = connection.getResponseCode();
            // Any 4xx or 5xx status ends the request before a .part file is created; the finally
            // block still disconnects.
            if (status >= 400) {
                sendError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Text/HTML; charset=UTF-8" is looked up as "text/html". A missing header or list
            // skips the check.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(intent, "Unacceptable content type " + type);
                return;
            }

            // getContentLengthLong gives -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long received = 0;
            // Starting at 0 makes the first block always send PROGRESS, since now minus 0 exceeds
            // the interval.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] block = new byte[8192];
                int count;
                while ((count = in.read(block)) != -1) {
                    // Checked after each read and before writing, so a cancel stops the copy at
                    // its next block. The break closes both streams before the .part file is
                    // deleted.
                    if (isCancelled(fromUri, requestTime)) {
                        break;
                    }
                    out.write(block, 0, count);
                    received += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // Checked again after the streams close, so a cancel taken after the last block still
            // discards the file instead of publishing it.
            if (isCancelled(fromUri, requestTime)) {
                part.delete();
                send(intent, "CANCELLED");
                return;
            }
            File target = new File(toPath);
            // File.renameTo can fail on some platforms when the destination exists, so an older
            // file at the target is removed first. A failed rename becomes an IOException and
            // takes the error path.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        } catch (IOException e) {
            // Connection, read, write and rename failures all land here: the partial file is
            // removed and the exception text becomes ERROR_MESSAGE.
            part.delete();
            sendError(intent, e.toString());
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        Intent downloaded = reply(intent, "DOWNLOADED");
        downloaded.putExtra(EXTRA + "TO_PATH", toPath);
        // The autoplay flag and PendingIntent are copied from the request as they are, for whoever
        // handles DOWNLOADED.
        downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        send(downloaded);
    }

    /** A broadcast for this request, with its URI and the cache file it was made for. */
    private static Intent reply(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Every reply carries this category, so a receiver's filter must list CATEGORY_DEFAULT to
        // match, as the test's filters do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = reply(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent request, String name) {
        send(reply(request, name));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
