/*
 * Downloads the video files named by ad tag objects into a shared disk cache and tracks which
 * objects wait for a download (queued) and which point at a file on disk (live).
 * addVastCacheObject either makes an object live at once or queues it, and queueProcessing
 * schedules one pending TimerTask that calls process. process walks the provider priority list,
 * downloading through processForProvider and freeing space by deleting assets that no known object
 * uses, or live assets of providers placed at or after the current one. Every finished pass
 * schedules cleanup on the same Timer. The two lists are shared between caller threads and the
 * Timer thread through synchronized methods on this instance, and processing is only queued from
 * addVastCacheObject once initialize has run.
 */
package com.zalvebex.caching;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.log.FuseLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton instance responsible for caching video files referred to by vast tags.
 *
 * It's primary role is to receive vast cache objects and then manage when these vast tags
 * should be cached.
 *
 * Also in charge of reporting availability to registered listeners and
 * reporting statuses of cache download via a Listener interface.
 */
public class VastCacheManager implements CacheManager.AssetDeleteListener {
	private static final String TAG = "VastCache - Manager";

	/**
	 * Delay in milliseconds between the end of a processing pass and the cleanup sweep it
	 * schedules.
	 */
	private static final long CLEANUP_DELAY = 30000L;
	/**
	 * Used when a provider has no override: it becomes the connect and read timeout and the limit
	 * passed to saveFile.
	 */
	public static final long DEFAULT_DOWNLOAD_TIME_LIMIT = 30000L;
	/**
	 * Byte limit for providers without an override; a queued object larger than this is dropped
	 * with code 400 in processForProvider.
	 */
	private static final long DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT = 30000000L;
	/**
	 * Delay in milliseconds used by every internal call to queueProcessing.
	 */
	public static final long QUEUED_PROCESSING_DEFAULT_DELAY = 2000L;

	/**
	 * Set by the first createInstance call and never cleared in this class.
	 */
	private static VastCacheManager instance;

	/**
	 * getAdState checks these in the order CACHED, DOWNLOADING, QUEUED, and falls back to NO_FILL.
	 */
	public enum AdState { NO_FILL, QUEUED, DOWNLOADING, CACHED }

	@NonNull
	private final CacheManager mCacheManager;
	@NonNull
	private final ConnectionFactory mConnectionFactory;
	@NonNull
	private final WifiChecker mWifiChecker;

	@NonNull
	private final Context mContext;
	@NonNull
	private Listener mListener;

	@Nullable
	private DebugListener mDebugListener;

	@NonNull
	private VastCacheConfig mVastCacheConfig;

	/**
	 * Index 0 is the highest priority, and indices double as positionInPriorityList. While the
	 * array is empty, a pass only runs the expiry check and schedules cleanup.
	 */
	@NonNull
	private int[] mPriorityList;

	/**
	 * Objects whose file is not yet on disk; they leave this list when downloaded, dropped as too
	 * large, expired or moved by moveMatchingAdsToLiveQueue.
	 */
	@NonNull
	ArrayList<CacheableVastObject> queuedVastCacheObjects;
	/**
	 * Objects whose file is cached or downloading; getCachedAd and getLoadingAd read only this
	 * list.
	 */
	@NonNull
	ArrayList<CacheableVastObject> liveVastCacheObjects;
	/**
	 * A HashSet, so a listener that is added twice still gets one callback per event.
	 */
	@NonNull
	Set<AvailabilityListener> mAvailabilityListeners;

	@NonNull
	private HashMap<Integer, Integer> mDownloadTimeLimits;
	@NonNull
	private HashMap<Integer, Long> mDownloadFileSizeLimits;

	private static final long MAXIMUM_DISPLAY_LOCK_TIME = 120000L;
	/**
	 * -1 means no video is showing; onAdDisplayed sets it and onAdClosed resets it.
	 */
	private long videoDisplayedTimestamp = -1;
	@NonNull
	Timer processingDelayTimer;

	@Nullable
	TimerTask processingTask;

	/**
	 * Set by initialize; addVastCacheObject queues processing only once this is true.
	 */
	boolean initialized;

