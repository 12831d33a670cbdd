package com.dorvavia.service.cm.basic.server;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.basic.content.ContentServiceCaching;
import com.dorvavia.service.cm.standard.StdRealContentId;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is a helper class that is responsible for updating the 
 * {@link ContentRepositoryCaching}
 * so that it is synchronized with the real repository. To do this it needs
 * to read and apply the changelist in a sensible way.
 */ 
class ChangelistCacheUpdater {
  
  /**
   * Updates the caches from changelist buckets. The read position is persisted so that a restart
   * continues where it stopped.
   */
  private static final Logger LOG = LogUtil.getLog();

  /**
   * Cap on buckets read per sync unless the caller forces a full catch-up.
   */
  private static final int MAX_NOF_BUCKETS_READ_BY_ONE_THREAD = 100;
  /**
   * Buckets read before checking whether the backlog is large enough to drop the caches instead of
   * replaying it.
   */
  private static final int NOF_BUCKETS_BEFORE_OVERFLOWCHECK = 10;
  
  private final Object _triggedSyncInProgressLock = new Object [] { };
  
  private final Object _syncCacheLock = new Object [] { };

  /**
   * The number of events that if present means we have no chance of updating based on 
   * events. Unexpected high number of events indicates that the server needs to restart
   * now and then.
   */
  private static final int NOF_EVENTS_INDICATING_OVERFLOW = 100000; 
  
  /**
   * The set of commits made in this resource. Whenever 
   * the changelist sync thread reads a changelist event having its commit id in
   * this set, the commit id of the event is removed from this set and the event 
   * is ignored. 
   */
  private final Map<ContentId, RealContentId> _locallyUpdatedContents = new HashMap<ContentId, RealContentId>();

  /**
   * The next id that changelist shall start reading from.  
   */
  private final NextChangelistIdStorage _nextIdStorage;

  private final ContentRepositoryCaching _repository;

  private final BatchService _batchService;
  private final long _cacheUpdateInterval;
	private final int _primaryView;
  private final int _bucketSize;

  /**
   * Volatile so that triggerCacheUpdate can test the flags without taking a lock.
   */
  private volatile boolean _triggedSyncInProgress;
  private volatile boolean _syncInProgress;
  volatile long _timeOfLastSync;
  volatile long _timeToSync;

  /**
   * Highest event id applied; events at or below it are skipped. Long.MIN_VALUE means none seen,
   * so nothing is skipped.
   */
  private long _lastSeenEvent;

  public ChangelistCacheUpdater(ContentRepositoryCaching repository, File cacheRootDir, long cacheUpdateInterval, int primaryView, int bucketSize) 
      throws IOException {
      _repository = repository;
      _batchService = repository.getBatchService();
			_primaryView = primaryView;
			_bucketSize = bucketSize;
      _cacheUpdateInterval = cacheUpdateInterval;

      _nextIdStorage = new NextChangelistIdStorage(cacheRootDir);

      /*
       * The next changelist id to read. This is stored to permanent storage so that restarting 
       * can be made seamless. If no id is found, one is fetched from the latest
       * changelist event on the first sync.
       */
      EventId id = _nextIdStorage.getId();
      
      // Storage holds the next id to read, so the last seen id is one less. E.g. stored 500 gives
      // 499, and events from 500 on are applied.
      _lastSeenEvent = id != null ? id.getId() - 1 : Long.MIN_VALUE;
  }
  
  /**
   * @param rcid an id that was possibly updated by this server <em>real</em> (non-proxied) repository. 
   * This is an optimization to prevent id's to be read and applied twice. 
   */  
  public void addLocallyUpdatedContent (RealContentId rcid) {
    ContentId cid = rcid.getContentId();
    
    synchronized (_locallyUpdatedContents) {
      // Keeps whichever entry has the higher commit id, so an older commit reported later does not
      // replace a newer one.
      RealContentId old = _locallyUpdatedContents.put(cid, rcid);
      if (old != null && old.getCommitId() > rcid.getCommitId()) {
        _locallyUpdatedContents.put(cid, old);
      }
    }    
  }  

  public boolean isSyncInProgress () {
    return _syncInProgress;
  }
  
