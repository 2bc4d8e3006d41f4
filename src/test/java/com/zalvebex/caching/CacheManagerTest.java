/*
 * Robolectric tests of CacheManager on a temporary folder. They check that a second manager on the
 * same folder reloads the manifest, that startup deletes files the manifest does not list, that a
 * manifest with another version number is dropped, and that a file reads as Downloading while its
 * stream is still being read.
 */
package com.zalvebex.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CacheManager cacheManager() {
        // Every manager built here uses the same root folder, so a second instance sees what the
        // first one wrote. VastCacheManagerTest passes cacheSizeBytes in the place of the 1000.
        return new CacheManager(folder.getRoot(), new CacheManifest(), new CacheManager.TimeProvider(), 1000, new Recorder());
    }

    @Test
    public void manifestSurvivesARestartAndUnknownFilesArePurged() throws Exception {
        CacheManager first = cacheManager();
        first.saveFile("ad.mp4", 60000, 3, "serve-1", 1000, new ByteArrayInputStream(new byte[3]));
        first.saveFile("gone.mp4", 60000, 4, "serve-2", 1000, new ByteArrayInputStream(new byte[4]));
        // A deleted entry must not come back after the restart, so it reads as Unknown.
        first.deleteFile("gone.mp4", 4, DeleteReason.FAILURE);
        // A ttl of -1 must still load as Cached in the new manager.
        first.saveFile("kept.mp4", -1, 5, "serve-3", 1000, new ByteArrayInputStream(new byte[5]));
        // A file on disk that the manifest does not list, which startup is expected to delete.
        File stray = new File(folder.getRoot(), "fuseCache/stray.mp4");
        assertTrue(stray.createNewFile());

        CacheManager second = cacheManager();
        assertEquals(first.getAllAssets(), second.getAllAssets());
        assertEquals(CacheManager.FileState.Cached, second.getFileState("ad.mp4", 3));
        assertEquals(CacheManager.FileState.Unknown, second.getFileState("gone.mp4", 4));
        assertEquals(CacheManager.FileState.Cached, second.getFileState("kept.mp4", 5));
        second.startup();
        assertFalse(stray.exists());
        // Cached files are stored as their size followed by their name, so the 3-byte ad.mp4 is
        // "3ad.mp4".
        assertTrue(new File(folder.getRoot(), "fuseCache/3ad.mp4").exists());

        Path manifest = folder.getRoot().toPath().resolve("fuseCache/manifest.json");
        // Editing the version field in manifest.json makes the next manager discard the whole
        // manifest and start empty.
        Files.write(manifest, new String(Files.readAllBytes(manifest)).replace("\"version\":1", "\"version\":2").getBytes());
        assertTrue(cacheManager().getAllAssets().isEmpty());
    }

    @Test
    public void fileIsDownloadingWhileItStreams() {
        CacheManager cacheManager = cacheManager();
        CacheManager.FileState[] seen = new CacheManager.FileState[1];
        // Overrides read so that the file state is sampled in the middle of saveFile, while bytes
        // are being copied.
        cacheManager.saveFile("ad.mp4", 60000, 3, "serve-1", 1000, new ByteArrayInputStream(new byte[3]) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                seen[0] = cacheManager.getFileState("ad.mp4", 3);
                return super.read(b, off, len);
            }
        });
        assertEquals(CacheManager.FileState.Downloading, seen[0]);
        assertEquals(CacheManager.FileState.Cached, cacheManager.getFileState("ad.mp4", 3));
    }
}