	@NonNull
	public static VastCacheManager createInstance(@NonNull final Context context, @NonNull final Listener listener) {
		// Only the first call builds the instance, using the application context, the external
		// cache directory and a default config. Later calls return it unchanged and ignore their
		// context and listener.
		if (instance == null) {
			VastCacheConfig config = new VastCacheConfig();
			instance = new VastCacheManager(context.getApplicationContext(),
					config,
					new CacheManager(context.getExternalCacheDir(),
							new CacheManifest(),
							new CacheManager.TimeProvider(),
							config.cacheSizeBytes, listener),
					new ConnectionFactory(), new WifiChecker(), listener);
		}
		return instance;
	}

	@Nullable
	public static VastCacheManager getInstance() {
		return instance;
	}

	@NonNull
	public CacheManager.FileState debugGetFileState(@NonNull String fileId) {
		return mCacheManager.getFileState(fileId);
	}

	public void setDebugListener(DebugListener debugListener) {
		mDebugListener = debugListener;
		mCacheManager.setDebugListener(debugListener);
	}

	/**
	 * The limit is in milliseconds. It is stored as an Integer and read back as a long.
	 */
	public void setProviderDownloadTimeLimit(int providerId, int timeLimit) {
		mDownloadTimeLimits.put(providerId, timeLimit);
	}

	public long getProviderDownloadTimeLimit(int providerId) {
		Integer limit = mDownloadTimeLimits.get(providerId);
		// For example, provider 7 with no entry gets 30000.
		return (limit != null) ? limit : DEFAULT_DOWNLOAD_TIME_LIMIT;
	}

	public void setProviderMaxFileSize(int providerId, long fileSize) {
		mDownloadFileSizeLimits.put(providerId, fileSize);
	}

	public long getProviderMaxFileSize(int providerId) {
		Long limit = mDownloadFileSizeLimits.get(providerId);
		return (limit != null) ? limit : DEFAULT_DOWNLOAD_FILE_SIZE_LIMIT;
	}

	public void addAvailabilityListener(AvailabilityListener listener) {
		mAvailabilityListeners.add(listener);
	}

	public Uri getLocalUri(@NonNull CacheableVastObject currentVastCacheObject) {
		// The pair of filename and size is the key for the file everywhere in this class.
		return mCacheManager.getLocalUri(currentVastCacheObject.filename, currentVastCacheObject.fileSize);
	}

	/**
	 * Construct a VastCacheManager instance
	 */
	public VastCacheManager(@NonNull Context context,
							@NonNull VastCacheConfig config,
							@NonNull CacheManager cacheManager,
							@NonNull ConnectionFactory connectionFactory,
							@NonNull WifiChecker wifiChecker,
							@NonNull Listener listener) {
		mContext = context;
		mVastCacheConfig = config;

		mCacheManager = cacheManager;
		// Registering here lets deletions reported by the cache manager remove matching live
		// objects through onAssetDeleted.
		mCacheManager.setAssetDeleteListener(this);
		mConnectionFactory = connectionFactory;
		queuedVastCacheObjects = new ArrayList<>();
		liveVastCacheObjects = new ArrayList<>();
		mWifiChecker = wifiChecker;
		mListener = listener;
		mPriorityList = new int[0];
		initialized = false;
		mDownloadTimeLimits = new HashMap<>();
		mDownloadFileSizeLimits = new HashMap<>();
		processingDelayTimer = new Timer("VastCacheManager Processing Delay Timer");
		mAvailabilityListeners = new HashSet<>();
	}

	/**
	 * Set VastCacheConfig
	 */
	public void setVastCacheConfig(@NonNull VastCacheConfig config) {
		// The ttl and the per-network download counts are read from the config at each use, so
		// they take effect on the next pass.
		mVastCacheConfig = config;
		mCacheManager.setMaxCacheSize(config.cacheSizeBytes);
		// For example, cacheSizeBytes 100,000,000 and a threshold of 0.8 give 80,000,000 bytes;
		// the cast drops any fraction.
		mCacheManager.setDiskPressureThreshold((long) (config.cacheSizeBytes * config.highDiskPressureThreshold));
	}

	public void initialize() {
		// Safe to call again: the cache manager starts only once, and the first pass is queued
		// with the Wi-Fi state at that moment.
		if (!initialized) {
			FuseLog.d(TAG, "VastCacheManager initialized");
			mCacheManager.startup();
			initialized = true;
			queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
		}
	}

	/**
	 * Set the provider priority list to be used to order cache requests
	 * in case of limited disk space.
	 */
	public void setPriorityList(@NonNull int[] priorityList) {
		// The array reference is kept as is, so later writes to the caller's array change the
		// order of the next pass.
		mPriorityList = priorityList;
	}

