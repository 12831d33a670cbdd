package com.dorvavia.service.cm.basic.lock;

import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.LRUCacheTimeout;
import com.dorvavia.common.collections.StatisticsMap;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.lock.LockInfo;
import com.dorvavia.service.cm.api.lock.LockService;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.lock.StdLockInfo;
import com.dorvavia.service.cm.standard.lock.StdLockServiceInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A caching implementation of the lock service, acting as an 
 * {@link StdLockServiceInterceptor interceptor} in front of another lock service.
 * Lock info is kept in an LRU map with timeouts, keyed by ContentId.
 */ 
public class LockServiceCaching extends StdLockServiceInterceptor implements LockService {
  /**
   * Sentinel cached for content that has no lock, so "not locked" is also a cache hit. It is
   * compared by identity and always turned back into null before returning.
   */
  private static final LockInfo NOT_LOCKED = new StdLockInfo();

  private final StatisticsMap<StdContentId, LockInfo> _lockCacheMemoryMap;
  /**
   * Synchronized view over the LRU map. All cache reads and writes go through it; the raw map is
   * used only for statistics.
   */
  private final Map<StdContentId, LockInfo> _lockCache;
  

  public LockServiceCaching (LockService lockService, int memoryCacheSize, long memoryCacheTimeout) {
    super(lockService);

    _lockCacheMemoryMap = new LRUCacheTimeout<StdContentId, LockInfo>(memoryCacheSize, memoryCacheTimeout);
    _lockCache = Collections.synchronizedMap(_lockCacheMemoryMap);
  }

  public CollectionStatistics getMemoryStatistics () {
    return _lockCacheMemoryMap.getStatistics();
  }

  public void assertLocked (ContentId[] contentIds, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSConflictException {
    super.assertLocked(contentIds, caller);
  }
  
  /**
   * A null from the cache means a miss; a cached NOT_LOCKED means the content is known to be
   * unlocked.
   */
  public LockInfo getLock (ContentId contentId, CMSubject caller) throws CMSServerException, CMSSecurityException {
    // Try to get the lock from cache.
    LockInfo lock = getLockFromCache(contentId);

    if (lock == null) {
      // Missed, try to fetch it using the super (proxied) implementation.
      lock = super.getLock(contentId, caller);
      
      if (lock == null) {
        lock = NOT_LOCKED;
      }
      // Add the lock to cache.
      addLockToCache(contentId, lock);
    }

    // NOT_LOCKED is returned to the caller as null.
    return lock != NOT_LOCKED ? lock : null;
  }

  /**
   * Only cache misses go to the delegate, in one call, and its answers are matched back by
   * position. E.g. ids [a, b, c] with b cached sends [a, c], and the results fill slots 0 and 2.
   */
  public LockInfo [] getLocks (ContentId [] ids, CMSubject caller) throws CMSServerException, CMSSecurityException {
    List<ContentId> missedIds = new ArrayList<ContentId>();
    LockInfo [] locks = new LockInfo [ids.length];

    //
    // Try to get the locks from cache and keep track of the misses.
    //
    for (int l = 0; l < ids.length; l++) {
      locks [l] = getLockFromCache(ids [l]);
      if (locks [l] == null) {
        missedIds.add(ids [l]);
      }
    }

    //
    // Fetch the result on the misses from the super implementation.
    //
    LockInfo [] missedLocks;
    
    if (missedIds.size() > 0) {
      missedLocks = super.getLocks(missedIds.toArray(new ContentId [0]), caller);
    }
    else {
      missedLocks = new LockInfo [] {};
    }

    //
    // Update the result with the misses fetched from super and add those
    // missed to the cache.
    //
    int ml = 0;
    // ml walks missedLocks in the order missedIds was built, so the delegate must return one entry
    // per requested id, in the same order.
    for (int l = 0; l < ids.length; l++) {
      if (locks [l] == null) {
        locks [l] = missedLocks [ml++];
        if (locks [l] == null) {
          locks [l] = NOT_LOCKED;
        }

        addLockToCache(ids [l], locks [l]);
      }
      
      // Converted after caching, so the sentinel stays in the cache while the caller sees null.
      if (locks [l] == NOT_LOCKED) {
        locks [l] = null;
      }
    }

    return locks;
  }

  /**
   * Entries are dropped only after the delegate succeeds; if it throws, the cache is left as it
   * was.
   */
  public void lock (ContentId [] ids, long expireTimeoutMillis, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSConflictException {
    super.lock(ids, expireTimeoutMillis, caller);
    flushContentIds(ids);
  }
	
  public void unlock (ContentId [] ids, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSConflictException {
    super.unlock(ids, caller);
    flushContentIds(ids);
  }

  /**
   * Null entries and locks without a locked id are skipped.
   */
  public void stealLocks (LockInfo [] locks, CMSubject caller) throws CMSServerException, CMSSecurityException, CMSConflictException {
    super.stealLocks(locks, caller);

    for (int l = 0; l < locks.length; l++) {
      ContentId locked = locks [l] != null ? locks [l].getLocked() : null;
      if (locked != null) {
        flushContentId(locked);
      }
    }
  }

  public void flush () {
    _lockCache.clear();
  }
	
  /**
   * Ids are wrapped in StdContentId so removal uses the same key type as put and get.
   */
  public void flushContentId(ContentId id) {
    _lockCache.remove(new StdContentId(id));
  }
	
  public void flushContentIds (ContentId [] ids) {
    for (int l = 0; l < ids.length; l++) {
      flushContentId(ids [l]);
    }
  }

  protected void addLockToCache (ContentId cid, LockInfo lock) {
    _lockCache.put(new StdContentId(cid), lock);
  }
  
  protected LockInfo getLockFromCache (ContentId cid) {
    LockInfo lock = _lockCache.get(new StdContentId(cid));
    return lock;
  }
}
