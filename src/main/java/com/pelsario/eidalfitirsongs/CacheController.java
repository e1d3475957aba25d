/*
 * Declares the cache calls a bound component can make: item status, progress and pinning,
 * downloads and deletes by URL, and lookups of an item, its path and its directory. The tests
 * reach them through the service a CacheServiceBinder returns.
 */
package com.pelsario.eidalfitirsongs;

import android.app.PendingIntent;

/**
 * What a bound component may ask of the audio cache; AudioCacheService implements it.
 */
public interface CacheController {

    void setItemProgress(String url, int progress);

    void setItemProgressStatus(String url, int progress, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status status);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void setItemPinned(String url, boolean pin);

    boolean queueDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String playUrl);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getItemPath(String url);

    String getItemDirectory(String url);
}