	/*
	 *  Core methods
	 */

	/**
	 * Add a vast tag object to cache.  If the tag already points to a currently cached file
	 * then a live cached orm pointing to that file will be created, otherwise vast
	 * media downloading will be queued depending on the phone's cache state.
	 */
	public synchronized void addVastCacheObject(CacheableVastObject vastTag) {
		if(vastTag != null){
			// Duplicates are found with equals, and a duplicate is discarded without touching
			// either list.
			if(queuedVastCacheObjects.contains(vastTag) || liveVastCacheObjects.contains(vastTag)){
				FuseLog.d(TAG, "Got vast tag but it is sameish enough to a known tag that it counts as a duplicate.  This tag will be discarded");
			} else {
				boolean fileAlreadyCached = false;
				// Any state among Cached, Consumed, Expired and Downloading counts as present:
				// updateFile refreshes the entry with the current ttl and serve id, and the object
				// goes live at once. Every other state queues it for download.
				switch (mCacheManager.getFileState(vastTag.filename, vastTag.fileSize)) {
					case Cached:
					case Consumed:
					case Expired:
					case Downloading:
						CacheResult cacheResult = mCacheManager.updateFile(vastTag.filename,
								vastTag.fileSize,
								mVastCacheConfig.ttl,
								vastTag.serveId);
						reportStatusUpdate(vastTag, CacheManager.FILE_ALREADY_CACHED, cacheResult.downloadTimestamp, cacheResult.downloadDuration, vastTag.headRequestStatusCode);
						fileAlreadyCached = true;
						break;
				}
				if (fileAlreadyCached) {
					liveVastCacheObjects.add(vastTag);
					notifyAdAvailableForProvider(vastTag.providerId);
				} else {
					queuedVastCacheObjects.add(vastTag);
				}
				FuseLog.d(TAG, "Got cache object: " + vastTag + ", file already cached: " + fileAlreadyCached);
			}
			// A pass is queued even after a duplicate was discarded.
			if(initialized){
				queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
			}
		} else {
			FuseLog.e(TAG, "Got null cache object");
		}
	}

	@NonNull
	public AdState getAdState(int providerId) {
		if( getCachedAd(providerId) != null ) {
			return AdState.CACHED;
		}
		if( getLoadingAd(providerId) != null ) {
			return AdState.DOWNLOADING;
		}
		if( getNextQueuedAd(providerId) != null ) {
			return AdState.QUEUED;
		}
		return AdState.NO_FILL;
	}

	/**
	 * Get a currently cached ad for a provider
	 */
	@Nullable
	public CacheableVastObject getCachedAd(int providerId) {
		// Returns the first live object for the provider whose file is Cached, Expired or
		// Consumed. Expired and Consumed files still count as ready to show.
		for (CacheableVastObject co : liveVastCacheObjects) {
			if (co.providerId == providerId) {
				CacheManager.FileState fileState = mCacheManager.getFileState(co.filename, co.fileSize);
				boolean isReadyToDisplay = (fileState == CacheManager.FileState.Cached || fileState == CacheManager.FileState.Expired || fileState == CacheManager.FileState.Consumed);
				if (isReadyToDisplay) {
					return co;
				}
			}
		}
		return null;
	}

	@Nullable
	CacheableVastObject getLoadingAd(int providerId) {
		// Returns the first live object for the provider whose file is still downloading.
		for (CacheableVastObject co : liveVastCacheObjects) {
			if (co.providerId == providerId) {
				boolean isLoading = (mCacheManager.getFileState(co.filename, co.fileSize) == CacheManager.FileState.Downloading);
				if (isLoading) {
					return co;
				}
			}
		}
		return null;
	}

	@Nullable
	private CacheableVastObject getNextQueuedAd(int providerId){
		// The first match in insertion order is the object that processForProvider tries first.
		for (CacheableVastObject co : queuedVastCacheObjects) {
			if( co != null && co.providerId == providerId ) {
				return co;
			}
		}
		return null;
	}

