/*
 * Turns a saved cache file into an AudioCacheMap on the IntentService worker thread and reports
 * the outcome by local broadcast. The map is handed to AudioCacheService only after the whole file
 * has been read, so a failed read never replaces the stored map.
 */
package com.pelsario.eidalfitirsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, stores it with
 * AudioCacheService.putCacheMap and replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
        final File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // A fresh map, not the stored one, so a partly read file leaves nothing behind. With
            // no delete listener, files of items dropped because the file holds more lines than
            // the cache size are deleted without any report.
            final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            try {
                cacheMap.readFrom(file);
                AudioCacheService.putCacheMap(fileName, cacheMap);
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        final Intent reply = new Intent("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
        // The loader only echoes this flag, defaulting to false; it neither merges nor deletes
        // here.
        reply.putExtra("com.pelsario.eidalfitirsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
