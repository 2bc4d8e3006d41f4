/*
 * Robolectric tests that drive VastCacheManager against a local TestServer, with a real
 * CacheManager in a temporary folder. A shared Recorder captures status, load, expiry, deletion
 * and sweep events. The tests cover caching queued tags, serving a file that is already cached,
 * consuming and deleting files after display or a playback error, sweeping expired files, download
 * time limits, tags added during a pass, and evicting lower-priority files under disk pressure.
 */
package com.zalvebex.caching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvebex.TestServer;
import com.zalvebex.vast.model.VASTModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VastCacheManagerTest {
    /**
     * Only its bytes and length matter, because tests compare the cached file with it.
     */
    private static final byte[] VIDEO = "not really a video".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Recorder recorder = new Recorder();
    private TestServer server;
    private CacheManager cacheManager;
    /**
     * Not final, so a test can replace it with a factory that hooks each connection before
     * manager() is called.
     */
    private VastCacheManager.ConnectionFactory connectionFactory = new VastCacheManager.ConnectionFactory();

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
        server.files.put("/ad.mp4", VIDEO);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Builds a CacheManager and a VastCacheManager over the temporary folder, both reporting to
     * the shared Recorder, then sets the config and the provider priority order. It also stores
     * cacheManager for cache(), so cache() only works after this has been called.
     */
    private VastCacheManager manager(VastCacheConfig config, int... priorityList) throws Exception {
        cacheManager = new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(),
                config.cacheSizeBytes, recorder);
        VastCacheManager manager = new VastCacheManager(RuntimeEnvironment.getApplication(), config, cacheManager,
                connectionFactory, new VastCacheManager.WifiChecker(), recorder);
        manager.setVastCacheConfig(config);
        manager.setPriorityList(priorityList);
        manager.addAvailabilityListener(recorder);
        return manager;
    }

    private CacheableVastObject tag(int providerId, String path, int fileSize, Integer ttl) throws Exception {
        // The filename is the path without its leading slash, and the model has no media files. A
        // null ttl leaves the ttl unset.
        return new CacheableVastObject(new URL(server.url(path)), providerId, path.substring(1), fileSize,
                new VASTModel(Collections.emptyList()), "serve-" + providerId, null, 200, ttl, false, null, null, 0);
    }

    private void cache(String filename, int fileSize, long ttl) {
        // Puts a file straight into the cache without any download. The cleanup test uses a ttl of
        // -1000 to get entries that cleanup treats as expired.
        cacheManager.saveFile(filename, ttl, fileSize, "serve", 1000, new ByteArrayInputStream(new byte[fileSize]));
    }

    @Test
    public void cachesQueuedTagsAndServesTheCachedFile() throws Exception {
        // 100 bytes, over the 10-byte limit set for provider 2 below. The test expects this tag to
        // end with status 400 and NO_FILL.
        server.files.put("/big.mp4", new byte[100]);
        VastCacheManager manager = manager(new VastCacheConfig(2, 2, null, null, null), 1, 2);
        manager.setProviderMaxFileSize(2, 10);
        CacheableVastObject ad = tag(1, "/ad.mp4", VIDEO.length, null);
        manager.addVastCacheObject(ad);
        manager.addVastCacheObject(tag(2, "/big.mp4", 100, null));
        manager.initialize();
        // Callbacks arrive from worker threads, so the test waits for the event it expects last
        // before asserting.
        recorder.await("status 400");

        assertTrue(recorder.events.containsAll(Arrays.asList("status 0", "loaded 1", "status 400")));
        assertEquals(VastCacheManager.AdState.CACHED, manager.getAdState(1));
        assertEquals(VastCacheManager.AdState.NO_FILL, manager.getAdState(2));
        // getLocalUri points at the file on disk, whose bytes must equal those served.
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(manager.getLocalUri(ad).getPath()).toPath()));

        // A second tag for a file that is already cached is handled during the add call itself. It
        // must report status 1001 and load at once, with no process or initialize call.
        manager.addVastCacheObject(tag(3, "/ad.mp4", VIDEO.length, null));
        assertTrue(recorder.events.containsAll(Arrays.asList("status 1001", "loaded 3")));
        assertEquals(VastCacheManager.AdState.CACHED, manager.getAdState(3));
    }

    @Test
    public void displayConsumesTheFileAndPlaybackErrorDeletesIt() throws Exception {
        VastCacheManager manager = manager(new VastCacheConfig(), 1);
        CacheableVastObject ad = tag(1, "/ad.mp4", VIDEO.length, null);
        manager.addVastCacheObject(ad);
        manager.process(1);
        Thread.sleep(5);

        // Display marks the file Consumed. The playback error then deletes it with the FAILURE
        // reason and drops provider 1 to NO_FILL.
        manager.onAdDisplayed(ad);
        assertEquals(CacheManager.FileState.Consumed, cacheManager.getFileState("ad.mp4", VIDEO.length));
        manager.onVastPlaybackError(ad, 405);
        assertEquals(CacheManager.FileState.Unknown, cacheManager.getFileState("ad.mp4", VIDEO.length));
        assertTrue(recorder.events.contains("deleted " + DeleteReason.FAILURE.id));
        assertEquals(VastCacheManager.AdState.NO_FILL, manager.getAdState(1));
    }

    @Test
    public void cleanupEvictsExpiredUnusedFilesAndExpiredTagsAreDropped() throws Exception {
        VastCacheManager manager = manager(new VastCacheConfig(), 1);
        manager.setDebugListener(recorder);
        // A ttl of 1, which has run out by the time of the 5 ms sleep below.
        manager.addVastCacheObject(tag(1, "/ad.mp4", VIDEO.length, 1));
        cache("old.mp4", 3, -1000);
        // Both files are expired. old.mp4 is used by no tag and must be deleted from disk, while
        // ad.mp4 is still needed by the queued tag and must only become Expired.
        cache("ad.mp4", VIDEO.length, -1000);

        manager.cleanup();
        assertEquals(CacheManager.FileState.Unknown, cacheManager.getFileState("old.mp4", 3));
        assertFalse(new File(folder.getRoot(), "fuseCache/3old.mp4").exists());
        assertEquals(CacheManager.FileState.Expired, cacheManager.getFileState("ad.mp4", VIDEO.length));
        // The sweep report is the last event. It is a JSON array that must begin with the old.mp4
        // entry and must not name ad.mp4.
        String report = recorder.events.get(recorder.events.size() - 1);
        assertTrue(report, report.startsWith("report [{\"file_name\":\"old.mp4\"") && !report.contains("\"ad.mp4\""));

        Thread.sleep(5);
        manager.checkAdsForExpiry();
        assertTrue(recorder.events.contains("expired 1"));
        assertEquals(VastCacheManager.AdState.NO_FILL, manager.getAdState(1));
    }

    @Test
    public void downloadStoppedByTheTimeLimitDoesNotGoLive() throws Exception {
        VastCacheManager manager = manager(new VastCacheConfig(), 1);
        // A time limit of 0 for provider 1 must stop the download. The test expects status 402 and
        // no "loaded 1" event.
        manager.setProviderDownloadTimeLimit(1, 0);
        manager.addVastCacheObject(tag(1, "/ad.mp4", VIDEO.length, null));
        manager.process(1);

        assertTrue(recorder.events.contains("status 402"));
        assertFalse(recorder.events.contains("loaded 1"));
        assertEquals(VastCacheManager.AdState.NO_FILL, manager.getAdState(1));
    }

    @Test
    public void tagAddedWhileAPassDownloadsWaitsForThePass() throws Exception {
        Thread[] adder = new Thread[1];
        connectionFactory = new VastCacheManager.ConnectionFactory() {
            @Override
            public HttpURLConnection openConnection(URL url) throws IOException {
                // Starts the adder from inside the pass's first connection and waits for it for up
                // to 300 ms. The test expects the add to wait for the pass rather than finish
                // during it.
                adder[0].start();
                try {
                    adder[0].join(300);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return super.openConnection(url);
            }
        };
        VastCacheManager manager = manager(new VastCacheConfig(), 1);
        CacheableVastObject ad = tag(1, "/ad.mp4", VIDEO.length, null);
        adder[0] = new Thread(() -> manager.addVastCacheObject(ad));
        // The first queued tag points at a path the server answers with 404.
        manager.addVastCacheObject(tag(1, "/missing.mp4", 5, null));
        manager.process(1);

        adder[0].join();
        // The tag added during the pass must still be queued afterwards, so that pass did not
        // process it.
        assertEquals(VastCacheManager.AdState.QUEUED, manager.getAdState(1));
    }

    @Test
    public void diskPressureFreesEveryLowerPriorityFileThatIsNeeded() throws Exception {
        // Provider 2 ranks below provider 1. Two 400,000-byte files of provider 2 are already
        // cached before provider 1's 700,000-byte file is processed.
        VastCacheManager manager = manager(new VastCacheConfig(null, null, 1, null, null), 1, 2);
        cache("b1.mp4", 400_000, 60000);
        cache("b2.mp4", 400_000, 60000);
        manager.addVastCacheObject(tag(2, "/b1.mp4", 400_000, null));
        manager.addVastCacheObject(tag(2, "/b2.mp4", 400_000, null));
        server.files.put("/a.mp4", new byte[700_000]);
        manager.addVastCacheObject(tag(1, "/a.mp4", 700_000, null));
        manager.process(1);

        // Both lower-priority files must be evicted for disk pressure, so exactly two deletions
        // with that reason are expected.
        assertEquals(2, Collections.frequency(recorder.events, "deleted " + DeleteReason.Disk_Pressure.id));
        assertEquals(VastCacheManager.AdState.CACHED, manager.getAdState(1));
        // After the evictions, cache usage must not exceed the maximum cache size.
        assertTrue(cacheManager.getCacheUsage() <= cacheManager.getMaxCacheSize());
    }
}