	public synchronized void queueProcessing(final long delay, final boolean isWifi) {
		// At most one pass is pending. A call made while one is pending is ignored along with its
		// delay and isWifi, so isWifi is fixed when the task is created. For example, a call with
		// 2000 ms followed by a call with 0 ms still runs after 2000 ms.
		if (processingTask == null) {
			processingTask = new TimerTask() {
				@Override
				public void run() {
					int numToCache = (isWifi)
							? mVastCacheConfig.numCacheOnWifi
							: mVastCacheConfig.numCacheOnCell;
					// A RuntimeException that escapes a TimerTask ends the Timer thread and
					// cancels the timer, which would stop all later passes and cleanups.
					try {
						VastCacheManager.this.process(numToCache);
					} catch (RuntimeException e) {
						FuseLog.w(TAG, "Processing failed", e);
					}

					// Clearing the field lets the next queueProcessing call schedule a new pass,
					// also after a failed one.
					synchronized (VastCacheManager.this) {
						processingTask = null;
					}
				}
			};

			// Timer.schedule throws IllegalArgumentException for a negative delay.
			processingDelayTimer.schedule(processingTask, delay);
			FuseLog.v(TAG, "Processing queued in " + delay + "ms");
		}
	}

	/**
	 * Run through our priority list of providers and handle caching accordingly
	 */
	synchronized void process(int numAdsToLoad) {

		// If a video was shown less than 120000 ms ago, the pass returns before the expiry check
		// and does not schedule cleanup. For example, a display 50,000 ms ago blocks the pass.
		if (videoDisplayedTimestamp > 0) {
			long videoDisplayedTime = System.currentTimeMillis() - videoDisplayedTimestamp;
			boolean blockProcessing = videoDisplayedTime < MAXIMUM_DISPLAY_LOCK_TIME;
			if (blockProcessing) {
				FuseLog.i(TAG, "A video is currently displaying (for " + videoDisplayedTime + "ms) blocking processing until finished");
				return;
			}
		}

		// Expired objects are removed first, so they cannot count as ready below.
		checkAdsForExpiry();

		int numAdsReady = 0;
		// Providers are handled in priority order, counting those left with a ready ad. For
		// example, with numAdsToLoad 2 and list [5, 9, 3], provider 3 is skipped if 5 and 9 both
		// end up ready.
		for( int i = 0 ; i < mPriorityList.length ; i++) {
			int providerId = mPriorityList[i];
			CacheableVastObject readyAd = processForProvider(providerId, i);
			if(readyAd != null) {
				numAdsReady++;
			}
			if(numAdsReady == numAdsToLoad){
				break;
			}
		}

		// Cleanup is scheduled only by a pass that ran through.
		scheduleCleanup(CLEANUP_DELAY);
    }

	/**
	 * Remove and report any expired cache objects, both live and queued.
	 */
	public synchronized void checkAdsForExpiry() {
		checkAdsForExpiry(System.currentTimeMillis());
	}

	private void checkAdsForExpiry(long currentTime) {
		// Matches are collected first, because removing from the list inside its own for-each
		// would throw ConcurrentModificationException. The comparison is strict, so an object
		// whose expiryTime equals the current time stays.
		HashSet<CacheableVastObject> expiredLiveObjects = new HashSet<>();
		for (CacheableVastObject co : liveVastCacheObjects) {
			if (co != null && co.expiryTime < currentTime) {
				expiredLiveObjects.add(co);
			}
		}
		for (CacheableVastObject co : expiredLiveObjects) {
			liveVastCacheObjects.remove(co);
			reportExpiredAd(co);
		}

		HashSet<CacheableVastObject> expiredQueuedObjects = new HashSet<>();
		for (CacheableVastObject co : queuedVastCacheObjects) {
			if (co != null && co.expiryTime < currentTime) {
				expiredQueuedObjects.add(co);
			}
		}
		for (CacheableVastObject co : expiredQueuedObjects) {
			queuedVastCacheObjects.remove(co);
			reportExpiredAd(co);
		}
	}

	/**
	 * Availability listeners are told first. The ttl is narrowed to int and then widened to long
	 * for the callback.
	 */
	private void reportExpiredAd(@NonNull CacheableVastObject co) {
		reportAdNoLongerAvailable(co);
		mListener.onVastContentExpired(co.providerId, co.serveId, co.expiryTime, co.ttl.intValue());
	}

	private void reportAdNoLongerAvailable(@NonNull CacheableVastObject co) {
		for(AvailabilityListener listener : mAvailabilityListeners){
			listener.onVastContentNoLongerAvailable(co);
		}
	}

