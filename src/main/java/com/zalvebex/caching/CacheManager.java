/*
 * Keeps a directory of downloaded files plus a JSON manifest describing them, and answers whether
 * a given filename and size is cached, expired, consumed or still downloading. Each file is keyed
 * by generateHash, which is also its name on disk. knownAssets holds the in-memory manifest, and
 * every changing call (saveFile, updateFile, deleteAsset, markFileAsDisplayed) writes it back
 * through saveManifest. The constructor loads the manifest, and startup then deletes directory
 * entries the manifest does not list. currentlyDownloadingIds is shared by saveFile, getFileState
 * and deleteAsset, so a file being written reports Downloading and cannot be deleted.
 */
package com.zalvebex.caching;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class CacheManager {
	private static final String TAG = "Cache - CacheManager";
	/**
	 * Subdirectory created under the directory passed to the constructor; the cached files and the
	 * manifest sit directly inside it.
	 */
	static final String CACHE_DIRECTORY = "fuseCache";
	static final String MANIFEST_FILE = "manifest.json";

	/**
	 * Result codes placed in CacheResult; saveFile and updateFile also return the literal codes
	 * 400, 402 and 900 on their other paths.
	 */
	public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;
	public static final int FILE_ALREADY_CACHED = 1001;
	private final File mCacheDir;
	@NonNull CacheManifest mManifest;
	@NonNull private final TimeProvider mTime;
	/**
	 * In-memory manifest keyed by generateHash ids; replaced wholesale by loadSavedManifest and
	 * written to disk by saveManifest after each change.
	 */
	AssetList knownAssets;
	private AssetList allAssets;
	/**
	 * Used by getAvailableDiskSpace and reported to the Listener on each deletion.
	 */
	private long mMaxCacheSize;
	/**
	 * Defaults to 0 until setDiskPressureThreshold is called, so until then
	 * isOverDiskPressureThreshold is true for any non-zero usage.
	 */
	private long diskPressureThreshold;
	@Nullable private Timer cleanupTimer;
	/**
	 * Ids whose bytes saveFile is currently writing; an id is added before the output file is
	 * opened and removed in a finally block.
	 */
	@NonNull Set<String> currentlyDownloadingIds;
	@NonNull private final Listener mListener;
	private DebugListener mDebugListener;
	@Nullable private AssetDeleteListener mAssetDeleteListener;

	/**
	 * Pass in the path for the cache root directory, the manifest serializer, the time provider, and the cache disk usage constraint
	 */
	public CacheManager(@NonNull File cacheDirectory, @NonNull CacheManifest manifest, @NonNull TimeProvider time,
						long maxCacheSizeBytes, Listener listener) {
		// setupCacheDirectory returns null when the directory cannot be created, so mCacheDir may
		// be null; getUnknownFiles checks for that.
		mCacheDir = setupCacheDirectory(new File(cacheDirectory, CACHE_DIRECTORY));
		mManifest = manifest;
		mTime = time;
		mMaxCacheSize = maxCacheSizeBytes;
		currentlyDownloadingIds = new HashSet<>();
		mListener = listener;

		// Loading here makes knownAssets non-null before any other method runs; a missing or
		// unreadable manifest leaves it empty.
		loadSavedManifest();
	}

	public void startup() {
		// Files are matched against knownAssets.getAllFilenamesOnDisk(), so this depends on the
		// manifest the constructor loaded.
		purgeUnknownFiles();
	}

	/**
	 * Returns the number of bytes in use by cached files
	 */
	public long getCacheUsage() {
		return knownAssets.getDiskUsage();
	}

	public long getAvailableDiskSpace() {
		// Can go negative when usage exceeds the limit, e.g. a 100-byte limit with 120 bytes
		// cached gives -20.
		return getMaxCacheSize() - getCacheUsage();
	}

	/**
	 * A plain file occupying the path is deleted first so mkdirs can create the directory in its
	 * place. setReadable(true, true) grants read permission to the owner only. Returns null
	 * instead of throwing when the path is still not a directory afterwards.
	 */
	static File setupCacheDirectory(File cacheDirectory) {
		if (cacheDirectory.isFile()) {
			boolean wasDeleted = cacheDirectory.delete();
			if (!wasDeleted) {
				FuseLog.e(TAG, "Cache directory path is currently used by a file which could not be deleted");
			}
		}
		cacheDirectory.mkdirs();
		cacheDirectory.setReadable(true, true);
		if (!cacheDirectory.isDirectory()) {
			FuseLog.e(TAG, "Cache directory could not be created");
			return null;
		} else {
			return cacheDirectory;
		}
	}

	/**
	 * Replaces knownAssets with the manifest read from disk, or with an empty AssetList when the
	 * file is absent or reading fails. deserializeManifest also returns an empty list for a bad or
	 * mismatched manifest, so knownAssets is never left null.
	 */
	public void loadSavedManifest() {
		try {
			File manifestFile = new File(mCacheDir, MANIFEST_FILE);
			if (manifestFile.exists()) {
				InputStream is = new FileInputStream(manifestFile);
				knownAssets = mManifest.deserializeManifest(is);
				is.close();
				FuseLog.d(TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets");
				FuseLog.v(TAG, "Manifest:\n" + knownAssets.values());
			} else {
				knownAssets = new AssetList();
				FuseLog.d(TAG, "No stored manifest");
			}
		} catch (IOException e) {
			FuseLog.d(TAG, "Error occured trying to load manifest");
			knownAssets = new AssetList();
		}
	}

	/**
	 * Rewrites the whole manifest file from knownAssets on every call; synchronized so two callers
	 * cannot interleave their FileWriter output. A write failure is only printed, and the
	 * in-memory changes remain.
	 */
	public synchronized void saveManifest() {

		long startTime = mTime.getNanoTime();
		File manifestFile= new File(mCacheDir, MANIFEST_FILE);
		String output = mManifest.serializeManifest(knownAssets.clone());
		try (FileWriter fw = new FileWriter(manifestFile)) {
			fw.write(output);
			fw.close();
			long endTime = mTime.getNanoTime();
			long duration = endTime - startTime;
			FuseLog.d(TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " + knownAssets.getDiskUsage() + " in " + duration + "ns");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the asset id, also the file's name on disk, by prefixing the size to the filename:
	 * ("clip.mp4", 2048) gives "2048clip.mp4". The same filename with a different size is
	 * therefore a separate entry.
	 */
	String generateHash(String filename, int fileSize) {
		return Integer.toString(fileSize) + filename;
	}

	/**
	 * Each state carries an explicit numeric id that does not follow declaration order.
	 */
	public enum FileState {
		Unknown (-1),
		Downloading (5),
		Cached (4),
		Invalid (2),
		Expired (1),
		Consumed (3);

		public final int id;

		FileState(int id) {
			this.id = id;
		}
	}

	/**
	 * Convenience function which calls
	 * {@link #generateHash(String, int) CacheManager.generateHash()} on the
	 * filename and size passed in, and then returns the state
	 * of that file identified by that value.
	 */
	public FileState getFileState(@NonNull String filename, int fileSize) {

		String id = generateHash(filename, fileSize);
		return getFileState(id);
	}

	/**
	 * Checks run in a fixed order: a known asset is tested for expiry before consumption, so an
	 * expired, consumed asset reports Expired. For example, ttl 1000 with the clock at 1500 fails
	 * timeIsInFuture and returns Expired. Only ids absent from the manifest are looked up in
	 * currentlyDownloadingIds.
	 */
	public FileState getFileState(@NonNull String fileId) {
		Asset asset = knownAssets.get(fileId);
		if (asset != null) {
			// A negative ttl (-1) means no expiry, as in AssetList.onlyExpired.
			if (asset.ttl >= 0 && !mTime.timeIsInFuture(asset.ttl)) {
				return FileState.Expired;
			} else if (asset.isConsumed()) {
				return FileState.Consumed;
			}
			return FileState.Cached;
		} else {
			// the asset is not known yet, but its download may be in progress
			if (currentlyDownloadingIds.contains(fileId)) {
				return FileState.Downloading;
			}
		}

		return FileState.Unknown;
	}

	/**
	 * Refreshes an already cached asset instead of downloading it again. The ttl is relative: with
	 * currentTime 10000 and ttl 5000 the new expiry is 15000, while -1 keeps it non-expiring. An
	 * unknown file returns code 900 and changes nothing; a known one gets the serveId added, is
	 * saved, and returns FILE_ALREADY_CACHED with its original downloadTimestamp.
	 */
	@NonNull
	public CacheResult updateFile(String filename, int fileSize, int ttl, String serveId) {

		// if there is an ad server-sent Time To Live, then update asset expiration
		long currentTime = mTime.getCurrentTime();
		String id = generateHash(filename, fileSize);
		Asset asset = knownAssets.get(id);
		if (asset == null) {
			return new CacheResult(currentTime, 0, fileSize, 900);
		}
		asset.lastUpdateTimestamp = currentTime;
		asset.ttl = (ttl == -1) ? -1 : currentTime + ttl;
		asset.serveIds.add(serveId);
		saveManifest();
		return new CacheResult(asset.downloadTimestamp, 0, fileSize, FILE_ALREADY_CACHED);
	}

	/**
	 * A wrapper for streaming an input stream into a File in the CacheManager's primary
	 * cache directory.  Also adds the saved file to the manifest.  It will return an
	 * error code in the CacheResult response.
	 */
	@NonNull
	public CacheResult saveFile(String filename, long ttl, int filesize, String serveId, long downloadTimeout, InputStream inputStream) {

		String id = generateHash(filename, filesize);

		long startTime = mTime.getNanoTime();
		long currentTime = mTime.getCurrentTime();
		// Marking the id before writing makes getFileState report Downloading and makes
		// deleteAsset refuse this id until the finally block clears it.
		currentlyDownloadingIds.add(id);
		// The on-disk name equals the manifest id.
		File outputFile = new File(mCacheDir, generateHash(filename, filesize));
		// The try-with-resources closes both the caller's input stream and the output file on
		// every exit, including the early timeout return.
		try (inputStream; FileOutputStream outputStream = new FileOutputStream(outputFile)) {

			byte[] data = new byte[4096];
			int count;
			// timeout detection and handling
			while ((count = inputStream.read(data)) != -1) {
				long endTime = mTime.getNanoTime();
				// Elapsed nanoseconds are divided down to milliseconds, so downloadTimeout is in
				// milliseconds; 3,500,000,000 ns gives 3500 and trips a 3000 ms timeout.
				long duration = (endTime - startTime) / 1000000;
				// The check runs after each read and before that chunk's write, so the chunk read
				// once time is up is not written; code 402 is returned and no asset is added to
				// the manifest.
				if (duration >= downloadTimeout) {
					return new CacheResult(null, duration, filesize, 402);
				}
				outputStream.write(data, 0, count);
			}

		} catch (IOException e) {
			FuseLog.w(TAG, "An error occured downloading a file");
			long endTime = mTime.getNanoTime();
			long duration = (endTime - startTime) / 1000000;
			// An I/O failure returns code 400 with the elapsed milliseconds and adds no manifest
			// entry.
			return new CacheResult(null, duration, filesize, 400);
		} finally {
			currentlyDownloadingIds.remove(id);
		}

		// Only a fully copied stream gets here; download and last-update timestamps both start at
		// currentTime, and the display timestamp starts as null.
		Asset asset = new Asset(id, (ttl == -1) ? -1 : currentTime + ttl, filename, filesize, currentTime, currentTime, null, serveId);
		knownAssets.put(asset);

		long endTime = mTime.getNanoTime();
		// Measured before saveManifest, so the reported duration excludes the manifest write.
		long duration = (endTime - startTime) / 1000000;
		saveManifest();

		return new CacheResult(currentTime, duration, filesize, FILE_SUCCESSFULLY_DOWNLOADED);
	}

	/**
	 * Lists directory entries whose names are neither in knownFileNames nor the manifest file's
	 * name; with no cache directory it returns an empty array.
	 */
	@NonNull
	File[] getUnknownFiles (@NonNull final Set<String> knownFileNames) {
		if (mCacheDir == null) {
			return new File[] {};
		}

		File[] unknownFiles = mCacheDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File file, String name) {
				return (!knownFileNames.contains(name) && !name.equals(MANIFEST_FILE));
			}
		});
		return unknownFiles;
	}

	/**
	 * Counts only successful deletions; a file that cannot be deleted stays in place and is not
	 * counted.
	 */
	int purgeUnknownFiles() {
		int deletedCount = 0;
		File[] unknownFiles = getUnknownFiles(knownAssets.getAllFilenamesOnDisk());

		for (File f: unknownFiles) {
			if (f.delete()) {
				deletedCount++;
			}
		}
		FuseLog.d(TAG, "Deleted " + deletedCount + " unknown files from cache dir");
		return deletedCount;
	}

	/**
	 * Does nothing when the filename and size do not match a known asset.
	 */
	void deleteFile(@NonNull String filename, int filesize, @NonNull DeleteReason reason) {

		String hash = generateHash(filename, filesize);
		Asset asset = knownAssets.get(hash);
		if (asset != null) {
			deleteAsset(asset, reason);
		}
	}

	// Asset must not currently be downloading
	// must remove asset from knownAssets
	// must delete file from file system
	void deleteAsset(@NonNull Asset asset, @NonNull DeleteReason reason) {
		// A request for a downloading id is dropped, not deferred; nothing in this class repeats
		// it later.
		if (currentlyDownloadingIds.contains(asset.id)) {
			FuseLog.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
			return;
		}
		FuseLog.v(TAG, "Deleting asset: " + asset);

		// Usage is read before removal, so the Listener receives the cache size that still
		// includes the deleted file.
		long currentCacheSize = getCacheUsage();
		// The manifest entry is removed and saved whatever the file delete's boolean result.
		asset.toFile(mCacheDir).delete();
		knownAssets.remove( asset );
		saveManifest();

		if (mAssetDeleteListener != null) {
			mAssetDeleteListener.onAssetDeleted( asset );
		}

		// serveIds are joined with commas into one string; wasDisplayed is true only when
		// lastDisplayedTimestamp is set and positive.
		mListener.onFileDeleted(StringUtil.join(asset.serveIds,","),
								currentCacheSize,
								mMaxCacheSize,
								asset.fileSize,
								mTime.getCurrentTime(),
								asset.downloadTimestamp,
				                asset.lastUpdateTimestamp,
								asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0,
								reason.id);
	}

	/**
	 * Stores the current time as the display time and saves the manifest; unknown files are
	 * ignored.
	 */
	public void markFileAsDisplayed(@NonNull String filename, int filesize) {

		String hash = generateHash(filename, filesize);
		Asset asset = knownAssets.get(hash);
		if (asset != null) {
			asset.lastDisplayedTimestamp = mTime.getCurrentTime();
			saveManifest();
		}
	}

	public long getCurrentTime() {
		return mTime.getCurrentTime();
	}

	/**
	 * Every clock read in CacheManager goes through this object, so a subclass passed to the
	 * constructor controls expiry checks and measured durations. A ttl passed to timeIsInFuture is
	 * an absolute millisecond time, not a duration.
	 */
	public static class TimeProvider {
		public boolean timeIsInFuture(long ttl) {
			return System.currentTimeMillis() < ttl;
		}

		public long getCurrentTime() {
			return System.currentTimeMillis();
		}

		public long getNanoTime() {
			return System.nanoTime();
		}
	}

    public void setAssetDeleteListener( @Nullable AssetDeleteListener assetDeleteListener ) {
        this.mAssetDeleteListener = assetDeleteListener;
    }

    public interface DebugListener {
        public void onVastCacheSweepStarted();
        public void onVastCacheSweepFinished(@NonNull String deletionReport);
    }

	public interface AssetDeleteListener {
		public void onAssetDeleted(Asset asset);
	}

    public interface Listener {

        public void onFileDeleted(@NonNull String adId,
                                  float cacheSize,
                                  float diskSpace,
                                  float fileSize,
                                  long deletionTimestamp,
                                  long downloadTimestamp,
                                  long updateTimestamp,
                                  boolean wasDisplayed,
                                  int deletionReason);
    }

    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public void setMaxCacheSize( long mMaxCacheSize ) {
        this.mMaxCacheSize = mMaxCacheSize;
    }

    public void setDebugListener(DebugListener debugListener) {
        mDebugListener = debugListener;
    }

	@Nullable
	public Long getDownloadTimestamp( String filename, int fileSize ) {
		String hash = generateHash(filename, fileSize);
		Asset asset = knownAssets.get(hash);
		return asset != null ? asset.downloadTimestamp : null;
	}

	public void setDiskPressureThreshold( long diskPressureThreshold ) {
		this.diskPressureThreshold = diskPressureThreshold;
	}

	public long getDiskPressureThreshold() {
		return diskPressureThreshold;
	}

	/**
	 * Strictly greater: usage exactly equal to the threshold is not over it.
	 */
	public boolean isOverDiskPressureThreshold() {
		return getCacheUsage() > getDiskPressureThreshold();
	}

	public AssetList getAllAssets() {
		return knownAssets.clone();
	}

	/**
	 * Requires a filename and size already in the manifest; the Uri points at the hashed file name
	 * inside the cache directory, not at filename.
	 */
	public Uri getLocalUri( @NonNull String filename, int fileSize ){
		String hash = generateHash(filename, fileSize);
		Asset asset = knownAssets.get(hash);
		File localFile = asset.toFile(mCacheDir);
		return Uri.fromFile( localFile );
	}
}
