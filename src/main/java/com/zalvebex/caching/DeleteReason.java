package com.zalvebex.caching;

/**
 * Why a cached file was deleted; the id is what CacheManager.Listener.onFileDeleted reports.
 */
public enum DeleteReason {
    Disk_Pressure (1),
    FAILURE (2);

    /**
     * Listeners receive this as deletionReason, and tests compare against it, so keep each id
     * unchanged.
     */
    public final int id;

    DeleteReason(int id) {
        this.id = id;
    }
}