	/**
	 * Things that can happen to a provider:
	 * - Cache handled
	 *    - Already cached
	 *    - Video cached
	 *       - There was space on the disk
	 *       - We have free'd up space
	 * - Cache not handled
	 *    - Not enough space to download (and no ads are deletable)
	 *    - Content marked as too large
	 *
	 *
	 * Return: The ad that is ready for this provider, or null if none is
	 */
	@Nullable
	synchronized CacheableVastObject processForProvider(int providerId, int positionInPriorityList) {

		// Don't bother doing anything if we have an ad that is still in exposure time
		CacheableVastObject alreadyLoadedAd = getCachedAd(providerId);
		// The cached ad is returned without downloading, so it counts toward the pass total.
		if (alreadyLoadedAd != null) {
			return alreadyLoadedAd;
		}

		// An explicit Iterator is used so entries can be removed while the list is walked.
		Iterator<CacheableVastObject> iterator = queuedVastCacheObjects.iterator();
		while (iterator.hasNext()) {
			CacheableVastObject ad = iterator.next();

			if( ad == null || ad.providerId != providerId ) {
				continue;
			}

			// For example, with a limit of 30,000,000 and a fileSize of 45,000,000, the object is
			// reported with 400 and removed for good.
			if (ad.fileSize > getProviderMaxFileSize(providerId)) {
				FuseLog.d(TAG, "Wanted to download video, but file size is larger than max allowed file size for provider: " + getProviderMaxFileSize(providerId) + ", " + ad.toString());
				reportStatusUpdate(ad, 400, null, 0, -1);
				iterator.remove();
				continue;
			} else {

				long availableDiskSpace = mCacheManager.getAvailableDiskSpace();
				// Only the shortfall is freed. For example, a 10,000,000-byte file with 4,000,000
				// bytes free needs 6,000,000 bytes.
				long spaceRequired = Math.max(0, ad.fileSize - availableDiskSpace);

				// When space cannot be freed, the object stays queued, is reported with 1002 on
				// every pass, and the loop moves on to the provider's next queued object.
				if (spaceRequired > 0 && !tryToFreeDiskSpace(spaceRequired, positionInPriorityList)) {
					FuseLog.d(TAG, "Wanted to download video, but there is not enough free space in the cache. " + ad.toString());
					reportStatusUpdate(ad, 1002, null, 0, -1);
				} else {
					// The object leaves the queue before the download, so a failed download drops
					// it rather than retrying it.
					iterator.remove();
					boolean wasDownloaded = downloadAd(ad);
					if (wasDownloaded) {
						liveVastCacheObjects.add(ad);
						notifyAdAvailableForProvider(ad.providerId);
						// Other queued objects for the same file become live too, and the first
						// successful download ends the search.
						moveMatchingAdsToLiveQueue(ad);
						return ad;
					}
				}
			}
		}
		return null;
	}

	private void moveMatchingAdsToLiveQueue(@NonNull CacheableVastObject ad){
		// isSameFile may match objects of other providers, and each moved object triggers its own
		// provider's notification.
		HashSet<CacheableVastObject> toMove = new HashSet<>();
		for( CacheableVastObject queuedAd : queuedVastCacheObjects ){
			if( ad.isSameFile( queuedAd ) ) {
				toMove.add( queuedAd );
			}
		}
		for( CacheableVastObject queuedAd : toMove ){
			queuedVastCacheObjects.remove(queuedAd);
			liveVastCacheObjects.add(queuedAd);
			notifyAdAvailableForProvider(queuedAd.providerId);
		}
	}

	private void notifyAdAvailableForProvider(int providerId) {
		for(AvailabilityListener listener : mAvailabilityListeners){
			listener.onVastVideoLoaded(providerId);
		}
	}

