/*
 * Streams one HTTP resource into a local file and narrates the attempt through local broadcasts.
 * DOWNLOADING comes first, then PROGRESS repeatedly, ending in either DOWNLOADED or ERROR with a
 * message. The status code and, optionally, the content type are checked before any file is
 * opened, so a rejected response leaves no file. Every broadcast copies the start intent's extras,
 * so a receiver can match it to its request by FROM_URI or any other extra the sender added.
 */
package com.pelsario.eidalfitirsongs;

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

/**
 * Downloads FROM_URI to TO_PATH on its own thread, one start intent after the other. Every
 * broadcast it sends carries all extras of the start intent.
 */
public class FileDownloader extends IntentService {

    /**
     * The minimum gap between PROGRESS broadcasts while streaming; the final count is always sent
     * after the loop regardless.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH");
        // Sent before connecting, so even a failed connection is preceded by DOWNLOADING.
        broadcast(intent, "DOWNLOADING");
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int responseCode = connection.getResponseCode();
            // Only 4xx and 5xx count as errors here. The return still runs the finally block,
            // which disconnects.
            if (responseCode >= 400) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.pelsario.eidalfitirsongs.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, lowercased: audio/MPEG;
            // charset=x becomes audio/mpeg. Entries in the list must therefore be lowercase to
            // match.
            if (contentType != null && unacceptableTypes != null
                    && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + contentType);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long current = 0;
            // Starting at 0 makes the first chunk always broadcast progress, since now minus 0
            // exceeds the interval.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    current += read;
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcastProgress(intent, current, total);
                    }
                }
            }
            broadcastProgress(intent, current, total);
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Removes a partial file. When the failure came before the file was opened, there is
            // nothing to delete.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent startIntent, long current, long total) {
        final Intent intent = newBroadcast(startIntent, "PROGRESS");
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.PROGRESS_BYTES", current);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent startIntent, String message) {
        final Intent intent = newBroadcast(startIntent, "ERROR");
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent startIntent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(startIntent, name));
    }

    private static Intent newBroadcast(Intent startIntent, String name) {
        final Intent intent = new Intent("com.pelsario.eidalfitirsongs.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every start extra, so the later putExtra calls for PROGRESS_BYTES, TOTAL_BYTES or
        // ERROR_MESSAGE overwrite any same-named extra the sender supplied.
        intent.putExtras(startIntent);
        return intent;
    }
}
