/*
 * A new item is READY, unpinned, at progress 0 and with an empty path, which AudioCacheMap treats
 * as having no file.
 */
package com.pelsario.eidalfitirsongs;

/**
 * One cached URL. Its fields are changed only through AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    Status status = Status.READY;
    int progress;
    boolean pinned;

    /**
     * A new item that belongs to no map, for an unknown URL.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
