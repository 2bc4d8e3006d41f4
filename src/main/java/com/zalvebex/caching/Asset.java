package com.zalvebex.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Asset with the basic necessary metadata for the caching routines.
 * <p/>
 * TTL (time to live): Timestamp with the maximum date and time when this asset should be kept.
 * Zero for assets that may be deleted before being consumed, a negative number if the asset never expires.
 * <p/>
 * File size: Disk space that is consumed by this asset.
 */
public class Asset {
    /**
     * Unique ID of this asset, also used as the file name in the cache directory.
     */
    @NonNull
    final String id;

    /**
     * Expiry point in the same time base as the currentTime passed to AssetList; zero means the
     * asset may be deleted before it is consumed, and a negative value means it never expires.
     */
    long ttl;

    /**
     * filename for this asset
     */
    @NonNull
    final String file;

    /**
     * Size of the file on disk.
     */
    final long fileSize;

    /**
     * Serve Ids of offers which are using this asset.
     */
    @NonNull
    NullProofHashSet<String> serveIds;

    /**
     * Timestamp with the download date and time of this asset.
     */
    long downloadTimestamp;

    /**
     * Timestamp of the last update of this asset.
     */
    long lastUpdateTimestamp;


    /**
     * Timestamp with the last time that the Asset has been displayed.
     * <p/>
     * Null if the asset has never been displayed to the user.
     */
    @Nullable
    Long lastDisplayedTimestamp;

    /**
     * Computes the total size of disk space that a {@link Collection} of {@link Asset}s is using.
     *
     * @param assets Collection to sum the file sizes for
     * @return the total number of bytes that the {@link Asset}s consume.
     */
    public static long sumOfFileSizes(Collection<Asset> assets) {
        // The sum is a long so that the total size of many large files does not overflow; an empty
        // collection gives 0.
        long sum = 0l;
        for (Asset a : assets) {
            sum += a.fileSize;
        }
        return sum;
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize) {
        // Download and update timestamps of -1 mark the asset as not yet downloaded, and null
        // means it was never displayed.
        this(id, ttl, file, fileSize, -1, -1, null);
    }

    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp,
                new NullProofHashSet<String>());
    }

    /**
     * Builds its own set from the varargs and drops null ids along the way; the empty set created
     * by the chained constructor is thrown away.
     */
    Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp, String...serveIds) {
        this(id, ttl, file, fileSize, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp);
        this.serveIds = new NullProofHashSet<>();
        for( String serveId : serveIds ) {
            this.serveIds.add(serveId);
        }
    }

    public Asset(@NonNull String id, long ttl, @NonNull String file, long fileSize, long downloadTimestamp, long lastUpdateTimestamp, @Nullable Long lastDisplayedTimestamp, @NonNull NullProofHashSet<String> serveIds) {
        this.id = id;
        this.ttl = ttl;
        this.file = file;
        this.fileSize = fileSize;
        this.serveIds = serveIds;

        this.downloadTimestamp = downloadTimestamp;
        this.lastUpdateTimestamp = lastUpdateTimestamp;
        this.lastDisplayedTimestamp = lastDisplayedTimestamp;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Asset{");
        sb.append("id='").append(id).append('\'');
        sb.append(", ttl=").append(ttl);
        sb.append(", file='").append(file).append('\'');
        sb.append(", fileSize=").append(fileSize);
        sb.append(", serveIds=").append(serveIds);
        sb.append(", downloadTimestamp=").append(downloadTimestamp);
        sb.append(", lastUpdateTimestamp=").append(lastUpdateTimestamp);
        sb.append(", lastDisplayedTimestamp=").append(lastDisplayedTimestamp);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Asset asset = (Asset) o;

        if (ttl != asset.ttl) return false;
        if (fileSize != asset.fileSize) return false;
        if (downloadTimestamp != asset.downloadTimestamp) return false;
        if (lastUpdateTimestamp != asset.lastUpdateTimestamp) return false;
        if (!id.equals(asset.id)) return false;
        if (!file.equals(asset.file)) return false;
        if (!serveIds.equals(asset.serveIds)) return false;

        // Both values null counts as equal; a null on only one side counts as unequal.
        return lastDisplayedTimestamp != null ? lastDisplayedTimestamp.equals(asset.lastDisplayedTimestamp) : asset.lastDisplayedTimestamp == null;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + (int) (ttl ^ (ttl >>> 32));
        result = 31 * result + file.hashCode();
        result = 31 * result + (int) (fileSize ^ (fileSize >>> 32));
        result = 31 * result + serveIds.hashCode();
        result = 31 * result + (int) (downloadTimestamp ^ (downloadTimestamp >>> 32));
        result = 31 * result + (int) (lastUpdateTimestamp ^ (lastUpdateTimestamp >>> 32));
        result = 31 * result + (lastDisplayedTimestamp != null ? lastDisplayedTimestamp.hashCode() : 0);
        return result;
    }

    /**
     * Convenience method that generates the fully qualified path out of {@link #id}
     *
     * @param cacheDirectory Directory to interpret {@link #id} relative to.
     * @return a fully qualified {@link File}
     */
    public File toFile(File cacheDirectory) {
        // The path is built from id, not from the file field, so the id must be a valid file name
        // inside the cache directory.
        return new File(cacheDirectory, id);
    }

    /**
     * Asset that was displayed to the user since the last update.
     *
     * @return {@code true} if Asset was consumed.
     */
    public boolean isConsumed() {
        // Being displayed only counts when it happened after the last update, so an asset that was
        // updated after it was shown counts as unconsumed again.
        return lastDisplayedTimestamp != null && lastDisplayedTimestamp > lastUpdateTimestamp;
    }

    /**
     * Asset that may be deleted even if it was not consumed.
     *
     * @return {@code true} if ttl is 0
     */
    public boolean mayDeleteBeforeConsumed() {
        return (ttl == 0);
    }

    /**
     * Orders assets by TTL first and by download time second. A negative TTL sorts ahead of every
     * positive one, because the raw values are compared. Equal assets give 0 before any field is
     * compared.
     */
    static class sortByShortestTtlOrOldestFile implements Comparator<Asset> {
        @Override
        public int compare(Asset o1, Asset o2) {
            if (o1.equals(o2)) {
                return 0;
            } else if (o1.ttl == o2.ttl) {
                // then older downloads first
                return compareLongs(o1.downloadTimestamp, o2.downloadTimestamp);
            } else {
                // lastly shorter TTL first
                return compareLongs(o1.ttl, o2.ttl);
            }
        }

        private static int compareLongs(long x, long y) {
            return x < y ? -1 : (x == y ? 0 : 1);
        }
    }

    public static class NullProofHashSet<T> extends HashSet<T> {
        @Override
        public boolean add(T object) {
            // Null elements are dropped and add returns false for them, so serveIds never contains
            // null. Only add is overridden, so other ways of inserting elements do not filter
            // nulls.
            return ( object != null && super.add(object) );
        }
    }

}
