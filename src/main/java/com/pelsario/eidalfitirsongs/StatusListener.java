/*
 * AudioCacheMap calls it under its lock, and only when a URL's status changes.
 */
package com.pelsario.eidalfitirsongs;

public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
