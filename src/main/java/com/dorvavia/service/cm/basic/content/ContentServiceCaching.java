package com.dorvavia.service.cm.basic.content;

import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.HashMapPersistent;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.collections.LRUCacheTimeout;
import com.dorvavia.common.collections.LockReferencePool;
import com.dorvavia.common.collections.MapChainer;
import com.dorvavia.common.collections.StatisticsMap;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.metrics.MetricsReporterServer;
import com.dorvavia.metrics.MetricsReporterServerManager;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSObjectWriter;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.basic.ContentIdPool;
import com.dorvavia.service.cm.basic.storage.ContentStorageDevNull;
import com.dorvavia.service.cm.basic.storage.ContentStorageLocalDisk;
import com.dorvavia.service.cm.basic.storage.ContentStorageMemoryLRU;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.content.ContentUpdateManager;
import com.dorvavia.service.cm.standard.content.StdContentTransfer;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A ContentService that provides a lookup cache and content cache for another ContentService. It provides two types of cache,
 * memory and persist.
 */
public class ContentServiceCaching extends ContentServiceClientWrapper
{
	private static final Logger LOG =
		LogUtil.getLog(ContentServiceCaching.class);

	/**
	 * Marker stored in the external id cache for ids that translate to no content.
	 */
	protected static final Object[] NULL_VALUE = new Object[0];

	/**
	 * View ids whose latest-version lookups are cached. -2 in updateLookupCache expands to all of
	 * these.
	 */
	static final int[] SUPPORTED_VIEWS = { -1, 0, 1 };

	private final Map<LookupKey, ContentTransfer> _lookupCache;
	private final StatisticsMap<LookupKey, ContentTransfer> _lookupCacheMemoryMap;
	private final HashMapPersistent<LookupKey, ContentTransfer> _lookupCachePersistentMap;
	private final Map<LookupKey, ContentTransfer> _lookupCachePersistentSyncMap;
	private final Map<String, Object> _externalIdCache;
	private final StatisticsMap<String, Object> _externalIdCacheMemoryMap;
	private final HashMapPersistent<String, Object> _externalIdCachePersistentMap;
	private final Map<String, Object> _externalIdCachePersistentSyncMap;
	private final StatisticsMap<RealContentId, ContentTransfer> _contentCacheMemoryMap;
	private final ContentStorage _memoryStorage;
	private final ContentStorage _persistentStorage;
	private final StdContentTransferFilter _infoFilter;
	private final StdContentTransferFilter _versionFilter;
	private final StdContentTransferFilter _allFilter;

	// a lock per content id.
	// the idea is to serialize get requests for the same content id to make sure only
	// one is sent to the backend.
	private final ContentIdPool _viewLocks =
		new ContentIdPool();
	/**
	 * Per real content id, separate from the view locks, which are per content id.
	 */
	private final ContentIdPool _dataLocks =
		new ContentIdPool();

	// a lock per external id. used by the commit and translateExternalId
	// methods to make sure that you don't get several first time
	// commits of the same external id simultaneously.
	private final LockReferencePool<String> _sharedExternalIdLocks =
		new LockReferencePool<String>();

    ContentUpdateManager _contentUpdateManager;

	private MetricsReporterServer _metrics;
	private boolean _logMetrics = false;

