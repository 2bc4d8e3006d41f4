package com.zalvebex.caching;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Map that allows access to {@link Asset}s via their hash value
 */
public class AssetList extends HashMap<String, Asset> implements Cloneable {

    public AssetList() {
    }

    /**
     * Copy constructor; the {@link Asset} instances themselves are shared.
     */
    public AssetList(@NonNull AssetList src) {
        // This is a shallow copy: both lists hold the same Asset objects, so changing a ttl or
        // serveIds through one list shows up in the other.
        for (String key : src.keySet()) {
            this.put(key, src.get(key));
        }
    }

    @Override
    public AssetList clone() {
        // Goes through the copy constructor instead of HashMap.clone, so the result is a real
        // AssetList whose Asset objects are shared with this one.
        return new AssetList(this);
    }

    public void put(Asset a) {
        // Keyed by asset id, so a second asset with the same id replaces the first.
        super.put(a.id, a);
    }

    public void remove(Asset a) {
        super.remove(a.id);
    }

    /**
     * Returns the Assets whose TTL is older then indicated by {@code currentTime}
     *
     * @param currentTime point in time to be compared against, in ms since Jan 1, 1970 (same
     *                    as {@link java.lang.System#currentTimeMillis()}).
     * @return the expired assets
     */
    public Set<Asset> getExpiredAssets(long currentTime) {
        Set<Asset> expired = new HashSet<>();
        for (String k : this.keySet()) {
            Asset a = this.get(k);
            // don't expire elements whose TTL is below zero, because that indicates a valid element
            // that has no expire date
            if (a.ttl >= 0 && a.ttl < currentTime) {
                expired.add(a);
            }
        }
        return expired;
    }

    /**
     * Filter the Assets whose TTL is older then indicated by {@code currentTime}
     *
     * @param currentTime point in time to be compared against, in ms since Jan 1, 1970 (same
     *                    as {@link java.lang.System#currentTimeMillis()}).
     * @return a new AssetList with the expired assets
     */
    public AssetList onlyExpired(long currentTime) {
        AssetList expired = new AssetList();
        for (String k : this.keySet()) {
            Asset asset = this.get(k);
            // skip elements whose TTL is below zero, because that indicates a valid element
            // that has no expire date
            if (asset.ttl >= 0 && asset.ttl < currentTime) {
                expired.put(asset);
            }
        }
        return expired;
    }

    /**
     * Filter the Assets which has been consumed since the last update.
     */
    public AssetList onlyConsumed() {
        AssetList consumed = new AssetList();
        for (String k : this.keySet()) {
            Asset asset = this.get(k);
            if (asset.isConsumed()) {
                consumed.put(asset);
            }
        }
        return consumed;
    }

    /**
     * Return filtered AssetList with only the Assets whose key does not occur in the {@code excludedHashes}
     *
     * @param excludedHashes or null if nothing should be filtered
     */
    public AssetList filter(@NonNull Collection<String> excludedHashes) {
        // Returns this instance rather than a copy, so callers must not change the result when
        // nothing was excluded.
        if (excludedHashes == null || excludedHashes.size() == 0) {
            return this;
        }

        AssetList result = new AssetList();
        for (String k : this.keySet()) {
            if (excludedHashes.contains(k)) {
                continue;
            }
            Asset asset = this.get(k);
            result.put(asset);
        }
        return result;
    }

    /**
     * Return copy of {@link Asset} values in this list, sorted by
     * <ol>
     * <li>smallest TTL (aka shortest life for the ad)</li>
     * <li>lowest timestamp of the Asset download (aka oldest)</li>
     * </ol>
     */
    public List<Asset> sort() {
        // Sorts a copy of the values, so the map itself is left unchanged.
        List<Asset> sorted = new ArrayList<>(values());
        Collections.sort(sorted, new Asset.sortByShortestTtlOrOldestFile());
        return sorted;
    }

    /**
     * Collects the file names (= asset ids) of the assets in this list.
     *
     * @return the ids of all assets as a Set
     */
    public Set<String> getAllFilenamesOnDisk() {
        Set<String> found = new HashSet<>();
        for (String key : keySet()) {
            Asset a = get(key);
            // Reads the id field, not the file field, to match the file name that toFile produces.
            found.add(a.id);
        }
        return found;
    }

    /**
     * Computes how much disk space these assets would consume.
     *
     * @return bytes
     */
    public long getDiskUsage() {
        // Gives the same total as Asset.sumOfFileSizes(values()); an empty list gives 0.
        long usage = 0;
        for (String key : keySet()) {
            Asset a = get(key);
            usage += a.fileSize;
        }
        return usage;
    }
}
