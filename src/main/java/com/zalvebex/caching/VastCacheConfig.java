/*
 * Holds immutable cache settings: how many items to cache on cellular and on Wi-Fi, the cache
 * size, the item time-to-live and a disk pressure threshold. The constructor uses a default for
 * each null argument and derives the byte size from the megabyte size. Equality and hashing use
 * the cell count, Wi-Fi count, megabyte size and ttl only.
 */
package com.zalvebex.caching;

import android.support.annotation.Nullable;

public class VastCacheConfig {
    private static final int DEFAULT_NUM_CACHE_ON_CELL = 1;
    private static final int DEFAULT_NUM_CACHE_ON_WIFI = 3;
    private static final int DEFAULT_CACHE_SIZE_MB = 100;
    private static final int DEFAULT_TTL = 10800000;  // 3 hours in ms
    private static final float DEFAULT_HIGH_PRESSURE_THRESHOLD = 0.80f;
    public final int numCacheOnCell;
    public final int numCacheOnWifi;
    public final int cacheSizeMb;
    /**
     * Derived from cacheSizeMb in decimal units, so the default 100 gives 100,000,000 bytes.
     */
    public final long cacheSizeBytes;
    public final int ttl;
    public final float highDiskPressureThreshold;

    public VastCacheConfig() {
        this(null, null, null, null, null);
    }

    public VastCacheConfig(@Nullable Integer numCacheOnCell,
                           @Nullable Integer numCacheOnWifi,
                           @Nullable Integer cacheSizeMb,
                           @Nullable Integer ttl,
                           @Nullable Float highDiskPressureThreshold)  {
        this.numCacheOnCell = numCacheOnCell != null ? numCacheOnCell : DEFAULT_NUM_CACHE_ON_CELL;
        this.numCacheOnWifi = numCacheOnWifi != null ? numCacheOnWifi : DEFAULT_NUM_CACHE_ON_WIFI;
        this.cacheSizeMb = cacheSizeMb != null ? cacheSizeMb : DEFAULT_CACHE_SIZE_MB;
        this.cacheSizeBytes = this.cacheSizeMb * 1000000;
        // A ttl of -1 is kept as -1 rather than scaled to -1000. Any other value is taken as
        // seconds and stored in milliseconds: 60 becomes 60000, and null becomes the 10800000
        // default.
        if (ttl != null && ttl == -1) {
            this.ttl = -1;
        } else {
            this.ttl = ttl != null ? (ttl * 1000) : DEFAULT_TTL;
        }
        this.highDiskPressureThreshold =
                highDiskPressureThreshold != null ? highDiskPressureThreshold : DEFAULT_HIGH_PRESSURE_THRESHOLD;
    }

    /**
     * The threshold and cacheSizeBytes are not compared, so two configs that differ only in
     * threshold are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VastCacheConfig that = (VastCacheConfig) o;

        if (numCacheOnCell != that.numCacheOnCell) {
            return false;
        }

        if (numCacheOnWifi != that.numCacheOnWifi) {
            return false;
        }

        if (cacheSizeMb != that.cacheSizeMb) {
            return false;
        }

        return ttl == that.ttl;

    }

    /**
     * Uses the same four fields as equals, so equal configs always hash the same.
     */
    @Override
    public int hashCode() {
        int result;
        result = numCacheOnCell;
        result = 31 * result + numCacheOnWifi;
        result = 31 * result + cacheSizeMb;
        result = 31 * result + ttl;
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("VastCacheConfig: [");
        builder.append("Cache on cell: ").append(numCacheOnCell)
        .append(", wifi: ").append(numCacheOnWifi)
        .append(", cacheSize: ").append(cacheSizeMb).append(" Mb")
        .append(", ttl: ").append(ttl).append("s")
        .append("]");
        return builder.toString();
    }
}