  /**
   * The unlocked test is a cheap pre-filter. The flags are tested again under the lock, so only
   * one triggering thread calls updateCache. Errors are logged, not thrown.
   */
  public void triggerCacheUpdate (long time, CMSubject subject) {
    // No sync in progress or attempted
    if (!_syncInProgress && !_triggedSyncInProgress && _timeToSync <= time) {

      boolean doCallSyncCache = false;

      try {
        synchronized (_triggedSyncInProgressLock) {
          if (!_triggedSyncInProgress && !_syncInProgress) {
            doCallSyncCache = true;
            _triggedSyncInProgress = true;
          }
        }

        if (doCallSyncCache) {
          try {
            updateCache(false, subject);
          }
          catch (CMSServiceUnavailableException e) {
            LOG.log(Level.WARNING, "syncCache failed since service is currently unavailable");
            LOG.log(Level.FINE, "Full stack trace", e);
          }
          catch (Exception e) {
            LOG.log(Level.WARNING, "syncCache failed due to an exception", e);
          }
        }
      }
      finally {
        // Cleared only by the thread that set it.
        if (doCallSyncCache) {
          _triggedSyncInProgress = false;
        }
      }
    }
  }

  /**
   * Loop over the changelist and update our caches.
   * 
   * @param forceCacheIsUpToDate if false it is ok to let the method return before all changes 
   * have been applied. 
   */
  public void updateCache(boolean forceCacheIsUpToDate, CMSubject subject) throws CMSServerException, CMSSecurityException 
  {  
    // Shares its lock with updateCacheFromEvents, so events are never applied concurrently and
    // _lastSeenEvent moves in order.
    synchronized (_syncCacheLock) {
      try {
       _syncInProgress = true;
       // _timeToSync moves forward only when the cache caught up. Otherwise the next trigger may
       // sync again at once.
       if (updateCacheFromBuckets(forceCacheIsUpToDate, subject)) {
         // if false means not executed
         _timeToSync = System.currentTimeMillis() + _cacheUpdateInterval;
       }
      } finally {
        // Recorded even when the sync throws.
        _timeOfLastSync = System.currentTimeMillis();
        _syncInProgress = false;
      }
    }    
  }

	public void close() {
		_nextIdStorage.close();
	}
	
	/** Invalidates the caches if the changelist is too far ahead of the stored position.   
	 */
	private boolean checkIfOverflowAndInThatCaseInvalidateCaches (CMSubject subject) throws CMSServerException, CMSSecurityException {
    EventId currentBucketId = _nextIdStorage.getId();
    EventId lastEventId = _batchService.getChangelistMetadata().getLatestEventId();
    
    // E.g. stored id 1000 and latest 101001 give a gap of 100001, so the caches are dropped
    // instead of replayed.
    if (lastEventId.getId() - currentBucketId.getId() > NOF_EVENTS_INDICATING_OVERFLOW) {
      invalidateCaches(subject);
      return true;
    }
    
    return false;
	}

  /** Invalidating caches is always possible but should be avoided since it causes one-off delays. 
   * (Caches speed up the system.)
   */
  private void invalidateCaches(CMSubject subject) throws CMSServerException, CMSSecurityException {
    // Clears the stored position so the next bucket read restarts from the latest event. Resetting
    // _lastSeenEvent lets the events from there on be applied.
    _lastSeenEvent = Long.MIN_VALUE;
    _repository.invalidateCaches(subject);
    _nextIdStorage.setId(null);
  }

  
  /**
   * Reads up to 10 buckets, checks for overflow, then reads up to 90 more. Only a forced update
   * keeps reading without limit. Returns false when it stopped before catching up.
   */
  private boolean updateCacheFromBuckets(boolean forceCacheIsUpToDate, CMSubject subject) throws CMSServerException, CMSSecurityException 
  {   
    long before = System.currentTimeMillis();
    Counter processedEventsCounter = new Counter();
    
    try {
      // it is assumed that we shall not have to read more than (the initial) MAX_NOF_BUCKETS_READ_BY_ONE_THREAD buckets
      if (updateCacheFromBuckets(forceCacheIsUpToDate, NOF_BUCKETS_BEFORE_OVERFLOWCHECK, subject, processedEventsCounter)) {
        return true;
      }
      
      if (checkIfOverflowAndInThatCaseInvalidateCaches(subject)) {
        return true;
      }
      
      // continue
      if (updateCacheFromBuckets(forceCacheIsUpToDate, MAX_NOF_BUCKETS_READ_BY_ONE_THREAD - NOF_BUCKETS_BEFORE_OVERFLOWCHECK, subject, processedEventsCounter)) {
        return true;
      }
      
      if (!forceCacheIsUpToDate) {
        return false;
      }
      
      updateCacheFromBuckets(forceCacheIsUpToDate, Integer.MAX_VALUE, subject, processedEventsCounter);
      
      return true;
    }
    finally {
      long duration = System.currentTimeMillis() - before;
      int processedEvents = processedEventsCounter.getValue();
      // Routine syncs, under 1000 events and 4000 ms, log at FINE; larger ones log at INFO.
      Level level = processedEvents < 1000 && duration < 4000 ? Level.FINE : Level.INFO;
      LOG.log(level, "Processed " + processedEvents + " events from changelist in " + duration + " ms.");
    }
  }

