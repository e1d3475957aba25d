/*
 * Runs as a started and bound Android service that owns a live map of cached audio items keyed by
 * URL, starts helper services to download files, load and save maps, and update maps that are not
 * current, and turns their local broadcasts into item status changes and its own broadcasts. Maps
 * are shared through a static table keyed by file name: startSaver registers a map there before
 * its saver runs, and the loader's LOADED result is looked up there. downloadFile puts a URL in
 * pendingUrls and raises a foreground notification; the downloader and updater receivers remove
 * the URL and lower activeDownloads, and at zero they save if changed and leave the foreground.
 * Status changes stamp lastModifiedTime, and the saver's SAVED result stamps lastSavedTime; the
 * two are compared to decide whether a save is needed. Receivers are registered in onCreate and
 * unregistered in onDestroy, which also saves and detaches the live map.
 */
package com.pelsario.eidalfitirsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Channel id used both to create the channel in onCreate and by the notification builder, so
     * the two must stay equal.
     */
    static final String NOTIFYCHANNEL = "audio_cache";
    /**
     * Name of the file the live cacheMap belongs to. It is the fallback name for the SAVE_CACHE
     * and LOAD_CACHE actions, and every download intent is tagged with it so the receivers can
     * tell whether a result belongs to the live map.
     */
    String currentFileName = "";
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Number of foreground notifications requested and not yet finished. It is raised only when
     * downloadFile starts a download. It is lowered only when a download of the current or a pending
     * URL finishes, is cancelled or fails. It is clamped at 0; reaching 0 saves and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates and the foreground notification share the same
     * builder state.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Stamped on each item status change and after a load or merge; compared with lastSavedTime by
     * hasUnsavedChanges.
     */
    private long lastModifiedTime;

    /**
     * Stamped only when the saver reports SAVED for savingFileName. Example: modified at 1000 and
     * saved at 900 means unsaved; a SAVED at 1200 makes it saved again.
     */
    private long lastSavedTime;
    /**
     * File a loader run was started for. startLoader will not start a second run for the same name
     * until a loader result clears it.
     */
    private String loadingFileName;
    /**
     * File a save is running for. Saver results are acted on only when their FILENAME equals this,
     * so results of an earlier save are ignored once a newer one starts.
     */
    private String savingFileName;
    /**
     * When non-empty, each saver result starts a loader for this file once the save has ended; it
     * is cleared when that loader starts.
     */
    private String pendingFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so it outlives a single service instance; the saver and loader reach maps by file
     * name through it. Created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs with a download in flight. Created lazily and set back to null when emptied, so null
     * means none.
     */
    private Set<String> pendingUrls;

    /**
     * Each call counts one more active download. startForeground with the same id replaces the
     * notification already shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a map under a file name; a null map removes the entry, and a null or empty name is
     * ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Records in this service's private preferences a true flag under the key "notfound_" plus the
     * file name; apply writes it in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Starts the saver for a map, which finds the map in the static table because the intent
     * carries only the file name. Nothing happens for an empty name, a null map, or a name already
     * being saved.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMap == null) return;
        if (fileName.equals(savingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registration must come before the service starts, so the saver finds the map when it
        // looks it up.
        putCacheMap(fileName, cacheMap);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
        // Set before the start so a second call for the same name returns early and only this
        // save's results are accepted.
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Null for a null or empty name, before any map was registered, or when none is registered
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    /**
     * Turns the map's deletion results into a DELETED broadcast, or an ERROR broadcast carrying
     * the URL and a message naming the path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener must be declared above this line
     * or null would be passed. No status listener is attached until onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);

    /**
     * Fixed size passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Saves the live map under currentFileName; with no current name or no map, startSaver returns
     * without doing anything.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Built on the application context. setOnlyAlertOnce keeps repeated progress updates silent,
     * and setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            final Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, NOTIFYCHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Lazily creates the set; adding a URL already present leaves it unchanged.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Optional outside listener, told of each status change after the broadcast.
     */
    private StatusListener statusListener;
    /**
     * Attached to the live map. Each status change marks the cache modified, so the next
     * saveIfChanged saves it, then broadcasts STATUS_CHANGE with the status name and key and
     * forwards to statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastModifiedTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelsario.eidalfitirsongs.extra.STATUS", status.name());
            intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Saves the live map under the given name, even when that is not currentFileName.
     */
    final void saveCache(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * This and the setters below do nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }
    public final void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(url, progress, status);
        }
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Tells clients a download finished, giving the source URL and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map for fileName live. If none is registered, an empty map replaces the live one
     * at once, is registered, and a loader is started to fill it. If one is registered, it gets
     * this service's listeners, may take in the live items, and becomes live. Either way
     * currentFileName becomes fileName.
     */
    final void loadCache(final String fileName, boolean and_delete) {
        AudioCacheMap loadedCacheMap = getCacheMap(fileName);
        if (loadedCacheMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            loadedCacheMap.deleteListener = deleteListener;
            loadedCacheMap.statusListener = cacheStatusListener;
            // Merges only when asked, when there is a live map, and when it is a different object;
            // merging a map with itself is skipped.
            if (and_delete && cacheMap != null && loadedCacheMap != cacheMap) {
                loadedCacheMap.merge(cacheMap); // keep current items
            }
            cacheMap = loadedCacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true if the URL is already pending, is cached with its file present, or a download
     * was started. Returns false for a null or empty URL, no map, or no network. The notification
     * is shown only when a download starts.
     */
    public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request for a URL in flight starts no second download and
        // raises no second notification count.
        if (isPending(fromUri)) return true;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // When not overwriting, a cached entry is reused only if its file still exists on
            // disk; a missing file falls through to a new download.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getPath(fromUri);
                final File file = new File(toPath);
                if (file.exists()) {
                    // Setting READY fires the status listener, so the map is marked modified.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // When offline, nothing is changed and false is returned.
            if (NetworkUtils.isOnline()) {
                final Notification notification = getNotificationBuilder().setContentText("").build();
                // Raised before the download starts; the receivers lower it for this URL when it
                // finishes, is cancelled or fails.
                showForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                final File rootDir = new File(cacheMap.getRootDirectory());
                // The result is ignored; mkdirs returns false when the directory already exists.
                rootDir.mkdirs();
                final String filePath = cacheMap.createPath(fromUri);
                // The path is stored in the map before the download starts, so the intent below
                // and later getPath calls agree on the target.
                cacheMap.setPath(fromUri, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the live map's file name; if another map becomes live
                // meanwhile, the receiver sends the result to the updater for this file instead.
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.pelsario.eidalfitirsongs.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.pelsario.eidalfitirsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);

                // Added after the service starts; the DOWNLOADING broadcast adds it again, which
                // the set ignores.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty string when there is no live map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return this.cacheMap != null ? this.cacheMap.getRootDirectory() : "";
    }

    /**
     * Starts the loader service for a file unless the name is empty or a load for it is already
     * running.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        if (fileName.equals(loadingFileName)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load for the pending file has now started, so it no longer waits on a save.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Used both by the map's delete listener and after deleteCachedFile removes a file.
     */
    final void broadcastDeleted(String url, String filePath) {
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI", url);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when there is no live map.
     */
    public final void setItemPinned(String url, boolean pin) {
        if (cacheMap != null) {
            cacheMap.setPinned(url, pin);
        }
    }

    /**
     * notify an error without a message
     */
    final void broadcastError() {
        // The FILE extra is empty, so clients cannot tie this error to an item.
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every caller in this file passes a URL as fileName, so clients read the FILE extra as the
     * item's URL.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False while pendingUrls is null, which is the case whenever no download is in flight.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true whenever there is network and the URL is cached, even though an existing file
     * is deleted in the background and its result comes later by broadcast. Returns false with no
     * map, an empty URL, no network, or an uncached URL.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (NetworkUtils.isOnline() && cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    // The callback updates the map it was started for; cacheMap is null after onDestroy.
                    final AudioCacheMap map = cacheMap;
                    // The delete runs in a task, and the callback unpins the item and sets it
                    // READY on success, or broadcasts an error naming the path.
                    final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                map.setPinned(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleteTask.execute(filePath);
                } else {
                    // The file is already gone, so the entry is reset at once without a DELETED
                    // broadcast.
                    cacheMap.setPinned(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // Also reached when the stored path is empty, in which case nothing is changed.
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() when there is no live map, so callers get an item instead of null.
     */
    public final CacheItem getCacheItem(String playUrl) {
        return cacheMap != null ? cacheMap.getItem(playUrl) : CacheItem.empty();
    }

    /**
     * False when there is no live map.
     */
    public final boolean hasItem(String url) {
        return cacheMap != null && cacheMap.hasItem(url);
    }

    /**
     * False when there is no live map.
     */
    public final boolean isCached(String url) {
        return cacheMap != null && cacheMap.isCached(url);
    }

    /**
     * Empty string when there is no live map.
     */
    public final String getItemPath(String url) {
        return cacheMap != null ? cacheMap.getPath(url) : "";
    }

    /**
     * Empty string when there is no live map.
     */
    public final String getItemDirectory(String url) {
        return cacheMap != null ? cacheMap.getDirectory(url) : "";
    }

    /**
     * Sent after a load is adopted, and after a merge with the old name.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both saver and loader cancellations, so clients get only the file name.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new CacheServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays unobtrusive.
            final NotificationChannel notificationChannel = new NotificationChannel(NOTIFYCHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false); // do not show notification dots
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one, so listeners are never
        // set on that shared map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        // Status changes are broadcast and stamped as modifications only from here on.
        cacheMap.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the receiver so that your service will listen for
            // broadcasts
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the receiver so that your service will listen for
            // broadcasts
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // A new registration resets the save guard, so a save name left from an earlier
            // instance does not block a save.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the receiver so that your service will listen for
            // broadcasts
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Same reset for the load guard.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Registers the receiver so that your service will listen for
            // broadcasts
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map stays in the static table, so its listeners are cleared to stop it from
            // calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only passes the call on; no cached data is released.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case "com.pelsario.eidalfitirsongs.AudioCache.action.START":
                break;
            case "com.pelsario.eidalfitirsongs.AudioCache.action.SAVE_CACHE":
                String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                // A missing or empty FILENAME extra means the live map's own file.
                if (fileName == null || fileName.length() == 0) {
                    fileName = currentFileName;
                }
                // do not save if nothing has changed
                final boolean onlyIfChanged = intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.ONLY_IF_CHANGED", false);
                // ONLY_IF_CHANGED defaults to false, so without it the save runs even when nothing
                // changed.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(fileName);
                }
                break;
            case "com.pelsario.eidalfitirsongs.AudioCache.action.LOAD_CACHE":
                String loadFileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                // Same fallback to the live map's file for loading.
                if (loadFileName == null || loadFileName.length() == 0) {
                    loadFileName = this.currentFileName;
                }
                startLoader(loadFileName);
                break;
            case "com.pelsario.eidalfitirsongs.AudioCache.action.SET_ITEM":
                break;
            case "com.pelsario.eidalfitirsongs.AudioCache.action.DOWNLOAD":
                // Missing extras default to no overwrite, no autoplay and no autoplay intent; the
                // boolean result is dropped.
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY", false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY_INTENT");
                downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
                break;
            case "com.pelsario.eidalfitirsongs.AudioCache.action.DELETE":
                // Result dropped; deletion feedback comes only by broadcast.
                final String url = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                deleteCachedFile(url);
                break;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles the downloader's broadcasts. Each branch needs a non-empty FROM_URI, and results are
     * skipped when they are neither tagged with the live file nor for a URL the live map holds.
     * Requires a live map, since cacheMap is dereferenced.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing, so untagged results count only through the map's
            // hasItem.
            final boolean isCurrentCacheFile = fileName != null && fileName.equals(currentFileName);

            if ("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentCacheFile && !cacheMap.hasItem(fromUri)) {
                        return;
                    }
                    final String toPath = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH");
                    // Marks the item DOWNLOADING and records it as pending, even if it was started
                    // elsewhere, before re-broadcasting under this service's action.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingUrl(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // On success the item is pinned and marked DOWNLOADED, autoplay fires if asked, the
            // URL leaves the pending set, clients are told, and the foreground count is lowered if
            // this service counted the download.
            if ("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH");
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URL is removed below, since isPending would then be
                        // false and the count would never be lowered.
                        boolean removeNotification = isCurrentCacheFile || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (removeNotification) {
                            activeDownloads--;
                            // Example: with two downloads active the count drops to 1 and the
                            // notification stays; the last one brings it to 0, which saves if
                            // changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another file goes to the updater, which writes it into
                    // that file's map. This also runs when the live map holds the URL, and needs a
                    // non-empty tag, URL and path.
                    if (!isCurrentCacheFile) {
                        final String toPath = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0
                        ) {
                            Intent service = new Intent("com.pelsario.eidalfitirsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the download's extras are copied, including the autoplay
                            // ones, then key and path are added under the names the updater reads.
                            service.putExtras(intent.getExtras());
                            service.putExtra("com.pelsario.eidalfitirsongs.extra.AUDIO_CACHE_FILENAME", fileName);
                            service.putExtra("com.pelsario.eidalfitirsongs.extra.KEY", fromUri);
                            service.putExtra("com.pelsario.eidalfitirsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            // Updates the notification text with the target's base name and the byte progress;
            // nothing is saved or broadcast.
            if ("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentCacheFile && !cacheMap.hasItem(fromUri)) return;
                    final long current = intent.getLongExtra("com.pelsario.eidalfitirsongs.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.pelsario.eidalfitirsongs.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.TO_PATH");
                    String fileBaseName = "";
                    if (toPath != null) {
                        // Takes the text after the last '/' or, failing that, the last '\'.
                        // Example: "/files/a/song.mp3" gives "song.mp3", "dir\b.mp3" gives
                        // "b.mp3", and "song.mp3" is kept whole.
                        int position = toPath.lastIndexOf('/');
                        if (position < 0) {
                            position = toPath.lastIndexOf('\\');
                        }
                        if (position >= 0) {
                            fileBaseName = toPath.substring(position + 1);
                        } else {
                            fileBaseName = toPath;
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileBaseName)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    // Same id as the foreground notification, so the notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED; the pending entry and count are released only when this
            // service counted the download.
            if ("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentCacheFile && !cacheMap.hasItem(fromUri)) return;
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCacheFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Marks the item ERROR and broadcasts the downloader's message, or an error without
            // one when it is missing or empty.
            if ("com.pelsario.eidalfitirsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!isCurrentCacheFile && !cacheMap.hasItem(fromUri)) return;
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String errorMessage = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    // Same release as for a cancel, so a failed download still lets the service
                    // leave the foreground.
                    if (isCurrentCacheFile || isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results. Only a result for savingFileName is acted on; each outcome
     * clears that name and starts a load queued in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The save time is taken on receipt, making hasUnsavedChanges false until the
                    // next status change.
                    lastSavedTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelsario.eidalfitirsongs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pelsario.eidalfitirsongs.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSavedTime unchanged, so the map still counts as unsaved.
            if ("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            // A failed save also leaves the map unsaved and sends an error without a message.
            if ("com.pelsario.eidalfitirsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the loader's results. MERGE_AND_DELETE marks a load that folds another file's map
     * into the live one and removes that file; other loads are adopted only if they are for the
     * current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.length() > 0) {
                    boolean and_delete = intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.MERGE_AND_DELETE", false);
                    if (and_delete) {
                        boolean removedFile = false;
                        // A merge is done only for a file other than the current one whose map is
                        // in the static table; otherwise nothing is changed or broadcast.
                        if (!loadedFileName.equals(currentFileName)) {
                            AudioCacheMap loadedCacheMap = getCacheMap(loadedFileName);
                            if (loadedCacheMap != null) {
                                loadedCacheMap.deleteListener = deleteListener;
                                loadedCacheMap.statusListener = cacheStatusListener;
                                if (loadedCacheMap != cacheMap && cacheMap != null) {
                                    loadedCacheMap.merge(cacheMap); // keep current items
                                }
                                // The loaded map, now holding the live items, becomes live and is
                                // registered under the current file name.
                                cacheMap = loadedCacheMap;
                                putCacheMap(currentFileName, cacheMap);
                                // remove old cache file
                                File cacheFile = getFileStreamPath(loadedFileName);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }
                                // Flagged as not found and dropped from the static table, so that
                                // file's map is not reached by name again.
                                markNotFound(AudioCacheService.this, loadedFileName);
                                if (loadedFileName != null && loadedFileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loadedFileName);
                                }
                                removedFile = true;
                            }
                        }
                        if (removedFile) {
                            // Marked modified so the merged map gets saved under the current name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFileName);
                        }
                        return;
                    }
                    // loadCache finds the loader's map under this name, gives it the listeners,
                    // merges the live items in when it is a different map, and makes it live.
                    if (loadedFileName.equals(currentFileName)) {
                        loadCache(loadedFileName, true);
                        if (loadedFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);
                        loadingFileName = "";
                    } else if (loadedFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Only a cancel for the file being loaded is reported, and the guard is cleared.
            if ("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadedFileName);
                    loadingFileName = "";
                }
                return;
            }
            // For a merge, a missing file is only flagged as not found; for a normal load of the
            // loading file, an error is broadcast and the guard cleared.
            if ("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                boolean and_delete = intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.MERGE_AND_DELETE", false);
                if (and_delete) {
                    markNotFound(AudioCacheService.this, loadedFileName);
                } else {
                    if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            // Merge failures are silent; a normal load failure is reported only for the file being
            // loaded.
            if ("com.pelsario.eidalfitirsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadedFileName = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.FILENAME");
                boolean and_delete = intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.MERGE_AND_DELETE", false);
                if (!and_delete) {
                    if (loadedFileName != null && loadedFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Handles the results of the updater started for downloads tagged with another file. A URL
     * still pending here releases its foreground count once; one already released by the
     * downloader receiver is not counted again.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {

                    final String toPath = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.PATH");
                    // The copied download extras carry the autoplay flag and intent, so autoplay
                    // fires from here as well.
                    if (intent.getBooleanExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsario.eidalfitirsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; only the release of the
                        // pending entry and count depends on isPending.
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            // A cancelled update only releases a pending URL; clients get no broadcast.
            if ("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // A failed update also only releases a pending URL, without an error broadcast.
            if ("com.pelsario.eidalfitirsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.pelsario.eidalfitirsongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }


}