	/**
	 * @param contentMemorySize zero means don't use a memory cache
	 * @param contentMemoryTimeout zero means don't use refresh on read should be avoided
	 * @param lookupMemorySize zero means don't use a memory cache
	 * @param lookupMemoryTimeout zero means don't use refresh on read should be avoided
	 * @param externalIdMemorySize zero means don't use a memory cache
	 * @param externalIdMemoryTimeout zero means don't use refresh on read (LRUCache is used instead of LRUCacheTimeout
	 * @param dir a directory to store persist data or <code>null</code> if persist data should not be stored
	 */
	public ContentServiceCaching(ContentService contentService, int contentMemorySize,
		long contentMemoryTimeout, int lookupMemorySize, long lookupMemoryTimeout,
		int externalIdMemorySize, long externalIdMemoryTimeout,
		File dir, int maxPersistentVersions, boolean preAllocIds)
		throws IOException
	{
		super(contentService, preAllocIds);

		_infoFilter = new StdContentTransferFilter(true,
			false, false);
		_versionFilter = new StdContentTransferFilter(true, true,
			false);
		_allFilter = new StdContentTransferFilter(true, true, true);

		_lookupCacheMemoryMap = setupMemoryCache(lookupMemorySize,
			lookupMemoryTimeout);
		_contentCacheMemoryMap = setupMemoryCache(contentMemorySize,
			contentMemoryTimeout);
		_externalIdCacheMemoryMap = setupMemoryCache(externalIdMemorySize,
			externalIdMemoryTimeout);
		// A memory size of zero gives a storage that keeps nothing, so loads always miss.
		_memoryStorage = contentMemorySize > 0 ? new ContentStorageMemoryLRU(
			_contentCacheMemoryMap) : new ContentStorageDevNull();
		_lookupCachePersistentMap = setupPersistentCache("lookup",
			dir);
		_lookupCachePersistentSyncMap = sync(_lookupCachePersistentMap);
		_externalIdCachePersistentMap = setupPersistentCache("alias",
			dir);
		_externalIdCachePersistentSyncMap = sync(_externalIdCachePersistentMap);
		_persistentStorage = dir != null ? new ContentStorageLocalDisk(dir,
			maxPersistentVersions) : new ContentStorageDevNull();
		// The result is the chained map when both exist, otherwise whichever exists, or null. Null
		// turns lookup caching off in getContent.
		_lookupCache = linkCaches(_lookupCacheMemoryMap,
			_lookupCachePersistentSyncMap);
		_externalIdCache = linkCaches(_externalIdCacheMemoryMap,
			_externalIdCachePersistentSyncMap);

		_metrics = MetricsReporterServerManager.getMetricsReporterServer();
	}

	private static <K, V> Map<K, V> sync(Map<K, V> cache)
	{
		return cache != null ? Collections.synchronizedMap(cache) : null;
	}

	public void setContentUpdateManager(ContentUpdateManager contentUpdateManager)
	{
		_contentUpdateManager = contentUpdateManager;
	}

	private static <K, V> StatisticsMap<K, V> setupMemoryCache(int size, long timeout)
	{
		// Size 1000 with timeout 0 gives a plain LRUCache of 1000. Size 0 gives null whatever the
		// timeout.
		return size > 0 ? (timeout > 0L ? new LRUCacheTimeout<K, V>(size, timeout) :
			new LRUCache<K, V>(size)) : null;
	}

	private static <K, V> HashMapPersistent<K, V> setupPersistentCache(
		String name, File dir) throws IOException
	{
		return dir != null ? new HashMapPersistent<K, V>(dir, name) : null;
	}

	private static <K, V> Map<K, V> linkCaches(Map<K, V> memoryCache,
		Map<K, V> persistentCache)
	{
		return memoryCache != null && persistentCache != null ? MapChainer.chain(
			memoryCache, persistentCache) : (memoryCache != null ? memoryCache
			: persistentCache);
	}

	private static void enableCacheRefresh(Map<?, ?> map)
	{
		if (map instanceof LRUCacheTimeout) {
			((LRUCacheTimeout<?, ?>) map).enableTimeout(true);
		}
	}

	private static void disableCacheRefresh(Map<?, ?> map)
	{
		if (map instanceof LRUCacheTimeout) {
			((LRUCacheTimeout<?, ?>) map).enableTimeout(false);
		}
	}

	public CollectionStatistics getLookupMemoryCacheStatistics()
	{
		return _lookupCacheMemoryMap != null ? _lookupCacheMemoryMap.getStatistics()
			: null;
	}

	public CollectionStatistics getLookupPersistentCacheStatistics()
	{
		return _lookupCachePersistentMap != null ? _lookupCachePersistentMap
			.getStatistics() : null;
	}

	public CollectionStatistics getExternalIdMemoryCacheStatistics()
	{
		return _externalIdCacheMemoryMap != null ? _externalIdCacheMemoryMap
			.getStatistics() : null;
	}

	public CollectionStatistics getExternalIdPersistentCacheStatistics()
	{
		return _externalIdCachePersistentMap != null ? _externalIdCachePersistentMap
			.getStatistics() : null;
	}

