/*
 * Caches each VAST tag given on the command line through the library under Robolectric, and prints
 * what happens. A VastCacheManager is created with a status listener, given default settings and a
 * priority list, given an availability listener and then initialized. A VastTagParserTask then
 * parses all tags and hands each parsed object to the manager. Listeners put failed provider ids
 * in a shared set, which the polling loop reads to decide when to stop waiting before it prints
 * each provider's state and cached file.
 */
package com.zalvebex.example;

import android.app.Application;
import android.net.Uri;

import com.zalvebex.caching.CacheableVastObject;
import com.zalvebex.caching.VastCacheConfig;
import com.zalvebex.caching.VastCacheManager;
import com.zalvebex.caching.vast.CacheableVastObjectFactory;
import com.zalvebex.caching.vast.ModelParsingInfo;
import com.zalvebex.caching.vast.VastTagParserTask;
import com.zalvebex.vast.util.DefaultMediaPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the library as an app does, on the VAST tags in the system property "tags": one or more,
 * comma-separated, each a URL or the path of an XML file. Tag n gets provider id n, in that
 * priority order. Run it with: mvn -B test -Dtest=VastCacheExample -Dtags=...
 */
@RunWith(RobolectricTestRunner.class)
public class VastCacheExample {

    @Test
    public void cacheTags() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // With no property set, the split still yields one empty tag, so there is at least one
        // provider.
        String[] tags = System.getProperty("tags", "").split(",");
        // This is a concurrent set because it is filled from listener callbacks and read by the
        // polling loop below.
        Set<Integer> failed = ConcurrentHashMap.newKeySet();

        VastCacheManager manager = VastCacheManager.createInstance(application, new VastCacheManager.Listener() {
            @Override
            public void onStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, float fileSize,
                                       int errorCode, int httpStatusCode, String host, String path,
                                       Integer campaignId, String serveId) {
                System.out.println("provider " + providerId + ": status " + errorCode + " (HTTP " + httpStatusCode
                        + ") for " + host + path + ", " + (long) fileSize + " bytes in " + downloadDuration + " ms");
                // Only these three error codes mark a provider as failed; other codes are just
                // printed.
                if (errorCode == 400 || errorCode == 401 || errorCode == 402) {
                    failed.add(providerId);
                }
            }

            @Override
            public void onVastContentExpired(int providerId, String serveId, long expiryTime, long ttl) {
                System.out.println("provider " + providerId + ": ad " + serveId + " expired");
            }

            @Override
            public void onFileDeleted(String adId, float cacheSize, float diskSpace, float fileSize,
                                      long deletionTimestamp, long downloadTimestamp, long updateTimestamp,
                                      boolean wasDisplayed, int deletionReason) {
                System.out.println("deleted the file of " + adId + " (" + (long) fileSize + " bytes), reason "
                        + deletionReason);
            }
        });
        manager.setVastCacheConfig(new VastCacheConfig());
        // Ids run from 1 to the tag count and match the ids given to ModelParsingInfo below, so
        // tag 1 comes first in priority.
        int[] priorityList = new int[tags.length];
        for (int i = 0; i < tags.length; i++) {
            priorityList[i] = i + 1;
        }
        manager.setPriorityList(priorityList);
        manager.addAvailabilityListener(new VastCacheManager.AvailabilityListener() {
            @Override
            public void onVastVideoLoaded(int providerId) {
                System.out.println("provider " + providerId + ": video loaded");
            }

            @Override
            public void onVastContentNoLongerAvailable(CacheableVastObject vastObject) {
                System.out.println("provider " + vastObject.providerId + ": video no longer available");
            }
        });
        // initialize comes last, after the config, the priority list and both listeners are in
        // place.
        manager.initialize();

        VastTagParserTask parser = new VastTagParserTask(application,
                new CacheableVastObjectFactory(new DefaultMediaPicker(application)),
                new VastTagParserTask.Listener() {
                    @Override
                    public void onTagParsed(CacheableVastObject object) {
                        manager.addVastCacheObject(object);
                    }

                    @Override
                    public void onParsingError(int vastError, int httpResponseCode, ModelParsingInfo info) {
                        System.out.println("provider " + info.providerId + ": VAST error " + vastError
                                + ", HTTP " + httpResponseCode);
                        failed.add(info.providerId);
                    }
                });
        List<ModelParsingInfo> infos = new ArrayList<>();
        for (int i = 0; i < tags.length; i++) {
            File file = new File(tags[i].trim());
            // An existing file is read as UTF-8 and passed on as XML; any other value is passed on
            // as a URL string.
            String xmlOrUrl = file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : tags[i].trim();
            infos.add(new ModelParsingInfo(i + 1, xmlOrUrl, true, "example-" + (i + 1), null, null,
                    false, null, null, 0, 10000));
        }
        // All tags are handed over in one call; each parsed object reaches the manager through
        // onTagParsed, and each failure is added to failed.
        parser.doInBackground(infos);

        // Waits at most 300 × 100 ms = 30 s. It ends early once every tag has failed or provider
        // 1, first in priority, is CACHED.
        for (int i = 0; i < 300 && failed.size() < tags.length
                && manager.getAdState(1) != VastCacheManager.AdState.CACHED; i++) {
            Thread.sleep(100);
        }
        for (int providerId : priorityList) {
            System.out.print("provider " + providerId + ": " + manager.getAdState(providerId));
            // Only a cached ad has a local file, so only for it are the URI and the file's size on
            // disk printed.
            CacheableVastObject ad = manager.getCachedAd(providerId);
            if (ad != null) {
                Uri uri = manager.getLocalUri(ad);
                // File.length gives 0 when nothing exists at the path, so a missing file prints as
                // 0 bytes.
                System.out.print(", " + uri + ", " + new File(uri.getPath()).length() + " bytes");
            }
            System.out.println();
        }
    }
}