	/**
	 * Returns true only for HTTP 200 when saveFile reports FILE_SUCCESSFULLY_DOWNLOADED. Exactly
	 * one status update is sent unless an unchecked exception escapes.
	 */
	boolean downloadAd(@NonNull CacheableVastObject co) {
		CacheResult cacheResult = null;
		int httpStatusCode = -1;
		boolean success = false;
		HttpURLConnection conn = null;
		try {

			conn = mConnectionFactory.openConnection(co.videoUrl);
			conn.setInstanceFollowRedirects(true);
			// The provider limit applies here as the connect and read timeouts. It is also passed
			// to saveFile for the body download.
			conn.setConnectTimeout((int) getProviderDownloadTimeLimit(co.providerId));
			// The long limit is cast to int for the timeouts.
			conn.setReadTimeout((int) getProviderDownloadTimeLimit(co.providerId));
			conn.connect();
			httpStatusCode = conn.getResponseCode();
			if (httpStatusCode != HttpURLConnection.HTTP_OK) {
				FuseLog.w(TAG, "Could not download file: " + co + " got response code: " + httpStatusCode);
			} else {
				cacheResult = mCacheManager.saveFile(co.filename,
						mVastCacheConfig.ttl,
						co.fileSize,
						co.serveId,
						getProviderDownloadTimeLimit(co.providerId),
						conn.getInputStream());
				FuseLog.d(TAG, "File cached: " + co);
				success = cacheResult.errorCode == CacheManager.FILE_SUCCESSFULLY_DOWNLOADED;
			}
		} catch (IOException e) {
			FuseLog.w(TAG, "Could not download file " + co, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		// When nothing was saved, because of a non-200 response or an IOException, a result with
		// code 401 and no timestamp is built. httpStatusCode stays -1 if no response was read.
		cacheResult = (cacheResult == null) ? new CacheResult(null, 0, co.fileSize, 401) : cacheResult;

		reportStatusUpdate(co, cacheResult.errorCode, cacheResult.downloadTimestamp, cacheResult.downloadDuration, httpStatusCode);
		return success;
	}

	private void reportStatusUpdate(@NonNull CacheableVastObject co, int errorCode, @Nullable Long downloadTimestamp, long downloadDuration, int httpStatusCode) {
		// Expands the object's provider, size, URL host and path, campaign and serve id into the
		// full report.
		reportStatusUpdate(co.providerId, downloadTimestamp, downloadDuration, co.fileSize, errorCode, httpStatusCode,
				co.videoUrl.getHost(), co.videoUrl.getPath(), co.campaignId, co.serveId);
	}

	private void reportStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, long fileSize, int errorCode, int httpStatusCode, @NonNull String host, @NonNull String path, @Nullable Integer campaignId, @NonNull String serveId) {
		mListener.onStatusUpdate(providerId, downloadTimestamp, downloadDuration, fileSize, errorCode, httpStatusCode,
				host, path, campaignId, serveId);
		// The debug listener gets only the error code, as a string.
		if (mDebugListener != null) {
			mDebugListener.onVastStatusReported(Integer.toString(errorCode));
		}
	}

	private Set<String> getKnownAssetHashes() {
		// Hashes of filename and size for every live and queued object; the deletion passes filter
		// assets by this set.
		HashSet<String> assetHashes = new HashSet<>();
		for (CacheableVastObject ad : liveVastCacheObjects) {
			if (ad != null) {
				assetHashes.add(mCacheManager.generateHash(ad.filename, ad.fileSize));
			}
		}
		for (CacheableVastObject ad : queuedVastCacheObjects) {
			if (ad != null) {
				assetHashes.add(mCacheManager.generateHash(ad.filename, ad.fileSize));
			}
		}
		return assetHashes;
	}

	/**
	 * All or nothing: assets are deleted only if a set exceeding the requirement was found;
	 * otherwise nothing is deleted and false is returned.
	 */
	boolean tryToFreeDiskSpace(long requiredDiskSpace, int priorityLimit) {
		Set<Asset> assetsToDelete = getAssetsToDelete(requiredDiskSpace, priorityLimit);

		if (assetsToDelete == null) {
			return false;
		}

		for (Asset asset : assetsToDelete) {
			mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
		}

		return true;
	}

	@Override
	public void onAssetDeleted(Asset asset) {
		// Only live objects are matched, by filename and size; queued objects are not changed.
		HashSet<CacheableVastObject> toRemove = new HashSet<>();
		for( CacheableVastObject ad : liveVastCacheObjects ){
			if( ad != null && ad.filename.equals(asset.file) && ad.fileSize == asset.fileSize ){
				toRemove.add( ad );
			}
		}
		for (CacheableVastObject cacheableVastObject : toRemove) {
			reportAdNoLongerAvailable( cacheableVastObject );
			liveVastCacheObjects.remove( cacheableVastObject );
		}
	}

	@Nullable
	private Set<Asset> getAssetsToDelete(long requiredDiskSpace, int priorityLimit) {
		// Candidates are picked in four stages: expired assets not in use that may be deleted,
		// consumed assets not in use, any asset not in use in the order sort() returns, then live
		// assets of low-priority providers. The method returns once the freed total strictly
		// exceeds the requirement. For example, with 6,000,000 bytes needed, two 3,000,000-byte
		// assets reach only an equal total, so a third is needed. It returns null if all stages
		// together fall short.
		long totalFreed = 0;
		HashSet<Asset> assetsToDelete = new HashSet<>();

		AssetList allAssets = mCacheManager.getAllAssets();
		AssetList assetsNotInUse = allAssets.filter(getKnownAssetHashes());

		AssetList expiredAssetsNotInUse = assetsNotInUse.onlyExpired(mCacheManager.getCurrentTime());
		for (Asset asset : expiredAssetsNotInUse.values()) {
			// Don't try to force delete something that isn't consumed
			if( asset.mayDeleteBeforeConsumed() || asset.isConsumed() ){
				totalFreed += asset.fileSize;
				assetsToDelete.add(asset);
				if (totalFreed > requiredDiskSpace) {
					return assetsToDelete;
				}
			}
		}

		AssetList consumedAssetsNotInUse = assetsNotInUse.onlyConsumed();
		for (Asset asset : consumedAssetsNotInUse.values()) {
			// Skips assets already picked in an earlier stage.
			if( assetsToDelete.contains(asset) ) {
				continue;
			}
			totalFreed += asset.fileSize;
			assetsToDelete.add(asset);
			if (totalFreed > requiredDiskSpace) {
				return assetsToDelete;
			}
		}

		List<Asset> assetsInOrderOfExpiry = assetsNotInUse.sort();
		for (Asset asset : assetsInOrderOfExpiry) {
			if( assetsToDelete.contains(asset) ) {
				continue;
			}

			totalFreed += asset.fileSize;
			assetsToDelete.add(asset);
			if (totalFreed > requiredDiskSpace) {
				return assetsToDelete;
			}
		}

		// Now that we've run through all expired and consumed videos, we must force delete things prioritized _worse_ than our current object
		// Start at lowest priority provider, delete all we can until we reach and exceed our priority of the provider where our current object sits
		for( int i = mPriorityList.length - 1 ; i >= priorityLimit ; i-- ) {
			int providerId = mPriorityList[i];
			for (CacheableVastObject ad : liveVastCacheObjects) {
				if (ad == null || ad.providerId != providerId) {
					continue;
				}
				// Only cached files are in allAssets, and each counts once.
				Asset asset = allAssets.get(mCacheManager.generateHash(ad.filename, ad.fileSize));
				if(asset != null && assetsToDelete.add(asset)) {
					totalFreed += asset.fileSize;
					if (totalFreed > requiredDiskSpace) {
						return assetsToDelete;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Expired assets not in use are always deleted. Consumed ones, and then any asset not in use,
	 * are deleted only while the cache stays over the disk pressure threshold, and the threshold
	 * is checked again after each deletion.
	 */
	synchronized void cleanup() {
		FuseLog.i(TAG, "Cleaning up expired files");
		long freedSpace = 0;

		boolean debug = mDebugListener != null;
		DebugDeletionReport deletionReport = null;

		if (debug) {
			deletionReport = new DebugDeletionReport();
			mDebugListener.onVastCacheSweepStarted();
		}

		// Computed once, so objects added during the sweep are not protected by it.
		Set<String> knownAssetHashes = getKnownAssetHashes();

		List<Asset> expiredAssetsNotInUse = mCacheManager.getAllAssets().filter(knownAssetHashes)
				.onlyExpired(mCacheManager.getCurrentTime()).sort();
		for (Asset asset : expiredAssetsNotInUse) {
			freedSpace += asset.fileSize;
			if (debug) {
				deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
			}
			mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
		}

		if( mCacheManager.isOverDiskPressureThreshold() ) {
			AssetList consumedAssetsNotInUse = mCacheManager.getAllAssets().filter(knownAssetHashes).onlyConsumed();
			for (Asset asset : consumedAssetsNotInUse.values()) {
				freedSpace += asset.fileSize;
				if (debug) {
					deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
				}
				mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
				if(!mCacheManager.isOverDiskPressureThreshold()){
					break;
				}
			}
		}

		if (mCacheManager.isOverDiskPressureThreshold()) {
			List<Asset> unknownAssetsInOrderOfExpiry = mCacheManager.getAllAssets().filter(knownAssetHashes).sort();
			for (Asset asset : unknownAssetsInOrderOfExpiry) {
				freedSpace += asset.fileSize;
				if (debug) {
					deletionReport.put(asset, mCacheManager.getFileState(asset.id).id, true, mCacheManager.getCurrentTime());
				}
				mCacheManager.deleteAsset(asset, DeleteReason.Disk_Pressure);
				if(!mCacheManager.isOverDiskPressureThreshold()){
					break;
				}
			}
		}

		if (debug) {
			mDebugListener.onVastCacheSweepFinished(deletionReport.toString());
		}
		FuseLog.d(TAG, "Cleaned up expired files: " + freedSpace + "b freed");
	}

	public void scheduleCleanup(long delay) {
		// Unlike queueProcessing, calls are not merged: each call schedules its own sweep.
		TimerTask cleanupTask = new TimerTask() {
			@Override
			public void run() {
				VastCacheManager.this.cleanup();
			}
		};
		processingDelayTimer.schedule(cleanupTask, delay);
	}

	/*
	 *   Methods for notifying listeners of this cache's status at various points of processing
	 */
	public void onVastProcessingError(int providerId, int vastError, int httpStatusCode, URL url, @Nullable Integer campaignId, String serveId) {
		// A null url is reported with empty host and path, and with zero size and duration.
		String hostname = "";
		String path = "";
		if (url != null) {
			hostname = url.getHost();
			path = url.getPath();
		}
		reportStatusUpdate(providerId, null, 0, 0, vastError, httpStatusCode, hostname, path, campaignId, serveId);
	}

	public void onAdDisplayed(@NonNull CacheableVastObject vastObject) {
		FuseLog.i(TAG, "Marking vast object as displayed: " + vastObject);
		mCacheManager.markFileAsDisplayed(vastObject.filename, vastObject.fileSize);

		// This timestamp blocks process for up to 120000 ms unless onAdClosed clears it first.
		videoDisplayedTimestamp = System.currentTimeMillis();
	}

	public synchronized void onVastPlaybackError(@NonNull CacheableVastObject co, int error) {
		// The status is reported with HTTP 200 before the file is deleted with reason FAILURE.
		reportStatusUpdate(co, error, null, 0, HttpURLConnection.HTTP_OK);
		mCacheManager.deleteFile(co.filename, co.fileSize, DeleteReason.FAILURE);
	}

	public synchronized void onAdClosed(@NonNull CacheableVastObject vastObject) {
		// Clearing the timestamp lifts the display block, so the queued pass can run.
		liveVastCacheObjects.remove(vastObject);
		videoDisplayedTimestamp = -1;
		// Check if other videos can be cached now
		queueProcessing(QUEUED_PROCESSING_DEFAULT_DELAY, mWifiChecker.isConnectedToWifi(mContext));
	}

	public interface Listener extends CacheManager.Listener {
		/**
		 * fileSize is a float, so callers' long sizes are widened.
		 */
		void onStatusUpdate(int providerId, @Nullable Long downloadTimestamp, long downloadDuration, float fileSize, int errorCode, int httpStatusCode, @NonNull String host, @NonNull String path, @Nullable Integer campaignId, @Nullable String serveId);
		void onVastContentExpired(int providerId, @NonNull String serveId, long expiryTime, long ttl);
	}

	public interface AvailabilityListener {
		void onVastVideoLoaded(int providerId);
		void onVastContentNoLongerAvailable( @NonNull CacheableVastObject vastObject );
	}

	public interface DebugListener extends CacheManager.DebugListener {
		void onVastStatusReported(@NonNull String errorCode);
	}

	/**
	 * Kept as a separate class so that connection creation can be replaced. The cast throws
	 * ClassCastException for a URL that does not open an HTTP connection.
	 */
	public static class ConnectionFactory {
		public HttpURLConnection openConnection(@NonNull URL url) throws IOException {
			return (HttpURLConnection) url.openConnection();
		}
	}

	public static class WifiChecker {
		public boolean isConnectedToWifi(@NonNull Context context) {
			try {
				ConnectivityManager cm =
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo netInfo = cm.getActiveNetworkInfo();
				// True only when the active network is connected and is Wi-Fi.
				return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
			} catch(SecurityException ex) {
				FuseLog.w(TAG, "Could not determine if connected to wifi", ex);
				// A SecurityException counts as not on Wi-Fi, so the cellular count numCacheOnCell
				// applies.
				return false;
			}
		}
	}
}