	public ContentStorage.Statistics getMemoryStorageCacheStatistics()
	{
		return _memoryStorage.getStatistics();
	}

	public ContentStorage.Statistics getPersistentStorageCacheStatistics()
	{
		return _persistentStorage.getStatistics();
	}

	public ContentTransfer getContent(ContentId cid, int vid, long vtime,
		ContentTransferFilter f, CMSubject subject) throws CMSServerException,
		CMSSecurityException
	{
		boolean debug = LOG.isLoggable(Level.FINE);
		// Only reads of the latest version (vtime -1) in views -1, 0 or 1 get a lookup key. Any
		// other request bypasses the lookup cache and goes straight to the wrapped service.
		LookupKey lk = (vtime == -1 && isSupportedView(vid)) ?
			new LookupKey(cid, vid) : null;

		if (_lookupCache != null && lk != null) {

			// If the version is cached, the lookup cache contains an entry whose
			// real content id equals the current version at that time.

			ContentTransfer res = _lookupCache.get(lk);

			if (res == null) {

				// check synchronization as long as there's a cache miss,
				// after that we either have an exception or we can
				// fetch the newly cached value

				Object lock = _viewLocks.getContentIdLock(cid);
				ContentTransfer storePersistent = null;

				synchronized (lock) {
					// Check again under the per-content lock. Another thread may have filled the
					// entry while this one waited, so only one backend call is made per miss.
					res = _lookupCache.get(lk);
					if (res == null) {
						if (debug) {
							LOG.fine("Cache miss " + lk);
						}

						res = super.getContent(cid, vid, vtime, _infoFilter,
							subject);

						int status = res.getStatusCode();
						// Only ok and not-found results are cached. Other failures, such as
						// missing access rights, depend on the subject, so the next call asks the
						// backend again.
						if (!StatusCode.isOk(status)
							&& !StatusCode.isNotFoundException(status))
						{
							// Do not care for general problems such as no
							// content id or no access rights.
							if (debug) {
								LOG.fine("Cache not added " + lk + ":" + status);
							}
						}
						else {
							// The lookup value is a thin transfer with just the real id and
							// status. Full data lives in the content storages, keyed by real id.
							ContentTransfer cvalue =
								new StdContentTransfer(res.getRealContentId(),
									status);
							_lookupCache.put(lk, cvalue);
							if (debug) {
								LOG.fine("Cache added " + lk + ":" + cvalue);
							}
							if (StatusCode.isOk(status)) {
								storePersistent = res;
								_memoryStorage.store(res);
							}
						}
					}
				}

				// the persistent store is written outside the lock.

				if (storePersistent != null) {
					// The disk write happens after the lock is released, so readers of the same
					// content id are not held up by I/O.
					_persistentStorage.store(storePersistent);
				}
			}

			// The lookup entry holds only a real content id and a status, never the data. When the
			// status is ok and the caller's filter asks for more, the data is resolved through the
			// real-id cache. Not-found and other results are returned as they are.
			return StatusCode.isOk(res.getStatusCode()) &&
				!f.containsRequestedInformation(res) ? getContent(res
				.getRealContentId(), f, subject) : res;
		}
		else {
			if (debug) {
				LOG.fine("Cache bypassed " + cid + ":" + vid + ":" + vtime);
			}
		}

		return super.getContent(cid, vid, vtime, f, subject);
	}

