package com.zalvebex.caching;

import android.support.annotation.Nullable;

/**
 * Outcome of putting a file into the cache: when it was downloaded (null when it was not), how
 * long that took in ms, its size, and an error code (CacheManager.FILE_SUCCESSFULLY_DOWNLOADED on
 * success).
 */
public class CacheResult {
    /**
     * Boxed so that "no download" (null) can be told apart from a real timestamp.
     */
    @Nullable public final Long downloadTimestamp;
    public final long downloadDuration;
    public final long fileSize;
    /**
     * Any value other than CacheManager.FILE_SUCCESSFULLY_DOWNLOADED means the file was not
     * cached.
     */
    public final int errorCode;

    public CacheResult(@Nullable Long downloadTimestamp, long downloadDuration, long fileSize, int errorCode) {
        this.downloadTimestamp = downloadTimestamp;
        this.downloadDuration = downloadDuration;
        this.fileSize = fileSize;
        this.errorCode = errorCode;
    }
}
