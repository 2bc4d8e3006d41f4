/*
 * Implements all three VastCacheManager listener interfaces, and CacheManager also takes it as its
 * listener. Events go into a synchronized list because callbacks can arrive on worker threads
 * while a test reads the list. Two of the callbacks record nothing.
 */
package com.zalvebex.caching;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records what VastCacheManager reports, one short line an event, e.g. "status 0" or "loaded 1".
 */
public class Recorder implements VastCacheManager.Listener, VastCacheManager.AvailabilityListener,
        VastCacheManager.DebugListener {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onStatusUpdate(int providerId, Long downloadTimestamp, long downloadDuration, float fileSize,
                               int errorCode, int httpStatusCode, String host, String path,
                               Integer campaignId, String serveId) {
        // Keeps only the error code, so tests match strings such as "status 400".
        events.add("status " + errorCode);
    }

    @Override
    public void onVastContentExpired(int providerId, String serveId, long expiryTime, long ttl) {
        events.add("expired " + providerId);
    }

    @Override
    public void onFileDeleted(String adId, float cacheSize, float diskSpace, float fileSize, long deletionTimestamp,
                              long downloadTimestamp, long updateTimestamp, boolean wasDisplayed, int deletionReason) {
        // The reason is a DeleteReason id, for example "deleted 2" for FAILURE.
        events.add("deleted " + deletionReason);
    }

    @Override
    public void onVastVideoLoaded(int providerId) {
        events.add("loaded " + providerId);
    }

    @Override
    public void onVastContentNoLongerAvailable(CacheableVastObject vastObject) {
        events.add("gone " + vastObject.providerId);
    }

    @Override
    public void onVastStatusReported(String errorCode) {
    }

    @Override
    public void onVastCacheSweepStarted() {
    }

    @Override
    public void onVastCacheSweepFinished(String deletionReport) {
        // The deletion report's text follows "report ", so a test can inspect its contents.
        events.add("report " + deletionReport);
    }

    /**
     * Polls every 50 ms for up to 200 tries, about ten seconds. It returns quietly on timeout, so
     * callers must still assert on events themselves.
     */
    public void await(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(50);
        }
    }
}