	public ContentTransfer getContent(RealContentId rcid, ContentTransferFilter f,
		CMSubject subject) throws CMSServerException, CMSSecurityException
	{
		// Order of lookup is memory, then disk, then backend. A cached entry whose status is not
		// ok counts as a hit here, so a stored not-found answer avoids the backend.
		ContentTransfer ct = _memoryStorage.loadContentTransfer(rcid);

		// check if cache miss or not enough data in cache
		if (ct == null
			|| (StatusCode.isOk(ct.getStatusCode()) && !f
				.containsRequestedInformation(ct)))
		{
			// check persistent storage

			ct = _persistentStorage.loadContentTransfer(rcid);

			if (_logMetrics) {
				_metrics.logOperation("CacheStats", "PersistentCacheLoad",
					1L);
			}

			// A disk hit is used only if it carries what the filter asks for. Otherwise the
			// backend is consulted.
			if (ct != null && f.containsRequestedInformation(ct)) {
				_memoryStorage.store(ct);
			}
			else {

				// only one thread should try to fetch this data from the backend
				// and only once.

				boolean debug = LOG.isLoggable(Level.FINE);
				Object lock = _dataLocks.getRealContentIdLock(rcid);
				boolean storePersistent = false;

				synchronized (lock) {
					// check if cache miss or not enough data in cache

					ct = _memoryStorage.loadContentTransfer(rcid);

					if (ct == null
						|| (StatusCode.isOk(ct.getStatusCode()) && !f
							.containsRequestedInformation(ct)))
					{
						if (debug) {
							LOG.fine("Cache miss " + rcid);
						}

						// The filter is widened with info and version data so the stored entry
						// also serves later info or version requests. The NOTHING filter is passed
						// on unchanged.
						ct = super.getContent(rcid,
							StdContentTransferFilter.NOTHING_FILTER.equals(f) ?
							f : _versionFilter.and(f), subject);

						int status = ct.getStatusCode();
						if (StatusCode.isOk(status)) {
							_memoryStorage.store(ct);
							storePersistent = true;
							if (debug) {
								LOG.fine("Cache added " + rcid);
							}
						}
						else if (StatusCode.isNotFoundException(status)) {
							// Not-found is remembered in memory only, with no data. It is never
							// written to disk.
							_memoryStorage.store(rcid, null, null, null, status);
							if (debug) {
								LOG.fine("Cache added not found " + rcid);
							}
						}
						else if (debug) {
							LOG.fine("Cache not added " + rcid);
						}

					}
				}

				// the persistent store is written outside the lock.

				if (storePersistent) {
					// This is the transfer fetched under the lock, stored only when its status was
					// ok.
					_persistentStorage.store(ct);
				}
			}
		}

		return ct;
	}

	public ContentTransferCommand createNewContent(int major,
		boolean versioned, int maxVersionInfoHistoryHint,
		CMSubject caller) throws CMSServerException,
		CMSSecurityException, CMSNotFoundException,
		CMSConflictException
	{
		ContentTransferCommand ctc =
			super.createNewContent(major, versioned,
				maxVersionInfoHistoryHint, caller);

		// The preallocated id may already have lookup entries or a cached version. Both are
		// dropped so reads see the new content.
		RealContentId preAllocId = ctc.getPreAllocatedId();
		if (preAllocId != null) {
			removeFromLookupCache(preAllocId.getContentId());
			_memoryStorage.deleteVersion(preAllocId);
		}
		return ctc;
	}

	private ContentTransfer commitInternal(ContentTransferCommand content,
        ContentTransferFilter filter, CMSubject subject)
        throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
        // The commit always asks for everything, so the returned transfer is complete enough to
        // store in both content caches.
        ContentTransfer ct = super.commit(content, _allFilter, subject);
		if (StatusCode.isOk(ct.getStatusCode())) {
			// The command now carries the real id of the version just committed.
			content.setPreAllocatedId(ct.getRealContentId());
			// The new version is stored before the lookup entries are dropped, so the next read by
			// content id misses, refetches, and finds the data already cached.
			addContentVersionToCache(ct);
			removeFromLookupCache(ct.getRealContentId().getContentId());

            if (_contentUpdateManager != null) {
                _contentUpdateManager.contentUpdated(
                    ct.getRealContentId());
            }
		}

