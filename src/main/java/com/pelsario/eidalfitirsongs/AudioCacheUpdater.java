/*
 * Records a finished download into a named cache file, whether or not that file's map is the one
 * in use. If AudioCacheService still holds a map for the name, that map is updated in place and
 * written out. Otherwise the file is read into a fresh map, or an empty map is used when no file
 * exists, and the result replaces the file.
 */
package com.pelsario.eidalfitirsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: records KEY as downloaded and pinned at PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one, and replies SAVED with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.pelsario.eidalfitirsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.KEY");
        final String path = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.PATH");
        final File file = getFileStreamPath(fileName);
        // The action is set only once the outcome is known. KEY goes on first, so both SAVED and
        // ERROR carry it.
        final Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelsario.eidalfitirsongs.extra.KEY", key);
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (file.exists()) {
                    cacheMap.readFrom(file);
                }
            }
            // Path and pin are set before the status, so once DOWNLOADED is visible the item
            // already has a path and isCached is true for it. The pin keeps the finished file from
            // being evicted.
            cacheMap.setPath(key, path);
            cacheMap.setPinned(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A read or write failure skips the remaining extras, so ERROR carries only KEY. If
            // reading failed, the file is left as it was.
            cacheMap.writeTo(file);
            reply.setAction("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra("com.pelsario.eidalfitirsongs.extra.PATH", path);
            reply.putExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY", false));
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY_INTENT");
            reply.putExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            reply.setAction("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
