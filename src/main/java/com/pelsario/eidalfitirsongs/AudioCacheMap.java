/*
 * Keeps per-URL download state in insertion order and bounds it at maxSize by evicting the oldest
 * unpinned entry. That entry's file is deleted in the background and reported to deleteListener.
 * Every mutator goes through item(), which creates missing entries, so setting anything on an
 * unknown URL adds it and may evict another. statusListener hears only real status changes. The
 * map saves and restores itself as tab-separated text through writeTo and readFrom, and merge
 * folds another map in under the same size rule.
 */
package com.pelsario.eidalfitirsongs;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by URL, oldest first. Its methods are synchronized because the saver,
 * loader and updater read and write maps on their own threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while the map's lock is held, on whichever thread changed the status.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order is kept. Setting an existing URL again does not move it, so "oldest" means
     * first added, not last used.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the item of url, adding it first; a full map drops its oldest unpinned item and
     * deletes that item's file to make room.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            // Eviction happens before the insert, so the map stays within maxSize unless every
            // item is pinned; then nothing is dropped and it grows. Example: with maxSize 3
            // holding a (pinned), b and c, adding d drops b.
            if (items.size() >= maxSize) {
                dropOldestUnpinned();
            }
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * Callers must hold this map's lock. It removes at most one entry, the first unpinned one in
     * insertion order.
     */
    private void dropOldestUnpinned() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned) {
                iterator.remove();
                final String url = entry.getKey();
                final String filePath = entry.getValue().path;
                // An empty path means no file was recorded, so no delete task runs and
                // deleteListener is not called for this URL.
                if (filePath.length() > 0) {
                    // The task deletes on a background thread and calls back on the main thread.
                    // So deleteListener runs later, after the lock has been released, and reads
                    // the field at that moment.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (deleteListener != null) {
                                deleteListener.onDeleted(url, filePath, result);
                            }
                        }
                    }).execute(filePath);
                }
                return;
            }
        }
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {
        final CacheItem item = item(url);
        // An unchanged status returns before notifying, but item() above has still created a
        // missing entry.
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Both updates happen under one hold of the reentrant lock, so no other thread sees the new
     * progress with the old status.
     */
    public synchronized void setProgressStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * Never null: an unknown URL gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String url) {
        final CacheItem item = items.get(url);
        // A known URL returns the live item, so its fields later show later changes.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * True once the item's download finished: DOWNLOADED, or READY with a path after a cached
     * hit. Whether the file still exists is for the caller to check.
     */
    public synchronized boolean isCached(String url) {
        final CacheItem item = items.get(url);
        return item != null && item.path.length() > 0
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    /**
     * A path in the root directory, unique per URL, ending with the URL's file name.
     */
    public String createPath(String url) {
        // Example: for .../a b.mp3?x=1 the query is cut and the last segment a b.mp3 becomes
        // a_b.mp3. The hex hash of the whole URL, query included, is prefixed, giving
        // <hex>_a_b.mp3. Same-named files from different URLs stay apart unless their hashes
        // collide; a URL ending in a slash leaves only <hex>_.
        String name = url;
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getRootDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    public String getRootDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "eidalfitirsongs").getAbsolutePath();
    }

    public synchronized String getDirectory(String url) {
        // An unknown URL, or an item without a path, gives an empty string rather than null.
        final String path = getPath(url);
        return path.length() > 0 ? new File(path).getParent() : "";
    }

    /**
     * Adds the other map's items; where both hold a URL, the other map's item replaces this one.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its lock, and that lock is released before this
        // one is taken. The two locks are never held together, so two maps merging into each other
        // cannot block each other. The CacheItem objects are not copied, so both maps then share
        // them.
        final Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                // Only a new URL can grow the map, so only then is room made. Replacing an
                // existing URL keeps its place in the order.
                if (!items.containsKey(entry.getKey()) && items.size() >= maxSize) {
                    dropOldestUnpinned();
                }
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The saved form: one line an item, its URL, path, status, progress and pinned flag apart by tabs.
     */
    public synchronized void writeTo(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Fields must hold no tab or newline, or readFrom will not split the line back
                // into exactly five parts.
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t"
                        + item.progress + "\t" + item.pinned + "\n");
            }
        }
    }

    public synchronized void readFrom(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: url, tab, tab, READY, tab, 0, tab, false gives five fields with an
                // empty path, meaning no file.
                final String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Malformed cache line: " + line);
                }
                // item() reuses an existing entry, so reading into a non-empty map overwrites
                // matching URLs in place and may evict others once full. Lines read before a
                // malformed one stay applied.
                final CacheItem item = item(fields[0]);
                item.path = fields[1];
                try {
                    item.status = CacheItem.Status.valueOf(fields[2]);
                    item.progress = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed cache line: " + line, e);
                }
                // Anything other than true, ignoring case, reads as false, so this field cannot
                // fail.
                item.pinned = Boolean.parseBoolean(fields[4]);
            }
        }
    }
}