        return ct;
    }

	public ContentTransfer commit(ContentTransferCommand content,
        ContentTransferFilter filter, CMSubject subject)
        throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException
    {
		String externalId = content.getExternalId();

		// Commits with an external id are serialized on a shared
		// external id based lock.

		if (null != externalId) {
			// This is the same lock that translateExternalId takes. A translation cannot cache a
			// result halfway through a commit of the same external id.
			Object lock = _sharedExternalIdLocks.get(externalId);
			ContentTransfer transfer;

			synchronized (lock) {
				try {
	                transfer = commitInternal(content, filter, subject);
				}
				catch (CMSSecurityException e) {
					// make sure a subsequent translate does not use a stale entry.
					removeFromExternalIdCache(externalId);
					throw e;
				}
				catch (CMSConflictException e) {
					removeFromExternalIdCache(externalId);
					throw e;
				}
			}

			return transfer;
		}

        return commitInternal(content, filter, subject);
    }

	public RealContentId[] removeContent(ContentId contentId,
        CMSubject subject) throws CMSServerException,
        CMSSecurityException, CMSNotFoundException,
        CMSConflictException
    {
		// The finally block purges the caches even when the backend removal throws.
		try {
            RealContentId[] result =
                super.removeContent(contentId, subject);

            if (_contentUpdateManager != null) {
                StdRealContentId rcid =
                    new StdRealContentId(contentId, Long.MAX_VALUE);
                _contentUpdateManager.contentUpdated(rcid);
            }

			return result;
		}
		finally {
			removeContentFromCache(new StdContentId(contentId), null);
		}
	}

	public void removeContentVersion(RealContentId rcid,
        CMSubject subject) throws CMSServerException,
        CMSSecurityException, CMSNotFoundException,
        CMSConflictException
    {
		try {
            super.removeContentVersion(rcid, subject);

            if (_contentUpdateManager != null) {
                _contentUpdateManager.contentUpdated(rcid);
            }
		}
		finally {
			removeContentFromCache(rcid, null);
		}
	}

	public ContentId translateExternalId(String externalId,
		CMSubject subject) throws CMSServerException,
		CMSSecurityException
	{
		// A null external id is answered without touching cache or backend.
		if (externalId == null) {
			return null;
		}

		if (_externalIdCache == null) {
			return super.translateExternalId(externalId, subject);
		}

		// A cached value is either a ContentId or NULL_VALUE. The marker stands for a known miss
		// and yields null without a backend call.
		Object cidCandidate = _externalIdCache.get(externalId);
		if (cidCandidate != null) {
			return cidCandidate instanceof ContentId ? (ContentId) cidCandidate
				: null;
		}

		Object lock = _sharedExternalIdLocks.get(externalId);

		synchronized (lock) {
			cidCandidate = _externalIdCache.get(externalId);

			if (cidCandidate != null) {
				return cidCandidate instanceof ContentId ? (ContentId) cidCandidate
					: null;
			}

			ContentId cid =
				super.translateExternalId(externalId, subject);
			if (cid != null) {
				// A translation is cached only if the content can be read with an ok status for
				// this subject. The read also warms the lookup cache.
				ContentTransfer ct = getContent(cid,
					-1, -1L, _infoFilter, subject);
				if (StatusCode.isOk(ct.getStatusCode())) {
					_externalIdCache.put(externalId, cid);
				}
			}
			else if (_externalIdCacheMemoryMap != null) {
				// Misses go into the memory map only, never to disk, so they vanish on LRU
				// eviction or timeout.
				_externalIdCacheMemoryMap.put(externalId, NULL_VALUE);
			}
			return cid;
		}
	}

	// Sync

	public void sync() throws IOException
	{
		if (_lookupCachePersistentSyncMap != null) {
			// Collections.synchronizedMap locks on the wrapper itself. Holding that lock keeps
			// sync from running alongside map reads and writes.
			synchronized (_lookupCachePersistentSyncMap) {
				_lookupCachePersistentMap.sync();
			}
		}
		if (_externalIdCachePersistentSyncMap != null) {
			synchronized (_externalIdCachePersistentSyncMap) {
				_externalIdCachePersistentMap.sync();
			}
		}
		_persistentStorage.sync();
	}

	// Close

	public void close() throws IOException
	{
		if (_lookupCachePersistentSyncMap != null) {
			synchronized (_lookupCachePersistentSyncMap) {
				_lookupCachePersistentMap.close();
			}
		}
		if (_externalIdCachePersistentSyncMap != null) {
			synchronized (_externalIdCachePersistentSyncMap) {
				_externalIdCachePersistentMap.close();
			}
		}
		_persistentStorage.close();
	}

	public void enableCacheRefresh(CMSubject subject)
	{
		enableCacheRefresh(_lookupCacheMemoryMap);
		enableCacheRefresh(_externalIdCacheMemoryMap);
		enableCacheRefresh(_contentCacheMemoryMap);
	}

	public void disableCacheRefresh(CMSubject subject)
	{
		disableCacheRefresh(_lookupCacheMemoryMap);
		disableCacheRefresh(_externalIdCacheMemoryMap);
		disableCacheRefresh(_contentCacheMemoryMap);
	}

	public void clearPersistentCaches() throws IOException
	{
		if (_lookupCachePersistentSyncMap != null) {
			synchronized (_lookupCachePersistentSyncMap) {
				_lookupCachePersistentMap.rebuild();
			}
		}
		if (_externalIdCachePersistentSyncMap != null) {
			synchronized (_externalIdCachePersistentSyncMap) {
				_externalIdCachePersistentMap.rebuild();
			}
		}
		// Only the local disk storage can be rebuilt. The other kind holds nothing.
		if (_persistentStorage instanceof ContentStorageLocalDisk) {
			((ContentStorageLocalDisk) _persistentStorage).rebuild();
		}
	}

	/**
	 * Adds the given content version to the content cache as well as
	 * alias mapping to external id cache.
	 */
	public void addContentVersionToCache(ContentTransfer ct)
	{
		RealContentId rcid = ct.getRealContentId();

		_memoryStorage.store(ct);
		_persistentStorage.store(ct);

		String externalId = ct.getContentInfo().getExternalId();

		if (_externalIdCache != null && externalId != null) {
			_externalIdCache.put(externalId, rcid.getContentId());
		}
	}

	private boolean isSupportedView(int viewId)
	{
		for (int supportedViewId : SUPPORTED_VIEWS) {
			if (supportedViewId == viewId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Update the lookup cache the the status code of the give real content id
	 * and view id.
	 *
	 * This method assumes that the committed version of the content has
	 * already been added to the content cache.
	 *
	 * @param viewId
	 *      from {@link #getContent(ContentId, int, long, ContentTransferFilter, CMSubject)},
	 *      -2 updates all supported views
	 * @param statusCode
	 *      -1 means remove from cache
	 * @see #removeFromLookupCache(ContentId)
	 */
	public void updateLookupCache(RealContentId rcid, Integer viewId,
		int statusCode)
	{
		// A null or unsupported view id, other than -2, falls back to dropping every view for the
		// content.
		if (viewId == null || (!isSupportedView(viewId) && viewId != -2))
		{
			removeFromLookupCache(rcid.getContentId());
		}
		else if (_lookupCache != null) {

			// There seem to exist a potential race condition between
			// the synchronized block in getContent() and unsynchronized
			// calls to updateLookupCache(). Lock on the view lock for
			// the content id to avoid a situation where we run the following
			// in the order: <1, 2, 3, 4>:

			// 1. updateLookupCache: update view 0
			// 2. updateLookupCache: update view 1
			// 3. getContent: put view 0
			// 4. getContent: put view 1

			// Note that the view lock is taken around
			// calls to getContent.

			synchronized (_viewLocks.getContentIdLock(rcid)) {
				if (viewId == -2) {
					for (int supportedViewId : SUPPORTED_VIEWS) {
						updateLookupCacheInternal(rcid, supportedViewId,
							statusCode);
					}
				}
				else {
					updateLookupCacheInternal(rcid, viewId, statusCode);
				}
			}
		}
	}

	private void updateLookupCacheInternal(RealContentId rcid, int viewId,
		int statusCode)
	{
		LookupKey key = new LookupKey(rcid, viewId);
		// -1 means remove the entry, not cache a status of -1.
		if (-1 == statusCode) {
			_lookupCache.remove(key);
		}
		else {
			_lookupCache.put(key,
				new StdContentTransfer(rcid, statusCode));
		}
	}

	/**
	 * Remove all cache edges that point to the given content id.
	 */
	public void removeFromLookupCache(ContentId cid)
	{
		if (_lookupCache != null) {
			synchronized (_viewLocks.getContentIdLock(cid)) {
				for (int supportedViewId : SUPPORTED_VIEWS) {
					_lookupCache.remove(new LookupKey(cid, supportedViewId));
				}
			}
		}
	}

	public void contentGone(ContentId cid)
	{
		if (_lookupCache != null) {
			synchronized (_viewLocks.getContentIdLock(cid)) {
				for (int supportedViewId : SUPPORTED_VIEWS) {
					// All views are marked absent with a fixed status and no real id, without
					// asking the backend.
					_lookupCache.put(new LookupKey(cid, supportedViewId),
						new StdContentTransfer(null, 40410));
				}
			}
		}
	}

	public void removeContentFromCache(ContentId cid, ContentInfo contentInfo)
	{
		removeFromLookupCache(cid);

		// A real id removes one version and leaves the external id mapping. A plain content id
		// also drops its external id, looked up from memory, then disk, when not given.
		boolean isRealContentId = cid instanceof RealContentId;
		if (_externalIdCache != null && !isRealContentId) {
			if (contentInfo == null) {
				contentInfo = _memoryStorage.loadContentInfo(cid);
				if (contentInfo == null) {
					contentInfo = _persistentStorage.loadContentInfo(cid);
				}
			}
			if (contentInfo != null) {
				String extId = contentInfo.getExternalId();
				if (extId != null) {
					_externalIdCache.remove(extId);
				}
			}
		}

		if (isRealContentId) {
			_persistentStorage.deleteVersion((RealContentId) cid);
			_memoryStorage.deleteVersion((RealContentId) cid);
		}
		else {
			_persistentStorage.deleteContent(cid);
			_memoryStorage.deleteContent(cid);
		}
	}

	public void clearMutableInformation(CMSubject subject)
	{
		if (_lookupCache != null) {
			// Only the lookup and external id maps are cleared. Stored versions keyed by real
			// content id are kept.
			_lookupCache.clear();
		}
		if (_externalIdCache != null) {
			_externalIdCache.clear();
		}
	}

	// Helper class

	protected static class LookupKey implements Serializable
	{
		static final long serialVersionUID = -4466457742477285526L;

		private ContentId _cid;
		private int _branchId;
		/**
		 * A value of 0 means not yet computed. A key whose hash really is 0 is recomputed on every
		 * call.
		 */
		private volatile int _hashCode;

		public LookupKey(ContentId cid, int branchId)
		{
			// Copied into a StdContentId so that equals and hashCode do not depend on the caller's
			// id class.
			_cid = new StdContentId(cid);
			_branchId = branchId;
		}

		private void readObject(ObjectInputStream in) throws IOException
		{
			// The read order must match writeObject: branch id first, then content id.
			_branchId = in.readInt();
			_cid = new StdContentId(in);
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.writeInt(_branchId);
			CMSObjectWriter.writeContentId(out, false, _cid);
		}

		@Override
		public int hashCode()
		{
			if (_hashCode == 0) {
				int result = _cid.hashCode();
				// A content id hash of 5 and branch 1 gives 37 * 5 + 1 = 186.
				result = 37 * result + _branchId;
				_hashCode = result;
			}
			return _hashCode;
		}

		@Override
		public boolean equals(Object other)
		{
			if (other instanceof LookupKey) {
				LookupKey otherLookupKey = (LookupKey) other;
				return _cid.equals(otherLookupKey._cid)
					&& _branchId == otherLookupKey._branchId;
			}
			return false;
		}

		@Override
		public String toString()
		{
			return "LookupKey(" + _cid + ", " + _branchId + ")";
		}
	}

	/**
	 * Returns a shared synchronization lock related to the given external id.
	 */
	public Object getSharedExternalIdLock(String externalId)
	{
		return _sharedExternalIdLocks.get(externalId);
	}

	public void removeFromExternalIdCache(String externalId)
	{
		if (_externalIdCache != null) {
			_externalIdCache.remove(externalId);
		}
	}

	public boolean isLogMetrics()
	{
		return _logMetrics;
	}

	public void setLogMetrics(boolean log)
	{
		_logMetrics = log;
	}

	public ContentServiceCachingMetricsMBean getLogMetricsMBean()
	{
		return new ContentServiceCachingMetrics(this);
	}
}