  private boolean updateCacheFromBuckets(boolean forceEventLogUpdate, int maxNumberOfBuckets, CMSubject subject, Counter processedEventsCounter) 
      throws CMSServerException, CMSSecurityException {
    boolean cacheUpToDate = false;
    int i = 0;
    
    while (i < maxNumberOfBuckets && !cacheUpToDate) {
      cacheUpToDate = updateCacheFromBucket(forceEventLogUpdate, subject, processedEventsCounter);

      i++;
    }
 
    return cacheUpToDate;
  }

  private boolean updateCacheFromBucket(boolean forceEventLogUpdate, CMSubject subject, Counter processedEventsCounter) 
      throws CMSServerException, CMSSecurityException {
    List<EventInfo> newEvents = new ArrayList<EventInfo>();

    LOG.fine("sync");

    try {
      // With no stored position, reading starts at the latest event rather than replaying earlier
      // history.
      if (_nextIdStorage.getId() == null) {
        EventId nextId = _batchService.getChangelistMetadata().getLatestEventId();

        if (nextId == null) {
          LOG.info("Server reports no changes");
          return true;
        }

        _nextIdStorage.setId(nextId);
      }

      ChangelistResult result = _batchService.getChangelist(_nextIdStorage.getId(), _bucketSize, forceEventLogUpdate, subject);

      updateCacheFromEvents(result, processedEventsCounter, newEvents, subject);

      // A null next id means the end of the changelist was reached.
      if (result.getNextEventId() == null) {
        return true;
      }

      // The position is stored only after this bucket's events were applied. A failure makes the
      // bucket be read again, and _lastSeenEvent skips what was already applied.
      _nextIdStorage.setId(result.getNextEventId());
      
      return false;
    } catch (CMSNotFoundException e) {
      invalidateCaches(subject);

      return true;
    }
    finally {
      // Runs even when an exception is thrown, so events applied before the failure are still
      // persisted and announced.
      if (newEvents.size() > 0) {
        _repository.syncPersistentStorage();
        _repository.sendChangelistUpdateEvent(newEvents);
      }
    }
  }

  /**
   * Applies externally supplied events under the same lock as updateCache. The counter and
   * new-event list are discarded.
   */
  public void updateCacheFromEvents(List<EventInfo> changelist, CMSubject subject) throws CMSSecurityException {
    synchronized (_syncCacheLock) {
      updateCacheFromEvents(changelist, new Counter(), new ArrayList<EventInfo>(), subject);
    }
  }
  
  private void updateCacheFromEvents(List<EventInfo> changelist, Counter processedEventsCounter, List<EventInfo> newEvents, CMSubject subject) throws CMSSecurityException {
    for (EventInfo eventInfo : changelist) {
      EventId eventId = eventInfo.getId();

      // Events without an id are always applied and leave _lastSeenEvent unchanged.
      if (eventId != null && eventId.getId() <= _lastSeenEvent) {
        continue;
      }
    
      // Versions below -2 are not applied but still advance _lastSeenEvent and are counted.
      if (eventInfo.getVersion()  >= 0 || eventInfo.getVersion() == -1 || eventInfo.getVersion() == -2) {
        updateCacheFromEventInfo(eventInfo, subject);
        newEvents.add(eventInfo);
      }

      if (eventId != null) {
        _lastSeenEvent = eventId.getId(); 
      }

      processedEventsCounter.incrementByOne();
    }
  }
  
