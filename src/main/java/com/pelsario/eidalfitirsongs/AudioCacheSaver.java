/*
 * Persists one stored map on demand, staying in the foreground while it writes, and reports the
 * outcome by local broadcast. It only reads the map AudioCacheService holds for the name and never
 * creates one. A name with no stored map therefore ends in ERROR without touching the file.
 */
package com.pelsario.eidalfitirsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService stored under FILENAME to the app's private file of that
 * name, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's 2, so the two services post their foreground notifications
     * under different ids.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground at once.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    /**
     * Shown by the saver and the updater while they work, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFYCHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                // writeTo takes the map's lock, so edits from other threads wait until the file is
                // complete. The file is rewritten from the start, not appended to.
                cacheMap.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                // the reply stays ERROR
            }
        }
        final Intent reply = new Intent("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
