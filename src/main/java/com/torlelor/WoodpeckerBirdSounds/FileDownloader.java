/*
 * An IntentService that handles download requests one at a time on its worker thread, while cancel
 * requests are recorded on the main thread in onStartCommand before they reach that queue. Each
 * request is checked against cancelTimes before it connects and again after every read, so a
 * cancel stops a running download within one chunk. A request streams the HTTP body into TO_PATH
 * and reports each stage through broadcast, which copies the request's extras. Any IOException,
 * including a non-200 status or a refused MIME type, deletes the partial file and ends in ERROR.
 */
package com.torlelor.WoodpeckerBirdSounds;

import android.app.IntentService;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL action for FROM_URI,
 * handled at once in onStartCommand, stops the download of that URI requested before it.
 */
public class FileDownloader extends IntentService {
    /**
     * onHandleIntent treats every intent whose action is not this one, a null action included, as
     * a download request.
     */
    private static final String ACTION_CANCEL = "com.torlelor.WoodpeckerBirdSounds.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.torlelor.WoodpeckerBirdSounds.extra.FROM_URI";
    /**
     * A time in milliseconds carried by both requests and cancels; isCancelled compares the two.
     */
    private static final String EXTRA_TIMESTAMP = "com.torlelor.WoodpeckerBirdSounds.extra.TIMESTAMP";
    /**
     * The TIMESTAMP of the latest CANCEL per URI; it stops requests of that URI made no later.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a cancel is stored even while
        // onHandleIntent is still busy with an earlier download of the same URI. A cancel without
        // TIMESTAMP takes the current time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is queued as well, so the service still stops itself when idle
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Already recorded in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.TO_PATH");
        // A request whose URI was cancelled before its turn came is dropped here, with CANCELLED
        // and no network access or file.
        if (isCancelled(intent, fromUri)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);
        // Created before the try so the catch can delete whatever was written.
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.torlelor.WoodpeckerBirdSounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // A non-200 reply, such as 404, becomes an IOException carrying the code and
                // reason, so it ends in the same ERROR broadcast as a network failure.
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.torlelor.WoodpeckerBirdSounds.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped and case is ignored, so "Audio/MPEG; charset=x"
                // matches an unacceptable "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        throw new IOException(fromUri + ": " + contentType);
                    }
                }
            }
            // HttpURLConnection gives -1 when the server sends no Content-Length, and that -1 is
            // sent as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel takes effect within
                    // one 8192-byte chunk.
                    if (isCancelled(intent, fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; after that
                    // a report goes out only once 500 ms have passed since the last one.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        // The copied request extras let a receiver tell which download the
                        // progress belongs to.
                        progress.putExtras(intent);
                        progress.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled download leaves no partial file behind.
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            file.delete();
            Intent error = new Intent();
            error.putExtras(intent);
            error.putExtra("com.torlelor.WoodpeckerBirdSounds.extra.ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a cancel for uri has a TIMESTAMP at or after the request's. Example: a request
     * stamped 1000 is stopped by a cancel stamped 1500, while a later request stamped 2000 still
     * runs; a request without TIMESTAMP counts as 0, so any cancel of its URI stops it.
     */
    private boolean isCancelled(Intent request, String uri) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    /**
     * Sends the FileDownloader broadcast named by result with the extras of the given intent.
     */
    private void broadcast(String result, Intent extras) {
        // Receivers filter on this prefix plus the result, such as the one ending in DOWNLOADED;
        // since the default category is added, a receiver's filter must also list that category to
        // match.
        Intent intent = new Intent("com.torlelor.WoodpeckerBirdSounds.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