  private void updateCacheFromEventInfo(EventInfo eventInfo, CMSubject subject) throws CMSSecurityException, CMSServerException {
    ContentId cid = eventInfo.getContentId();
    RealContentId rcid = new StdRealContentId(cid, eventInfo.getVersion());
      
    int eventType = eventInfo.getEventType();
    boolean addFullContentDataToCache = false;
    boolean refreshContentInfo = false;

    // Held so that lookups and removals here stay consistent with addLocallyUpdatedContent.
    synchronized (_locallyUpdatedContents) {
      // non-changes to contents handled here, locking events etc also including discarding content data cache on workflow updates

      // possible locking event or workflow update!
      if (eventInfo.getVersion() == -1 || eventInfo.getVersion() == -2) {
        if (isUpdateEvent(eventType)) {
          _repository.refreshContentInfo(cid, subject);
        } else if (isDeleteEvent(eventType)) {
          _repository.contentRemoved(cid, subject);
          _locallyUpdatedContents.remove(cid);
        } else if (isWorkflowEvent(eventType)) {
          // no content modification as a result of workflow event
          _repository.clearWorkflowInfoCache(cid);
        } else {
          throw new CMSServerException(50100, "Unsupported event type: "
              + eventInfo);
        }
      } else {
        int eventView = eventInfo.getView();

        // Order matters: own commits first, then deletes on all views, then commits older than a
        // recorded local one, and only then the event type.
        if (isEventCausedByThisClient(eventView, rcid)) {
          // ok, we wrote it, we don't have to deal with it...
        } else if (isDeleteEvent(eventType) && isEventOnAllViews(eventView)) {
          _repository.contentRemoved(rcid, subject);
        } else if (isEventOldNewsToThisClient(rcid)) {
          getContentService().updateLookupCache(rcid, eventView, -1);
        } else if (isCreateEvent(eventType)) {
          if (isEventOnAllViews(eventView) || isEventOnPrimaryView(eventView)) {
            addFullContentDataToCache = true;
          }

          getContentService().updateLookupCache(rcid, eventView, 20000);
        } else if (isDeleteEvent(eventType)) {
          getContentService().updateLookupCache(rcid, eventView, 40400);
        } else if (isWorkflowEvent(eventType)) {
          _repository.clearWorkflowInfoCache(rcid);
        } else if (isUpdateEvent(eventType)) {
          addFullContentDataToCache = true;
        } else {
          throw new CMSServerException(50100, "Unsupported event type: "
              + eventInfo);
        }
      }
    }

    // moved out of sync block since it could involve fetching data (for primary view)
    if (addFullContentDataToCache) {
     try {
       _repository.refreshContentData(rcid, eventInfo.getView(),
           subject);
     } catch (Exception e) {
       LOG.log(Level.FINE, "Service unavailable, can't refresh content data.", e);
     }
    }
    
    if (refreshContentInfo) {
      _repository.refreshContentInfo(cid, subject);
    }
  }

  private ContentServiceCaching getContentService() {
    return (ContentServiceCaching) _repository.getContentService();
  }

  /**
   * @return true if rcid is the commit recorded as made by this client
   * for its content id.
   */
  private boolean isEventCausedByThisClient(int eventView, RealContentId rcid) {
    ContentId cid = rcid.getContentId();
    RealContentId local = _locallyUpdatedContents.get(cid);

    // local may be null, in which case this is false.
    if (rcid.equals(local)) {
      // ok, we made this commit, no refresh of our caches is necessary
      // for our this writing view since they have already been updated.

      // If this is the set view, then this is the last commit. When the last
      // commit has been processed we clear it from the set.
      if (eventView == -1 || isEventOnAllViews(eventView)) {
        _locallyUpdatedContents.remove(cid);
      }
      
      return true;
    }
    
    return false;
  }

  /**
   * @return true iff rcid was in the locally known list of updated contents
   * for a commit not lower than the one in rcid. 
   */ 
  private boolean isEventOldNewsToThisClient(RealContentId rcid) {
    ContentId cid = rcid.getContentId();
    RealContentId local = _locallyUpdatedContents.get(cid);
    
    // A recorded commit equal to or newer than the event's makes this return true. An older one is
    // forgotten and the event is processed normally.
    if (local != null && local.getCommitId() < rcid.getCommitId()) {
      // the changelisted commit is newer than the local one, so forget
      // the local commit and let the event be processed
      _locallyUpdatedContents.remove(cid);
      return false;
    }

    return local != null;
  }

  private boolean isDeleteEvent(int eventType) {
    return eventType == 0;
  }

  private boolean isCreateEvent(int eventType) {
    return eventType == 2;
  }

  private boolean isUpdateEvent(int eventType) {
    return eventType == 1;
  }

  private boolean isWorkflowEvent(int eventType) {
    return eventType == 3;
  }
  
  private boolean isEventOnPrimaryView(int viewId) {
    return viewId == _primaryView;
  }

  private boolean isEventOnAllViews(int viewId) {
    return viewId == -2;
  }

  /**
   * Unsynchronized; each sync uses its own instance on a single thread.
   */
  private static class Counter {
    private int value = 0;
    
    public Counter () {
      
    }
    
    public void incrementByOne () {
      value++;
    }
    
    public int getValue () {
      return value;
    }
  }
}
