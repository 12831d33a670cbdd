/*
 * Wraps a ContentRepository so that its content, file, lock, major and management services are
 * served through caching layers, and publishes cache statistics as managed beans. The constructor
 * builds each caching service around the matching service of the wrapped repository. It then hands
 * the management listener to the content cache as its update manager, so local content updates
 * reach the changelist updater and any registered listeners. The inner content service flushes
 * lock cache entries for every content id it commits, removes or re-caches. The management
 * listener owns the changelist updater and the refresh-enabled flag, and sends changelist events
 * to listeners filtered by view. The summary bean classes read live statistics on every call and
 * report zero for caches that are absent or of another storage type.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.application.management.StandardDescriptiveManagedBean;
import com.dorvavia.cm.client.FilenameEncoding;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.HashObjectStorage;
import com.dorvavia.common.collections.Pair;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.ServiceControl;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentInfo;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.file.FileService;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListener;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListenerManager;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.basic.content.ContentServiceCaching;
import com.dorvavia.service.cm.basic.content.ContentServiceCachingIOSafe;
import com.dorvavia.service.cm.basic.content.ContentServiceCachingMetricsMBean;
import com.dorvavia.service.cm.basic.content.MajorServiceCachingIOSafe;
import com.dorvavia.service.cm.basic.file.FileServiceCaching;
import com.dorvavia.service.cm.basic.file.FileServiceCachingIOSafe;
import com.dorvavia.service.cm.basic.lock.LockServiceCaching;
import com.dorvavia.service.cm.basic.storage.AbstractContentStorageSerializer;
import com.dorvavia.service.cm.basic.storage.ContentStorageLocalDisk;
import com.dorvavia.service.cm.standard.content.ContentUpdateListenerManager;
import com.dorvavia.service.cm.standard.content.ContentUpdateManager;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;
import com.dorvavia.service.cm.standard.management.StdManagementServiceInterceptor;
import com.dorvavia.service.cm.standard.storage.ContentStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentRepositoryCaching extends ContentRepositoryIntercepting {

	private static final Logger LOG = LogUtil.getLog();
	protected final String _beanGroup;
	protected final FileService _fileService;
	protected final ContentServiceCaching _contentService;
	protected final ContentService _contentServiceUncached;
	protected final LockServiceCaching _lockService;
	protected final MajorServiceCachingIOSafe _majorService;
	protected final ManagementServiceListener _managementService;
	/**
	 * Lazily filled copy of the handled major ids. It stays null until the first
	 * getHandledMajorsIds call and is recomputed after refreshMajorsFromServer clears the checked
	 * flag.
	 */
	private volatile int[] handledMajorIds = null;
	/**
	 * A separate flag, not a null test on the array, marks whether the ids were loaded. This lets
	 * refreshMajorsFromServer force a reload without touching the array itself.
	 */
	private volatile boolean handledMajorIdsChecked = false;
	private final ServiceControl _serviceControl;

	public ContentRepositoryCaching(ContentRepository rep, ServiceControl serviceControl, String beanGroup, int primaryViewId, int contentMemorySize,
			long contentMemoryTimeout, int lookupMemorySize, long lookupMemoryTimeout,
			long cacheUpdateInterval, File contentRootDir, int maxPersistentVersions,
			int externalIdMemorySize, long externalIdMemoryTimeout,
			boolean preAllocIds, int lockMemorySize, long lockMemoryTimeout,
			File filesRootDir, long filesCacheTimeout,
			int fileInfoMemoryCacheSize,
			FilenameEncoding filenameEncoding) throws IOException {
		// The intercepting base keeps the wrapped repository. Calls this class does not override
		// go straight to it.
		super(rep);

		LOG.config("Configuring caching repository., primaryView: " +
				primaryViewId + ", contentMemorySize: " + contentMemorySize +
				", contentMemoryTimeout: " + contentMemoryTimeout + ", lookupMemorySize: " + lookupMemorySize +
				", lookupMemoryTimeout: " + lookupMemoryTimeout + ", cacheUpdateInterval: " + cacheUpdateInterval +
				", contentRootDir: " + contentRootDir + ", maxPersistentVersions: " + maxPersistentVersions +
				", externalIdMemorySize: " + externalIdMemorySize + ", externalIdMemoryTimeout: " + externalIdMemoryTimeout +
				", preAllocIds: " + preAllocIds + ", lockMemorySize: " + lockMemorySize + ", lockMemoryTimeout: " +
				lockMemoryTimeout + ", filesRootDir: " + filesRootDir + ", filesCacheTimeout: " + filesCacheTimeout +
				", fileInfoMemoryCacheSize: " + fileInfoMemoryCacheSize + ", filenameEncoding: " + filenameEncoding);

		_beanGroup = beanGroup;

		// The uncached content service is kept next to the cached one so the refresh methods below
		// can bypass the cache and read from the server.
		_contentServiceUncached = rep.getContentService();
		// Goes through a protected factory method, so a subclass can supply another
		// ContentServiceCaching. The default is the lock-flushing ContentServiceListener.
		_contentService = createContentService(_contentServiceUncached, contentMemorySize, contentMemoryTimeout,
				lookupMemorySize, lookupMemoryTimeout, contentRootDir, maxPersistentVersions,
				externalIdMemorySize, externalIdMemoryTimeout, preAllocIds);

		// A null filesRootDir leaves the file service uncached. That is why every use of file
		// cache features below first checks for FileServiceCaching.
		_fileService = filesRootDir == null ? rep.getFileService()
				: new FileServiceCachingIOSafe(rep.getFileService(),
						filesRootDir, filesCacheTimeout, fileInfoMemoryCacheSize, filenameEncoding);

		_lockService = new LockServiceCaching(rep.getLockService(), lockMemorySize, lockMemoryTimeout);

        _majorService = new MajorServiceCachingIOSafe(rep.getMajorService(), contentRootDir);

        // The management listener is created after the content service and then wired back into
        // it. Its constructor builds a ChangelistCacheUpdater around this repository, so the
        // content service field must already be set.
        _managementService = createManagementService(rep.getManagementService(), primaryViewId,
		        cacheUpdateInterval, contentRootDir);
		// From here on, the content cache reports locally updated content to the management
		// listener's contentUpdated.
		_contentService.setContentUpdateManager(_managementService);

		_serviceControl = serviceControl;
	}

	protected ContentServiceCaching createContentService(ContentService contentService, int contentMemorySize, long contentMemoryTimeout, int lookupMemorySize, long lookupMemoryTimeout, File contentRootDir, int maxPersistentVersions, int externalIdMemorySize, long externalIdMemoryTimeout, boolean preAllocIds) throws IOException {
		return new ContentServiceListener(contentService, contentMemorySize, contentMemoryTimeout, lookupMemorySize,
				lookupMemoryTimeout, externalIdMemorySize, externalIdMemoryTimeout, contentRootDir, maxPersistentVersions, preAllocIds);
	}

	protected ManagementServiceListener createManagementService(ManagementService originalService, int primaryViewId, long cacheUpdateInterval, File contentRootDir) throws IOException {
		return new ManagementServiceListener(originalService, primaryViewId, cacheUpdateInterval, contentRootDir);
	}

	/**
	 * Force cache update. Has no effect while cache refresh is disabled.
	 */
	public void forceCacheUpdate(CMSubject caller) throws CMSSecurityException{
		// Always asks for a recursive sync. syncCache does nothing while _syncEnabled is false,
		// which matches the note above.
		_managementService.syncCache(true, caller);
	}

	public void triggerSyncCache(long time, CMSubject caller) {
		_managementService.triggerSyncCache(time, caller);
	}

	/**
	 * Closes the content cache first, then the changelist updater, then the file cache if one
	 * exists, and the major cache last. If an earlier close throws an IOException, the later ones
	 * are skipped.
	 */
	public void close() throws IOException {
		_contentService.close();
		_managementService.close();
		if (_fileService instanceof FileServiceCaching) {
			((FileServiceCaching) _fileService).close();
		}
		_majorService.close();
	}

	@Override
	public ContentService getContentService() {
		return _contentService;
	}

	@Override
	public final FileService getFileService() {
		return _fileService;
	}

	@Override
	public final LockService getLockService() {
		return _lockService;
	}

	@Override
	public final MajorService getMajorService() {
		return _majorService;
	}

	@Override
	public final ManagementService getManagementService() {
		return _managementService;
	}

	@Override
	public int[] getHandledMajorsIds() {
		// handledMajorIds is written before the volatile flag is set. A thread that sees the flag
		// as true therefore also sees the array. Two threads calling at the same time may each
		// query the major service.
		if (!handledMajorIdsChecked) {
			handledMajorIds = getHandledMajorsIdsFromMajorService();
			handledMajorIdsChecked = true;
		}
		return handledMajorIds;
	}

	private int[] getHandledMajorsIdsFromMajorService() {
		// Copies ids in the order the major service returns them. For example, majors with ids 3
		// and 7 give the array [3, 7], and no majors give an empty array.
		MajorInfo[] majorInfos = getMajorService().getHandledMajors();
		int[] result = new int[majorInfos.length];
		for (int i = 0; i < majorInfos.length; i++) {
			result[i] = majorInfos[i].getId();
		}
		return result;
	}

	public ChangeListUpdateListenerManagerMBean getChangeListUpdateListenerManagerMBean() {
		return _managementService.getMBean();
	}

    public MemoryCacheSummaryMBean getMemoryCacheSummaryBean() {
        return new MemoryCacheSummaryMBean();
    }

    public DiskCacheSummaryMBean getDiskCacheSummaryMBean() {
        return new DiskCacheSummaryMBean();
    }

    public CacheSummaryMBean getCacheSummaryMBean() {
        return new CacheSummaryMBean();
    }

	/**
	 * Builds three summary beans at INFO level and then one bean per underlying cache at FINE
	 * level. Statistics that come back null are skipped by addMBean, so the array length depends
	 * on which caches exist.
	 */
	public DescriptiveManagedBean[] getDetailedManagedBeans() {
		List<DescriptiveManagedBean> beans = new ArrayList<DescriptiveManagedBean>();

		addMBean(beans, null, new MemoryCacheSummaryMBean(), "RepositoryMemoryCache", DetailLevel.INFO);
		addMBean(beans, null, new DiskCacheSummaryMBean(), "RepositoryPersistentCache", DetailLevel.INFO);
		addMBean(beans, null, new CacheSummaryMBean(), "RepositoryCacheSummary", DetailLevel.INFO);

		addMBean(beans, null, _contentService.getMemoryStorageCacheStatistics(), "MemoryContentDataCache", DetailLevel.FINE);
		addMBean(beans, null, _contentService.getLookupMemoryCacheStatistics(), "MemoryContentLookupCache", DetailLevel.FINE);
		addMBean(beans, null, _contentService.getExternalIdMemoryCacheStatistics(), "MemoryExternalIdLookupCache", DetailLevel.FINE);
        // This is the only bean given an explicit management interface class. All the others pass
        // null.
        addMBean(beans, ContentServiceCachingMetricsMBean.class, _contentService.getLogMetricsMBean(), "ContentServiceCachingMetrics", DetailLevel.FINE);
		addMBean(beans, null, _contentService.getPersistentStorageCacheStatistics(), "PersistentContentDataCache", DetailLevel.FINE);
		addMBean(beans, null, _contentService.getLookupPersistentCacheStatistics(), "PersistentContentLookupCache", DetailLevel.FINE);
		addMBean(beans, null, _contentService.getExternalIdPersistentCacheStatistics(), "PersistentExternalIdLookupCache", DetailLevel.FINE);

		addMBean(beans, null, _lockService.getMemoryStatistics(), "MemoryLockInfoCache", DetailLevel.FINE);
		addMBean(beans, null, _majorService.getMemoryStatistics(), "MemoryMajorInfoCache", DetailLevel.FINE);
		addMBean(beans, null, _majorService.getPersistentStatistics(), "PersistentMajorInfoCache", DetailLevel.FINE);

		if (_fileService instanceof FileServiceCaching) {
			FileServiceCaching fileServiceCaching = (FileServiceCaching) _fileService;
			addMBean(beans, null, fileServiceCaching.getFileInfoMemoryCacheStatistics(), "MemoryFileInfoCache", DetailLevel.FINE);
			addMBean(beans, null, fileServiceCaching.getFileInfoPersistentCacheStatistics(), "PersistentFileInfoCache", DetailLevel.FINE);
		}

		return beans.toArray(new DescriptiveManagedBean[beans.size()]);
	}

	/**
	 * A null statistics object adds nothing. For example, when the file service is uncached, no
	 * file info beans are produced.
	 */
	protected void addMBean(List<DescriptiveManagedBean> beans, Class<?> clazz, Object o, String name, DetailLevel lod) {
		if (o != null) {
            beans.add(new StandardDescriptiveManagedBean(clazz, o, lod, _beanGroup, name));
		}
	}

	/**
	 * Content cache that keeps the lock cache in step. After each operation that changes or drops
	 * cached content, it flushes the lock info for the affected id.
	 */
	public class ContentServiceListener extends ContentServiceCachingIOSafe {
		public ContentServiceListener(ContentService contentService,
									  int contentMemoryCacheSize,
									  long contentMemoryCacheTimeout,
									  int lookupMemoryCacheSize,
									  long lookupMemoryCacheTimeout,
									  int externalIdMemeoryCacheSize,
									  long externalIdMemoryTimeoutTime,
									  File contentRootDir,
									  int maxPersistentVersions,
									  boolean preAllocIds) throws IOException {
			super(contentService, contentMemoryCacheSize, contentMemoryCacheTimeout, lookupMemoryCacheSize, lookupMemoryCacheTimeout,
					externalIdMemeoryCacheSize, externalIdMemoryTimeoutTime, contentRootDir, maxPersistentVersions, preAllocIds);
		}

		@Override
		public ContentTransfer commit(ContentTransferCommand content, ContentTransferFilter filter, CMSubject caller) throws
				CMSConflictException, CMSNotFoundException, CMSServerException, CMSSecurityException {
			// The lock flush runs only after super.commit returns. If the commit throws, the lock
			// cache is left as it was.
			ContentTransfer ct = super.commit(content, filter, caller);
			_lockService.flushContentId(ct.getRealContentId());
			return ct;
		}

		@Override
		public RealContentId[] removeContent(ContentId cid, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException {
			RealContentId[] r = super.removeContent(cid, caller);
			// Flushes by the id that was passed in, not by the RealContentIds that the removal
			// returns.
			_lockService.flushContentId(cid);
			return r;
		}

        @Override
        public void addContentVersionToCache(ContentTransfer ct) {
            super.addContentVersionToCache(ct);
            _lockService.flushContentId(ct.getRealContentId());
        }

        @Override
		public void removeContentVersion(RealContentId realContentId, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSNotFoundException, CMSConflictException {
			super.removeContentVersion(realContentId, caller);
			_lockService.flushContentId(realContentId);
		}

        @Override
        public void contentGone(ContentId cid) {
            super.contentGone(cid);
            _lockService.flushContentId(cid);
        }

        @Override
        public void removeContentFromCache(ContentId cid, ContentInfo cInfo) {
            super.removeContentFromCache(cid, cInfo);
            _lockService.flushContentId(cid);
        }
    }

	public void enableCacheRefresh(CMSubject subject){
		_managementService.enableCacheRefresh(subject);
	}

	public void disableCacheRefresh(CMSubject subject){
		_managementService.disableCacheRefresh(subject);
	}

	public boolean isCacheRefreshEnabled(){
		return _managementService.isCacheRefreshEnabled();
	}

	/**
	 * Syncs the content, file and major disk caches in that order. An IOException from one skips
	 * the rest and is only logged, never rethrown.
	 */
	public void syncPersistentStorage() {
		try {
			_contentService.sync();
			if (_fileService instanceof FileServiceCaching) {
				((FileServiceCaching) _fileService).sync();
			}
			_majorService.sync();
		} catch (IOException ioe) {
			LOG.log(Level.WARNING, "Unable to sync persistent cahces to disk", ioe);
		}
	}

	public void sendChangelistUpdateEvent(List<EventInfo> events) throws CMSServerException, CMSSecurityException{
		_managementService.sendChangelistUpdateEvent(events);
	}

	/**
	 * Tries the cache first and falls back to the uncached service when the cached result is not
	 * OK or is not versioned content. For example, a cached read that fails but a server read that
	 * succeeds ends with the server copy added to the cache. If both reads fail, the content is
	 * dropped from the cache non-recursively.
	 */
	public void refreshContentData(RealContentId rcid, int viewId, CMSubject subject) throws CMSServerException, CMSSecurityException{
		ContentTransfer ct = _contentService.getContent(rcid, StdContentTransferFilter.ALL_FILTER, subject);

		// The OR short-circuits, so getContentInfo is read only when the status is OK.
		// Non-versioned content is always re-read from the server.
		if (!StatusCode.isOk(ct.getStatusCode()) || !ct.getContentInfo().isVersionedContent()) {
			ct = _contentServiceUncached.getContent(rcid, StdContentTransferFilter.ALL_FILTER, subject);
		}

		if (StatusCode.isOk(ct.getStatusCode())) {
			_contentService.addContentVersionToCache(ct);
		} else {
			_managementService.removeContentFromCache(rcid.getContentId(), false, subject);
		}
	}

	/**
	 * Always drops the content from the caches non-recursively. Only a plain ContentId, not a
	 * RealContentId, is also reported to the content cache as gone.
	 */
	public void contentRemoved(ContentId cid, CMSubject subject) throws CMSServerException, CMSSecurityException{
		_managementService.removeContentFromCache(cid, false, subject);
		if(!(cid instanceof RealContentId)) {
			_contentService.contentGone(cid);
		}
	}

	public void refreshContentInfo(ContentId cid, CMSubject subject) throws CMSServerException, CMSSecurityException {
        // Always reads from the server with the info filter, never from the cache. The -1 and -1L
        // arguments are passed as given.
        ContentTransfer contentTransfer = _contentServiceUncached.getContent(cid, -1, -1L,
				StdContentTransferFilter.INFO_FILTER, subject);
		if(StatusCode.isOk(contentTransfer.getStatusCode())) {
			_contentService.addContentVersionToCache(contentTransfer);
		}
		else {
			_managementService.removeContentFromCache(cid, false, subject);			
		}
	}

    public void clearWorkflowInfoCache(ContentId cid) {
    }

    public void invalidateCaches(CMSubject subject) throws CMSServerException, CMSSecurityException {
		_managementService.invalidateCaches(subject);
	}
	
	/**
	 * Clears the major cache and resets the flag so the next getHandledMajorsIds call queries the
	 * major service again.
	 */
	public void refreshMajorsFromServer() {
		_majorService.flush();
		handledMajorIdsChecked = false;
	}

	/**
	 * Management service that adds cache control on top of the intercepted server service. It
	 * holds the changelist updater, the refresh switch, the changelist listeners with their views,
	 * and the content update listeners.
	 */
	protected class ManagementServiceListener extends StdManagementServiceInterceptor
			implements ContentUpdateManager, ContentUpdateListenerManager,
			           ChangeListUpdateListenerManager {

		/**
		 * Can only be true when the update interval is positive. With an interval of 0 or less,
		 * enableCacheRefresh leaves it false.
		 */
		private volatile boolean _syncEnabled;
		/**
		 * The field initializer runs after super() and before the constructor body, so the updater
		 * receives 100 here.
		 */
		private int BUCKET_SIZE = 100;
		private final int _primaryViewId;
		/**
		 * Makes enable and disable of refresh run one at a time, so the flag and the file and
		 * content refresh states are switched together.
		 */
		private final Object _cacheRefreshControlLock = new Object[0];
		private final long _cacheUpdateInterval;
		/**
		 * Each pair holds a listener (car) and the view id it receives events for (cdr). A view of
		 * -2 means the listener receives all events.
		 */
		private final List<Pair<ChangeListUpdateListener, Integer>> _changeListUpdaterListeners =
			new ArrayList<Pair<ChangeListUpdateListener, Integer>>();
		private final List<ContentUpdateManager> _contentUpdateListeners =
			new ArrayList<ContentUpdateManager>();

		private final ChangeListUpdateListenerManagerStatistics _statistics =
			new ChangeListUpdateListenerManagerStatistics();
		private final ChangelistCacheUpdater _changelistCacheUpdater;


		public ManagementServiceListener(ManagementService target, int primaryViewId,
				long cacheUpdateInterval, File cacheRootDir) throws IOException {
			super(target);
			_cacheUpdateInterval = cacheUpdateInterval;
			_changelistCacheUpdater = new ChangelistCacheUpdater(ContentRepositoryCaching.this, cacheRootDir,
					cacheUpdateInterval, primaryViewId, BUCKET_SIZE);
			_syncEnabled = _cacheUpdateInterval > 0;
			_primaryViewId = primaryViewId;
		}

		@Override
		public void addChangeListUpdateListener(ChangeListUpdateListener listener) {
			// Without an explicit view, the listener is bound to the primary view given at
			// construction.
			addChangeListUpdateListener(listener, _primaryViewId);
		}

		@Override
		public void addChangeListUpdateListener(ChangeListUpdateListener listener, int viewId) {
			// A null listener is rejected with a warning and is not counted in the statistics.
			if (listener != null) {
				_changeListUpdaterListeners.add(new Pair<ChangeListUpdateListener, Integer>(
						listener, viewId));
				_statistics.addListener(listener);
			} else {
				LOG.log(Level.WARNING, "Trying to add null listener is not allowed.");
			}
		}

        @Override
        public void contentUpdated(RealContentId rcid) {
            // The changelist updater records the locally updated id before any content update
            // listener is told about it.
            _changelistCacheUpdater.addLocallyUpdatedContent(rcid);
			for (ContentUpdateManager listener : _contentUpdateListeners) {
                listener.contentUpdated(rcid);
            }
        }

		@Override
		public int getListenerCount() {
			return _changeListUpdaterListeners.size();
		}

		protected ChangeListUpdateListenerManagerMBean getMBean() {
			return new ChangeListUpdateListenerManagerMBean(_statistics,
                    ContentRepositoryCaching.this.getCacheSummaryMBean());
		}

		public void close() {
			_changelistCacheUpdater.close();
		}

		/**
		 * For an empty event list, no listener is called, but the total execution time is still
		 * recorded. Each listener's own time covers both filtering and its update call.
		 */
		public void sendChangelistUpdateEvent(List<EventInfo> events) {
			long start = System.currentTimeMillis();
			if (!events.isEmpty()) {
				for (Pair<ChangeListUpdateListener, Integer> listener : _changeListUpdaterListeners) {
					long time = System.currentTimeMillis();
					List<EventInfo> filteredEventInfos = null;

					// view -2 matches every view
					if (listener.cdr().intValue() == -2) {
						// A listener bound to view -2 receives the full list, wrapped read-only,
						// without filtering.
						filteredEventInfos = Collections.unmodifiableList(events);
					}
					else {
						filteredEventInfos = new ArrayList<EventInfo>(events.size());
						for (EventInfo event : events) {
							// Keeps events for the listener's view plus events marked with view
							// -2. For example, a view-5 listener given events for views 5, 3 and
							// -2 receives the first and the last.
							if (event.getView() == listener.cdr() || event.getView() == -2) {
								filteredEventInfos.add(event);
							}
						}
					}

					listener.car().update(filteredEventInfos);
					_statistics.addListenerExecutionTime(listener.car(), System.currentTimeMillis() - time);
				}
			}
			_statistics.addTotalExecutionTime(System.currentTimeMillis() - start);
		}

		public boolean isCacheRefreshEnabled(){
			return _syncEnabled;
		}

		public void enableCacheRefresh(CMSubject subject){
			synchronized(_cacheRefreshControlLock){
				// Recomputed from the interval, not set to true, so enabling cannot start syncing
				// when the interval is 0 or less. The file and content caches are re-enabled
				// either way.
				_syncEnabled = _cacheUpdateInterval > 0;
				if (_fileService instanceof FileServiceCaching) {
					((FileServiceCaching)_fileService).enableCacheRefresh();
				}
				_contentService.enableCacheRefresh(subject);
			}
		}

		public void disableCacheRefresh(CMSubject subject){
			synchronized (_cacheRefreshControlLock) {
				_syncEnabled = false;
				if (_fileService instanceof FileServiceCaching) {
					((FileServiceCaching)_fileService).disableCacheRefresh();
				}
				_contentService.disableCacheRefresh(subject);
			}
		}

		/**
		 * Clears mutable content information and the lock and major caches. It does not touch the
		 * file cache or the handled major ids held by the repository.
		 */
		public void invalidateCaches(CMSubject subject) {
			LOG.info("Resetting all mutable cache data");
			_contentService.clearMutableInformation(subject);
			_lockService.flush();
			_majorService.flush();
		}

		public void triggerSyncCache(long time, CMSubject subject) {
			// Triggers are dropped silently while refresh is disabled.
			if (_syncEnabled) {
				_changelistCacheUpdater.triggerCacheUpdate(time, subject);
			}
		}

		@Override
		public void syncCache(boolean recursive, CMSubject subject) throws CMSServerException, CMSSecurityException {
            if (_syncEnabled) {
			    // The server-side sync through the interceptor runs first, and then the changelist
			    // updater brings the local caches up to date.
			    super.syncCache(recursive, subject);
			    _changelistCacheUpdater.updateCache(true, subject);
            }
		}

		@Override
		public void forceContentRefresh(ContentId contentId,  boolean recursive,
				CMSubject subject) throws CMSServerException, CMSSecurityException {
			// Throws CMSServiceUnavailableException when the service control reports no
			// connection, before anything is removed.
			assertConnected("Can't remove from cache when not connected to server");

			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("Syncing " + contentId);
			}
			removeContentFromCache(contentId, recursive, subject);
		}

		/**
		 * Remove a piece of content from the caches.
		 */
		public void removeContentFromCache(ContentId contentId, boolean recursive, CMSubject subject) throws CMSSecurityException {
			// Calls the interceptor's own forceContentRefresh directly, so the connection check in
			// the override above does not apply here. Passing null info lets the content cache act
			// on the id alone.
			super.forceContentRefresh(contentId, recursive, subject);
			_contentService.removeContentFromCache(contentId, null);
		}

		public void removeContentFromCache(ContentInfo contentInfo) throws CMSServerException, CMSSecurityException{
			// Drops the cached content using both the id and the info taken from the given
			// ContentInfo.
			_contentService.removeContentFromCache(contentInfo.getContentId(), contentInfo);
		}

		@Override
		public void invalidateCaches(boolean recursive, CMSubject subject) {
			if (LOG.isLoggable(Level.FINER)) {
				LOG.finer("Invalidating cache");
			}
			// Invalidates through the intercepted service first, then clears the local mutable
			// caches.
			super.invalidateCaches(recursive, subject);
			invalidateCaches(subject);
		}

		@Override
		public void addContentUpdateListener(ContentUpdateManager contentUpdateManager) {
			_contentUpdateListeners.add(contentUpdateManager);
		}

		public void updateCacheFromEvents(List<EventInfo> events, CMSubject subject)
				throws CMSSecurityException {
			_changelistCacheUpdater.updateCacheFromEvents(events, subject);
		}		
	}

    /**
     * Combines a fresh memory summary and a fresh disk summary into overall totals, and reads
     * refresh settings from the management listener.
     */
    public class CacheSummaryMBean {
        final MemoryCacheSummaryMBean _mem;
        final DiskCacheSummaryMBean _disk;

        public CacheSummaryMBean() {
            _mem = getMemoryCacheSummaryBean();
            _disk = getDiskCacheSummaryMBean();
        }

        /**
         * Access-weighted mean of the per-cache hit percentages. For example, lookups at 90% over
         * 100 accesses and locks at 50% over 300 give (9000 + 15000) / 400 = 60. With no accesses
         * at all, the division gives NaN, which Math.round turns into 0.
         */
        public int getMemoryHitPercentage() {
            double percent = 0;
            percent += _mem.getContentLookupHitPercentage() * _mem.getContentLookupAccesses();
            percent += _mem.getExternalIdHitPercentage() * _mem.getExternalIdAccesses();
            percent += _mem.getMajorInfoHitPercentage() * _mem.getMajorInfoAccesses();
            percent += _mem.getLockInfoHitPercentage() * _mem.getLockInfoAccesses();
            percent += _mem.getFileInfoHitPercentage() * _mem.getFileInfoAccesses();
            percent += _mem.getContentDataHitPercentage() * _mem.getContentDataAccesses();
            percent += _mem.getContentMetaDataHitPercentage() * _mem.getContentMetaDataAccesses();
            percent = percent / getNumberOfMemoryAccesses();
            return (int) Math.round(percent);
        }

        public long getNumberOfMemoryAccesses() {
            long total = 0;
            total += _mem.getContentLookupAccesses();
            total += _mem.getExternalIdAccesses();
            total += _mem.getMajorInfoAccesses();
            total += _mem.getLockInfoAccesses();
            total += _mem.getFileInfoAccesses();
            total += _mem.getContentDataAccesses();
            total += _mem.getContentMetaDataAccesses();
            return total;
        }

        /**
         * Adds up six persistent cache files. Lock info has no disk part in this sum.
         */
        public long getDiskFileSize() throws IOException {
            long total = 0;
            total += _disk.getContentLookupFileSize();
            total += _disk.getExternalIdFileSize();
            total += _disk.getMajorInfoFileSize();
            total += _disk.getFileInfoFileSize();
            total += _disk.getContentDataFileSize();
            total += _disk.getContentMetaDataFileSize();
            return total;
        }
        
        public boolean getCacheRefreshEnabled() {
        	return _managementService.isCacheRefreshEnabled();
        }
        
        public Date getTimeOfLastCacheSync() {
        	// Reads the updater's last-sync timestamp field directly as milliseconds for the Date.
        	return new Date(_managementService._changelistCacheUpdater._timeOfLastSync);
        }
        
        public int getPrimaryView() {
        	return _managementService._primaryViewId;
        }
        
        public long getCacheUpdateInterval() {
        	return _managementService._cacheUpdateInterval;
        }
    }

    /**
     * Reports sizes of the persistent caches. Counts come from serializer statistics and file
     * sizes from local-disk statistics; any other statistics type counts as zero.
     */
    public class DiskCacheSummaryMBean {

        public int getContentLookupSize() {
            return getSize(_contentService.getLookupPersistentCacheStatistics());
        }

        public int getExternalIdSize() {
            return getSize(_contentService.getExternalIdPersistentCacheStatistics());
        }

        public int getMajorInfoSize() {
            return getSize(_majorService.getPersistentStatistics());
        }

        public int getFileInfoSize() {
            return _fileService instanceof FileServiceCaching
                    ? getSize(((FileServiceCaching) _fileService).getFileInfoPersistentCacheStatistics())
                    : 0;
        }

        public int getContentDataSize() {
            ContentStorage.Statistics s = _contentService.getPersistentStorageCacheStatistics();
            // Only AbstractContentStorageSerializer statistics expose stored counts. A null result
            // fails the instanceof test and yields 0.
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getNumberOfStoredContentDatas()
                    : 0;
        }

        public int getContentMetaDataSize() {
            ContentStorage.Statistics s = _contentService.getPersistentStorageCacheStatistics();
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getNumberOfStoredContentMetaDatas()
                    : 0;
        }

        public long getContentLookupFileSize() throws IOException {
            return getFileSize(_contentService.getLookupPersistentCacheStatistics());
        }

        public long getExternalIdFileSize() throws IOException {
            return getFileSize(_contentService.getExternalIdPersistentCacheStatistics());
        }

        public long getMajorInfoFileSize() throws IOException {
            return getFileSize(_majorService.getPersistentStatistics());
        }

        public long getFileInfoFileSize() throws IOException {
            return _fileService instanceof FileServiceCaching
                    ? getFileSize(((FileServiceCaching) _fileService).getFileInfoPersistentCacheStatistics())
                    : 0;
        }

        public long getContentDataFileSize() throws IOException {
            ContentStorage.Statistics s = _contentService.getPersistentStorageCacheStatistics();
            // File sizes are only available when the persistent content storage reports
            // ContentStorageLocalDisk statistics. Otherwise the result is 0.
            return s instanceof ContentStorageLocalDisk.Statistics
                    ? ((ContentStorageLocalDisk.Statistics) s).getContentDataTotalFileSize()
                    : 0;
        }

        public long getContentMetaDataFileSize() throws IOException {
            ContentStorage.Statistics s = _contentService.getPersistentStorageCacheStatistics();
            return s instanceof ContentStorageLocalDisk.Statistics
                    ? ((ContentStorageLocalDisk.Statistics) s).getContentMetaDataTotalFileSize()
                    : 0;
        }
    }

    /**
     * Reports memory cache sizes, access counts and hit percentages, reading each statistics
     * object again on every call.
     */
    public class MemoryCacheSummaryMBean {
        public long getContentLookupAccesses() {
            return getAccesses(_contentService.getLookupMemoryCacheStatistics());
        }

        public long getExternalIdAccesses() {
            return getAccesses(_contentService.getExternalIdMemoryCacheStatistics());
        }

        public long getMajorInfoAccesses() {
            return getAccesses(_majorService.getMemoryStatistics());
        }

        public long getLockInfoAccesses() {
            return getAccesses(_lockService.getMemoryStatistics());
        }

        public long getFileInfoAccesses() {
            return _fileService instanceof FileServiceCaching
                    ? getAccesses(((FileServiceCaching) _fileService).getFileInfoMemoryCacheStatistics())
                    : 0;
        }

        public long getContentDataAccesses() {
            ContentStorage.Statistics s = _contentService.getMemoryStorageCacheStatistics();
            // Counts accesses as hits plus misses. For example, 40 hits and 10 misses give 50.
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getContentDataHits() +
                    ((AbstractContentStorageSerializer.Statistics) s).getContentDataMisses()
                    : 0;
        }

        public long getContentMetaDataAccesses() {
            ContentStorage.Statistics s = _contentService.getMemoryStorageCacheStatistics();
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getContentMetaDataHits() +
                    ((AbstractContentStorageSerializer.Statistics) s).getContentMetaDataMisses()
                    : 0;
        }

        public int getContentLookupHitPercentage() {
            return getHitPercentage(_contentService.getLookupMemoryCacheStatistics());
        }

        public int getExternalIdHitPercentage() {
            return getHitPercentage(_contentService.getExternalIdMemoryCacheStatistics());
        }

        public int getMajorInfoHitPercentage() {
            return getHitPercentage(_majorService.getMemoryStatistics());
        }

        public int getLockInfoHitPercentage() {
            return getHitPercentage(_lockService.getMemoryStatistics());
        }

        public int getFileInfoHitPercentage() {
            return _fileService instanceof FileServiceCaching
                    ? getHitPercentage(((FileServiceCaching) _fileService).getFileInfoMemoryCacheStatistics())
                    : 0;
        }

        public int getContentDataHitPercentage() {
            ContentStorage.Statistics s = _contentService.getMemoryStorageCacheStatistics();
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getContentDataHitPercentage()
                    : 0;
        }

        public int getContentMetaDataHitPercentage() {
            ContentStorage.Statistics s = _contentService.getMemoryStorageCacheStatistics();
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getContentMetaDataHitPercentage()
                    : 0;
        }

        public int getContentLookupSize() {
            return getSize(_contentService.getLookupMemoryCacheStatistics());
        }

        public int getExternalIdSize() {
            return getSize(_contentService.getExternalIdMemoryCacheStatistics());
        }

        public int getMajorInfoIdSize() {
            return getSize(_majorService.getMemoryStatistics());
        }

        public int getLockInfoSize() {
            return getSize(_lockService.getMemoryStatistics());
        }

        public int getFileInfoSize() {
            return _fileService instanceof FileServiceCaching
                    ? getSize(((FileServiceCaching) _fileService).getFileInfoMemoryCacheStatistics())
                    : 0;
        }

        public int getContentDataSize() {
            ContentStorage.Statistics s = _contentService.getMemoryStorageCacheStatistics();
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getNumberOfStoredContentDatas()
                    : 0;
        }

        public int getContentMetaDataSize() {
            ContentStorage.Statistics s = _contentService.getMemoryStorageCacheStatistics();
            return s instanceof AbstractContentStorageSerializer.Statistics
                    ? ((AbstractContentStorageSerializer.Statistics) s).getNumberOfStoredContentMetaDatas()
                    : 0;
        }
    }

    /**
     * Only HashObjectStorage statistics carry a file size. Null or any other type gives 0.
     */
    protected long getFileSize(CollectionStatistics stats) throws IOException {
        return stats instanceof HashObjectStorage.Statistics
                ? ((HashObjectStorage.Statistics) stats).getTotalFileSize()
                : 0;
    }

    protected int getSize(CollectionStatistics stats) {
        // A missing cache counts as empty, so summary totals still add up.
        return stats != null ? stats.getSize() : 0;
    }

    protected long getAccesses(CollectionStatistics stats) {
        // Accesses are hits plus misses, or 0 for a missing cache. This is the weight used in
        // getMemoryHitPercentage.
        return stats != null ? stats.getHits() + stats.getMisses() : 0;
    }

    protected int getHitPercentage(CollectionStatistics stats) {
        // A missing cache reports 0%. With 0 accesses, its share of the weighted mean is also 0.
        return stats != null ? stats.getHitPercentage() : 0;
    }

	private void assertConnected(String message)
	{
		if (!_serviceControl.isConnected()) {
			// The code 50300 is passed on unchanged in the exception.
			throw new CMSServiceUnavailableException(50300, message);
		}
	}

	public void updateCacheFromEvents(List<EventInfo> events, CMSubject subject)
			throws CMSSecurityException {
		// Forwards the events to the changelist updater through the management listener.
		_managementService.updateCacheFromEvents(events, subject);
	}
}
