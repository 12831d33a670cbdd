/*
 * Wraps a workflow service, caching content-level and version-level workflow info per content id
 * in a size-bounded LRU cache, while workflow lookups and writes pass straight through. Reads
 * check the cache under its lock, call the wrapped service outside the lock on a miss, and store
 * the result only if no invalidation happened in between. An invalidation counter shared by all
 * methods tracks this. Writes go to the wrapped service first and then drop the entry for that
 * content.
 */
package com.dorvavia.service.cm.legacy;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.common.collections.CollectionStatistics;
import com.dorvavia.common.collections.LRUCache;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.standard.StdContentId;

import java.util.logging.Logger;

/**
 * A caching implementation of {@link WorkflowService}, keeping content and version
 * workflow info in a separate LRU cache.
 */
public class WorkflowServiceCaching implements WorkflowService {
    
    @SuppressWarnings("unused")
    private static final Logger LOG = LogUtil.getLog();

    private final WorkflowService _workflowService;
    /**
     * Keys are always StdContentId copies, and every access happens inside synchronized (_cache).
     */
    private final LRUCache<ContentId, CacheEntry> _cache;
    /** Counts invalidations; guarded by the _cache lock. */
    private long _invalidations;

    public WorkflowServiceCaching(WorkflowService workflowService, int maxEntries) {
        _workflowService = workflowService;
        _cache = new LRUCache<ContentId, CacheEntry>(maxEntries);
    }
    
    public CollectionStatistics getMemoryStatistics() {
        return _cache.getStatistics();
    }
    
    @Override
    public WorkflowInfo getWorkflowInfo(RealContentId rcid, CMSubject subject)
            throws CMSServerException, CMSSecurityException {
        // no caching of individual workflows
        return _workflowService.getWorkflowInfo(rcid, subject);
    }

    @Override
    public ContentWorkflowInfo getContentWorkflowInfo(ContentId cid,
            CMSubject subject) throws CMSServerException, CMSSecurityException {
        // get, put and remove all convert ids the same way, so lookups and removals hit the same
        // key whatever ContentId implementation the caller supplies.
        ContentId safeCId = new StdContentId(cid); 
        ContentWorkflowInfo cwi;
        long invalidations;
        
        synchronized (_cache) {
            CacheEntry ce = _cache.get(safeCId); 
            cwi = ce != null ? ce.getContentWorkflowInfo() : null;
            // This snapshot of the counter is compared after the uncached fetch to detect
            // invalidations made meanwhile.
            invalidations = _invalidations;
        }
        
        if (cwi == null) {
            // The wrapped service is called outside the lock so a slow fetch does not block other
            // cache users. A null result is never cached and is fetched again on the next call.
            cwi = _workflowService.getContentWorkflowInfo(safeCId, subject);
            
            if (cwi != null) {            
                synchronized (_cache) {
                    // If the counter has moved, the fetched value may predate a clear or removal
                    // and is dropped. Example: snapshot 3, then a workflow action raises the
                    // counter to 4, so nothing is stored.
                    if (invalidations == _invalidations) {
                        getOrCreateCacheEntry(safeCId).setContentWorkflowInfo(cwi);
                    }
                }
            }
        }
        
        return cwi;
    }

    /**
     * Caller must hold the _cache lock; a new entry starts with placeholder content info.
     */
    private CacheEntry getOrCreateCacheEntry(ContentId cid) {
        CacheEntry ce = _cache.get(cid);
        
        if (ce == null) {
            ce = new CacheEntry();
            _cache.put(cid, ce);
        }
        
        return ce;
    }

    @Override
    public VersionWorkflowInfo getVersionWorkflowInfo(RealContentId rcid,
            CMSubject caller) throws CMSServerException, CMSSecurityException {
        ContentId safeCId = new StdContentId(rcid); 
        VersionWorkflowInfo vwi;
        long invalidations;
        
        synchronized (_cache) {
            CacheEntry ce = _cache.get(safeCId);
            // A version lookup can hit even when no content-level info has ever been fetched for
            // that content.
            vwi = ce != null ? ce.getVersionWorkflowInfo(rcid) : null;
            invalidations = _invalidations;
        }
        
        if (vwi == null) {
            vwi = _workflowService.getVersionWorkflowInfo(rcid, caller);
            
            if (vwi != null) {            
                synchronized (_cache) {
                    if (invalidations == _invalidations) {
                        getOrCreateCacheEntry(safeCId).addVersionWorkflowInfo(vwi);
                    }
                }
            }
        }
        
        return vwi;
    }

    @Override
    public void setContentWorkflowId(RealContentId rcid, RealContentId wrcid,
            CMSubject subject) throws CMSServerException, CMSSecurityException,
            CMSConflictException, CMSNotFoundException {
        // The entry is removed only after the write succeeds; an exception leaves the cache
        // unchanged.
        _workflowService.setContentWorkflowId(rcid, wrcid, subject);
        removeFromCache(rcid);
    }

    @Override
    public void doContentWorkflowAction(RealContentId rcid,
            WorkflowAction action, CMSubject subject) throws CMSServerException,
            CMSSecurityException, CMSConflictException, CMSNotFoundException {
        _workflowService.doContentWorkflowAction(rcid, action, subject);
        removeFromCache(rcid);
    }
    
    public void clearCache() {
        synchronized (_cache) {
            _cache.clear();
            // The counter rises even when nothing was cached, which still discards any fetch that
            // is in flight.
            _invalidations++;
        }
    }
    
    public void removeFromCache(ContentId cid) {
        synchronized (_cache) {
            _cache.remove(new StdContentId(cid));
            _invalidations++;
        }
    }
    
    /**
     * Until real content info is set, version infos are collected in a placeholder.
     * setContentWorkflowInfo replaces that object, so any version infos added before it are no
     * longer held by the entry.
     */
    static class CacheEntry  {

        private ContentWorkflowInfo _contentWorkflowInfo = 
            new ContentWorkflowInfo();
        /**
         * The flag makes the placeholder read as a miss, so callers fetch the real content info.
         */
        private boolean _contentWorkflowInfoIsReal = false;
        
        public void setContentWorkflowInfo(ContentWorkflowInfo cwi) {
            _contentWorkflowInfo = cwi;
            _contentWorkflowInfoIsReal = true;
        }

        public ContentWorkflowInfo getContentWorkflowInfo() {
            return _contentWorkflowInfoIsReal ? _contentWorkflowInfo : null;
        }

        public void addVersionWorkflowInfo(VersionWorkflowInfo vwi) {
            _contentWorkflowInfo.addVersionWorkflowInfo(vwi);
        }

        /**
         * Versions within an entry are looked up by commit id.
         */
        public VersionWorkflowInfo getVersionWorkflowInfo(RealContentId rcid) {
            return _contentWorkflowInfo.getVersionWorkflowInfo(rcid.getCommitId());
        }
    }
}
