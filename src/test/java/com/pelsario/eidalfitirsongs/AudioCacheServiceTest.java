/*
 * Exercises AudioCacheService end to end through AndroidHost against a local HTTP server that
 * serves a temporary folder, so downloads, saves and loads touch real files. Each test gets a
 * fresh host and server. Most make a cache current with startWith, clear recorded broadcasts and
 * perform one action through a start intent or a binder call. They then run the host and check
 * item state, files and the broadcasts sent.
 */
package com.pelsario.eidalfitirsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import songserver.SongServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.pelsario.eidalfitirsongs.extra.";
    /**
     * Written to both song files; downloaded files are compared byte for byte with it.
     */
    private static final byte[] SONG = "not really an mp3, but bytes all the same".getBytes(StandardCharsets.UTF_8);

    private AndroidHost host;
    private HttpServer server;
    private String baseUrl;

    @Before
    public void setUp() throws IOException {
        final File folder = Files.createTempDirectory("songs").toFile();
        Files.write(new File(folder, "song.mp3").toPath(), SONG);
        Files.write(new File(folder, "other.mp3").toPath(), SONG);
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port, which is read back from the server's address
        // to build baseUrl.
        server = SongServer.start(folder, 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop(0);
    }

    /** Starts the service, makes cacheName current as a bound component does, and runs the host. */
    private AudioCacheService startWith(String cacheName) {
        final AudioCacheService service = host.send("START");
        // loadCache is a direct call, so the loader it starts only runs in host.run below.
        bind(service).loadCache(cacheName, false);
        host.run();
        return service;
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(AudioCacheService service) {
        return ((CacheServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private List<Intent> broadcasts(String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals("com.pelsario.eidalfitirsongs." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private AudioCacheService download(String cacheName, String url) {
        startWith(cacheName);
        // Drops the broadcasts from starting and loading, so a test sees only the download's.
        host.broadcasts.clear();
        return host.send("DOWNLOAD", "FROM_URI", url);
    }

    @Test
    public void startedAndBoundServiceAnswersAsCacheController() {
        final AudioCacheService service = host.send("START");
        final Object bound = ((CacheServiceBinder<?>) service.onBind(new Intent())).getService();
        final CacheController controller = (CacheController) bound;
        // An unknown URL reads as a fresh READY item and is not added, since hasItem stays false.
        assertEquals(CacheItem.Status.READY, controller.getCacheItem("http://unknown/").status);
        assertFalse(controller.hasItem("http://unknown/"));
    }

    @Test
    public void downloadWritesTheSongPinsItAndSavesOnceDone() throws IOException {
        final String url = baseUrl + "song.mp3";
        final AudioCacheService service = download("download.cache", url);

        // The checks cover the item, the file's bytes, the broadcasts by name, the ended
        // foreground state and the cache file written once the download is done.
        final CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(item.path, broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, broadcasts("AudioCache.broadcast.SAVED").size());
        assertTrue(service.getFileStreamPath("download.cache").exists());
    }

    @Test
    public void downloadThroughTheBinderSendsTheAutoplayIntent() {
        final AudioCacheService service = bind(startWith("autoplay.cache"));
        final Intent play = new Intent("play");
        // The PendingIntent wraps a plain broadcast with action play. After the download, the test
        // expects it as the first broadcast the application sent.
        service.downloadFile(baseUrl + "song.mp3", false, true,
                PendingIntent.getBroadcast(service, 0, play, PendingIntent.FLAG_IMMUTABLE));
        host.run();
        assertTrue(service.isCached(baseUrl + "song.mp3"));
        assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedSongIsNotDownloadedAgainAndLeavesNoForeground() {
        final String url = baseUrl + "song.mp3";
        download("again.cache", url);
        host.broadcasts.clear();

        // A second DOWNLOAD of a cached URL must answer ALREADY_IN_CACHE without starting
        // FileDownloader and leave the item READY. isCached still accepts that status because the
        // path is set.
        final AudioCacheService service = host.send("DOWNLOAD", "FROM_URI", url);
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertEquals(1, broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertTrue(broadcasts("FileDownloader.broadcast.DOWNLOADING").isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorWithMessageAndUrl() {
        startWith("errors.cache");
        // missing.mp3 is not in the served folder and page.html is an HTML page. Both must end
        // with ERROR, a non-empty message and the URL in FILE.
        for (String url : new String[] {baseUrl + "missing.mp3", baseUrl + "page.html"}) {
            host.broadcasts.clear();
            final AudioCacheService service = host.send("DOWNLOAD", "FROM_URI", url);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
            assertFalse(service.isCached(url));
            final Intent error = broadcasts("AudioCache.broadcast.ERROR").get(0);
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void deleteRemovesTheFileAndUnpinsTheItem() {
        final String url = baseUrl + "song.mp3";
        final String path = download("delete.cache", url).getItemPath(url);

        // Delete must remove the file, reset the item to READY and unpinned, and report both the
        // URL and the old path.
        final AudioCacheService service = host.send("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).pinned);
        final Intent deleted = broadcasts("AudioCache.broadcast.DELETED").get(0);
        assertEquals(url, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteThatFailsBroadcastsUnableToDelete() throws IOException {
        final String url = baseUrl + "song.mp3";
        final String path = download("undeletable.cache", url).getItemPath(url);
        // a folder that is not empty cannot be deleted
        new File(path).delete();
        new File(path, "inside").mkdirs();

        // File.delete fails on the non-empty directory, so the path still exists. The item must
        // stay pinned, and the message must be unable_to_delete_file formatted with the path.
        final AudioCacheService service = host.send("DELETE", "FROM_URI", url);
        final Intent error = broadcasts("AudioCache.broadcast.ERROR").get(0);
        assertEquals(service.getString(R.string.unable_to_delete_file, path), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.getCacheItem(url).pinned);
    }

    @Test
    public void statusChangeIsBroadcast() {
        final AudioCacheService service = startWith("status.cache");
        service.setItemStatus("http://song/", CacheItem.Status.QUEUED);
        host.run();
        final Intent change = broadcasts("AudioCache.broadcast.STATUS_CHANGE").get(0);
        // STATUS carries the enum name and FILE the URL.
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://song/", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void fullMapDropsTheOldestUnpinnedItemAndDeletesItsFile() throws IOException {
        final AudioCacheService service = startWith("full.cache");
        final File pinnedFile = File.createTempFile("pinned", ".mp3");
        final File oldFile = File.createTempFile("old", ".mp3");
        service.setItemPinned("http://pinned/", true);
        service.cacheMap.setPath("http://pinned/", pinnedFile.getPath());
        service.cacheMap.setPath("http://old/", oldFile.getPath());
        // Assumes full.cache starts empty. pinned and old take the first two slots and URLs 2 to
        // max-1 fill the rest, so the map is exactly full. With a size of 5 it holds pinned, old,
        // song/2, song/3 and song/4.
        for (int i = 2; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemStatus("http://song/" + i, CacheItem.Status.QUEUED);
        }
        host.run();
        assertTrue(service.hasItem("http://old/"));

        // The new URL makes item() evict. pinned is skipped and old is the oldest unpinned entry,
        // so it is removed and its file deleted; host.run lets the delete task report DELETED.
        service.setItemStatus("http://new/", CacheItem.Status.QUEUED);
        host.run();
        assertFalse(service.hasItem("http://old/"));
        assertFalse(oldFile.exists());
        assertEquals(oldFile.getPath(), broadcasts("AudioCache.broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(service.hasItem("http://pinned/"));
        assertTrue(pinnedFile.exists());
        assertTrue(service.hasItem("http://new/"));
    }

    @Test
    public void savedCacheLoadsIntoAFreshService() throws IOException {
        final String url = baseUrl + "song.mp3";
        final AudioCacheService first = download("saved.cache", url);
        // Adds an unpinned item with no path, which must come back after the reload yet not count
        // as cached.
        first.setItemPinned("http://queued/", false);
        host.broadcasts.clear();
        host.send("SAVE_CACHE", "FILENAME", "saved.cache");
        assertEquals("saved.cache", broadcasts("AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        final String path = first.getItemPath(url);

        // a fresh process: no map in the table, only the file
        host.stop(AudioCacheService.class);
        AudioCacheService.putCacheMap("saved.cache", null);
        host.broadcasts.clear();
        // Loading from the file must restore the downloaded item's status, path and pin exactly.
        final AudioCacheService second = startWith("saved.cache");
        assertEquals(1, broadcasts("AudioCache.broadcast.LOADED").size());
        assertEquals(CacheItem.Status.DOWNLOADED, second.getCacheItem(url).status);
        assertEquals(path, second.getItemPath(url));
        assertTrue(second.getCacheItem(url).pinned);
        assertTrue(second.hasItem("http://queued/"));
        assertFalse(second.isCached("http://queued/"));

        // LOAD_CACHE of a file that is not the current one: its result is dropped, and it can run again
        Files.copy(second.getFileStreamPath("saved.cache").toPath(), second.getFileStreamPath("copy.cache").toPath());
        host.broadcasts.clear();
        // Two identical loads must both reach the loader and both succeed, so the first leaves
        // nothing that blocks the second.
        host.send("LOAD_CACHE", "FILENAME", "copy.cache");
        host.send("LOAD_CACHE", "FILENAME", "copy.cache");
        assertEquals(2, broadcasts("AudioCacheLoader.broadcast.LOADED").size());
        assertTrue(broadcasts("AudioCache.broadcast.LOADED").isEmpty());
    }

    @Test
    public void loadingAMissingOrUnreadableFileGivesError() throws IOException {
        startWith("missing.cache");
        // No file exists under missing.cache. The error shows as the service's own ERROR, counted
        // from the host's start because nothing was cleared.
        assertEquals(1, broadcasts("AudioCache.broadcast.ERROR").size());

        final AudioCacheService service = host.send("START");
        // One field per line fails readFrom's five-field check. The loader must reply ERROR, and
        // the service must send its own ERROR too.
        Files.write(service.getFileStreamPath("bad.cache").toPath(), "one field only\n".getBytes(StandardCharsets.UTF_8));
        host.broadcasts.clear();
        bind(service).loadCache("bad.cache", false);
        host.run();
        assertEquals(1, broadcasts("AudioCacheLoader.broadcast.ERROR").size());
        assertEquals(1, broadcasts("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void mergeAndDeleteJoinsTheOldFileAndDeletesIt() throws IOException {
        final AudioCacheService service = startWith("current.cache");
        service.setItemPinned("http://current/", true);
        // The old map is written straight to a file and never stored with the service, so only the
        // loader can bring it in.
        final AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        old.setPath("http://old/", "/music/old.mp3");
        old.setStatus("http://old/", CacheItem.Status.DOWNLOADED);
        final File oldFile = service.getFileStreamPath("old.cache");
        old.writeTo(oldFile);

        // Started directly rather than through the service, so MERGE_AND_DELETE can be set. The
        // test then expects the current item kept, the old one merged and cached, and the old file
        // gone. It also expects the notfound_ flag set in the service's preferences and a LOADED
        // that names old.cache.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(service.hasItem("http://current/"));
        assertEquals("/music/old.mp3", service.getItemPath("http://old/"));
        assertTrue(service.isCached("http://old/"));
        assertFalse(oldFile.exists());
        assertTrue(service.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
        assertEquals("old.cache", broadcasts("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        final String url = baseUrl + "other.mp3";
        final AudioCacheService service = startWith("first.cache");
        service.downloadFile(url, false, false, null);
        // the app switches to another cache file before the download runs
        service.loadCache("second.cache", false);
        host.run();

        // The item must not appear in second.cache's map. Instead AudioCacheUpdater records it in
        // first.cache, which is read back below with a fresh map to check the status and the file.
        assertFalse(service.hasItem(url));
        assertEquals(1, broadcasts("AudioCacheUpdater.broadcast.SAVED").size());
        assertEquals(url, broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        final AudioCacheMap first = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        first.readFrom(service.getFileStreamPath("first.cache"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(new File(first.getPath(url)).exists());
    }

    @Test
    public void destroyingSavesAnUnsavedChange() {
        final AudioCacheService service = startWith("destroy.cache");
        // The change is never saved explicitly, yet stopping the service must still write
        // destroy.cache.
        service.setItemStatus("http://song/", CacheItem.Status.QUEUED);
        host.stop(AudioCacheService.class);
        assertTrue(service.getFileStreamPath("destroy.cache").exists());
    }
}
