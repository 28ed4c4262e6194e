/*
 * Tests the audio cache service against a local HTTP server. Each test creates the service, gets
 * the instance through its binder, and then drives it either by direct calls or by start intents
 * built from the action and extra prefixes. ServiceHost runs the queued service work, so the
 * assertions see finished downloads, deletes, saves and loads, and Broadcasts records the
 * service's broadcasts by action. Cache maps are checked both in memory and as files read back
 * from app storage.
 */
package com.ixlerel.dev422322.app734758;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes joined with names such as DOWNLOADED; they must match the strings the service sends
     * and reads, or broadcasts and start intents go unseen.
     */
    private static final String BROADCAST = "com.ixlerel.dev422322.app734758.AudioCache.broadcast.";
    private static final String ACTION = "com.ixlerel.dev422322.app734758.AudioCache.action.";
    private static final String EXTRA = "com.ixlerel.dev422322.app734758.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED",
            BROADCAST + "ERROR");
    /**
     * 64 KiB, filled with 3 in setup, so a downloaded copy can be compared byte for byte.
     */
    private final byte[] audio = new byte[64 * 1024];
    private LocalServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void bindCacheService() throws Exception {
        Arrays.fill(audio, (byte) 3);
        // /slow.mp3 uses the four-argument serve; as startSlowDownload's comment says, its body
        // stalls until server.open(), which keeps a download in progress while a test acts.
        server = new LocalServer().serve("/a.mp3", "audio/mpeg", audio)
                .serve("/slow.mp3", "audio/mpeg", new byte[3 * 1024 * 1024], 2 * 1024 * 1024);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        host.adopt(controller);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent());
        // The binder exposes the service instance, so tests can call its methods directly
        // alongside intents.
        cache = binder.serviceReference.get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void start(String action, String extra, String value) throws Exception {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        // Runs the started command so that its outcome is in place before the caller asserts.
        host.runAll();
    }

    private void download(String cacheFile) throws Exception {
        // Switching first, and running that work, makes the download land in the map of this cache
        // file.
        cache.switchToCache(cacheFile);
        host.runAll();
        start("DOWNLOAD", "FROM_URI", server.url("/a.mp3"));
    }

    /** Starts the download of /slow.mp3, which stops halfway until the server is opened. */
    private String startSlowDownload(String cacheFile) throws Exception {
        String uri = server.url("/slow.mp3");
        cache.switchToCache(cacheFile);
        host.runAll();
        cache.downloadFile(uri);
        // Waiting for DOWNLOADING makes sure the transfer has begun, so a following cancel or
        // switch meets a download in flight.
        host.deliver();
        assertNotNull(broadcasts.await(BROADCAST + "DOWNLOADING"));
        return uri;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheMap() throws Exception {
        String uri = server.url("/a.mp3");
        download("download.dat");

        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.keep);
        assertEquals(cache.getCacheDirectory(), new File(item.fileName).getParent());
        assertArrayEquals(audio, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("download.dat")).isCached(uri));
        assertNotNull(broadcasts.last(BROADCAST + "SAVED"));

        // A second request for the same URI answers ALREADY_IN_CACHE with the same path, and the
        // hit count of 1 shows that no second fetch was made.
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(item.fileName, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, server.hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void foregroundEndsWithTheLastDownloadWhateverItsOutcome() throws Exception {
        cache.switchToCache("foreground.dat");
        host.runAll();
        // Two more downloads follow the stalled one: a URI the server has no body for, and the
        // slow URI again, which still returns true.
        cache.downloadFile(server.url("/slow.mp3"));
        cache.downloadFile(server.url("/missing.mp3"));
        assertTrue(cache.downloadFile(server.url("/slow.mp3")));
        host.deliver();
        assertNotNull(broadcasts.await(BROADCAST + "DOWNLOADING"));
        assertFalse(shadowOf(cache).isForegroundStopped());

        // Once the body flows, the missing file ends in ERROR and the slow one in DOWNLOADED, and
        // foreground is ended only after both.
        server.open();
        host.runAll();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(server.url("/missing.mp3")).status);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(server.url("/slow.mp3")).status);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        String uri = startSlowDownload("cancel.dat");

        cache.cancelDownload(uri);
        host.deliver();
        // Opening the server after the cancel lets the stalled transfer go on, so the CANCELLED
        // status shows the cancel took effect rather than the stall.
        server.open();
        host.runAll();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(cache.isItemCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        String uri = server.url("/a.mp3");
        download("delete.dat");
        File file = new File(cache.getItemPath(uri));

        start("DELETE", "FROM_URI", uri);
        assertEquals(uri, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        // A delete drops the file but keeps the item, back at READY.
        assertTrue(cache.hasItem(uri));
        assertFalse(cache.isItemCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(uri).status);
    }

    @Test
    public void aDeleteEndingAfterTheServiceStoppedUpdatesItsCache() throws Exception {
        String uri = server.url("/a.mp3");
        download("late-delete.dat");
        File file = new File(cache.getItemPath(uri));

        cache.deleteCacheFile(uri);
        // The service is destroyed before the delete has run, and no runAll follows, so the test
        // waits on the DELETED broadcast and then reads the static map of that cache file.
        controller.destroy();
        assertEquals(uri, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCacheMap("late-delete.dat").isCached(uri));
    }

    @Test
    public void switchingSavesTheCacheAndMergingTakesAnotherFilesItems() throws Exception {
        String uri = server.url("/a.mp3");
        download("old.dat");
        cache.switchToCache("new.dat");
        host.runAll();
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("old.dat")).isCached(uri));
        assertFalse(cache.isItemCached(uri));

        cache.mergeAndDeleteCache("old.dat");
        host.runAll();
        assertEquals("old.dat", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isItemCached(uri));
        // The old file is removed without the host running anything, so its removal is polled for
        // up to 100 times 10 ms.
        for (int i = 0; i < 100 && app.getFileStreamPath("old.dat").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old.dat").exists());

        start("SAVE_CACHE", "FILENAME", "new.dat");
        assertEquals("new.dat", broadcasts.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("new.dat")).isCached(uri));
    }

    @Test
    public void downloadEndingAfterASwitchIsWrittenToItsOwnCacheFile() throws Exception {
        String uri = startSlowDownload("first.dat");
        // The switch comes while the slow download is stalled; the finished item must go to
        // first.dat, not to the now current second.dat.
        cache.switchToCache("second.dat");
        server.open();
        host.runAll();

        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("first.dat")).isCached(uri));
        assertEquals(uri, broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(cache.isItemCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.switchToCache("first.dat");
        start("LOAD_CACHE", "FILENAME", "first.dat");
        assertEquals("first.dat", broadcasts.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isItemCached(uri));
    }

    @Test
    public void firstCacheFileKeepsTheItemsInMemoryAndAMissingOneIsAnErrorToLoadAndSkippedToMerge() throws Exception {
        // The item is made in memory before any cache file is chosen; switching to a file that was
        // never saved broadcasts ERROR but keeps the item.
        cache.setItemStatus(server.url("/a.mp3"), CacheItem.CacheStatus.READY);
        cache.switchToCache("never-saved.dat");
        host.runAll();
        assertNotNull(broadcasts.last(BROADCAST + "ERROR"));
        assertTrue(cache.hasItem(server.url("/a.mp3")));

        cache.mergeAndDeleteCache("gone.dat");
        host.runAll();
        // After the first merge of a missing file has run, the second merge leaves no started
        // service waiting.
        cache.mergeAndDeleteCache("gone.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
