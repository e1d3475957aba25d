/*
 * Runs as a test only so Robolectric supplies the Android runtime. It has no assertions and
 * reports everything on standard output. The properties are read once at the start, and the binder
 * is used once, to make the cache current.
 */
package com.pelsario.eidalfitirsongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start (README): AudioCacheService run by Robolectric as its Android host. It makes the cache
 * file -Dcache current, downloads each URL of -Durls, deletes each URL of -Ddelete, saves the cache
 * and prints every local broadcast, then each item. Each step runs to its end before the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    private AndroidHost host;

    @Test
    public void run() {
        final String cacheName = System.getProperty("cache", "songs.cache");
        final List<String> urls = list("urls");
        final List<String> deletes = list("delete");
        host = new AndroidHost();

        AudioCacheService service = step("START");
        @SuppressWarnings("unchecked")
        final CacheServiceBinder<AudioCacheService> binder = (CacheServiceBinder<AudioCacheService>) service.onBind(new Intent());
        System.out.println("== bind: loadCache " + cacheName);
        // A direct call on the service, so host.run is needed afterwards to let the started loader
        // finish before printing.
        binder.getService().loadCache(cacheName, false);
        host.run();
        print();
        for (String url : urls) {
            step("DOWNLOAD", "FROM_URI", url);
        }
        for (String url : deletes) {
            step("DELETE", "FROM_URI", url);
        }
        // Each step returns the running instance, and this last one holds the items read below.
        service = step("SAVE_CACHE", "FILENAME", cacheName);

        // The download and delete lists are joined in order without duplicates, so a URL in both
        // is printed once.
        final Set<String> all = new LinkedHashSet<>(urls);
        all.addAll(deletes);
        System.out.println("== items");
        for (String url : all) {
            final CacheItem item = service.getCacheItem(url);
            System.out.println(url + "  status=" + item.status + " pinned=" + item.pinned
                    + " path=" + item.path + " file present=" + new File(item.path).isFile());
        }
        host.shutDown();
    }

    private AudioCacheService step(String action, String... extras) {
        System.out.println("== " + action + " " + Arrays.toString(extras));
        final AudioCacheService service = host.send(action, extras);
        print();
        return service;
    }

    private void print() {
        for (Intent intent : host.broadcasts) {
            System.out.println("  " + intent.getAction() + " " + intent.getExtras());
        }
        host.broadcasts.clear();
    }

    private static List<String> list(String property) {
        final String value = System.getProperty(property, "").trim();
        // Items are not trimmed: a,b gives [a, b], but a, b keeps the leading space in the second
        // URL.
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }
}
