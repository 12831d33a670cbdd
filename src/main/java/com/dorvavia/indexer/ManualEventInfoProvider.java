package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.client.impl.exceptions.EJBFinderException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class that allows to manually add content IDs to be indexed. 
 * In order to add content IDs programatically, the 
 * <code>addContentIds(...)</code> method must be called with
 * the new IDs that must be indexed. 
 * Once added, those IDs will enter in a pool, and they will 
 * be referenced in the form of <code>EventInfo</code> elements 
 * by the <code>getNextBatch</code> method. This method can return 
 * only a pre-defined maximum number of event info elements. Also,
 * whenever called the reported IDs are taken out of the pool.
 * Whenever the last batch of EventInfos is returned we can 
 * guarantee that all previously added IDs have been reported.
 *
 */
public class ManualEventInfoProvider {

    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Shared by every empty call and every instance, so callers must not add to the returned list.
     */
    private static final List<EventInfo> EMPTY_EVENT_LIST = new ArrayList<EventInfo>(0);
    
    private List<ContentId> _contentIds;
    private final int _bucketSize;
    private int _version;
    private final PolicyCMServer _cmServer;
    private final int _viewId;
    
    public ManualEventInfoProvider(PolicyCMServer cmServer, int bucketSize, int viewId) {
        // Only views 1 and 0 are accepted. Each maps to the fixed symbolic version that is
        // resolved in getNextBatch.
        if (viewId == 1) {
            _version = VersionedContentId.DEFAULT_STAGE_VERSION;
        } else if (viewId == 0) {
            _version = -8;
        } else {
            throw new IllegalArgumentException("viewId must be either '1' or '0' not '" + viewId + "'");
        }
        _viewId = viewId;
        _cmServer = cmServer;
        _bucketSize = bucketSize;
        _contentIds = new ArrayList<ContentId>();
    }
    
    /**
     * Returns the manually added content IDs (as a list of EventInfo objects). 
     * It will never return more than _bucketSize elements. The returned IDs are 
     * taken off the pool that has been filled up by calling the 
     * {@link #addContentIds(List)} method.
     *  
     * @return the manually added content IDs as a list of EventInfo objects.
     */
    public synchronized List<EventInfo> getNextBatch() {
    	// Check if no content Ids were added
        if (_contentIds.isEmpty()) {
            return EMPTY_EVENT_LIST;
        }
        
        // Takes at most _bucketSize ids from the head of the pool. With 250 ids and a bucket of
        // 100, the first 100 are taken and 150 remain. subList is a view, so clearing it below
        // removes exactly these ids. _bucketSize must be positive: with zero every batch is empty
        // and the pool never drains.
        List<ContentId> resultView = _contentIds.subList(0, Math.min(_bucketSize, _contentIds.size()));
        List<EventInfo> result = new ArrayList<EventInfo>(resultView.size());
                
        for (ContentId contentId: resultView) {
            VersionedContentId vcid;
            try {
                vcid = _cmServer.translateSymbolicContentId(new VersionedContentId(contentId, _version));
            } catch (EJBFinderException e) {
                // The content no longer exists; skip it
                LOG.warning("ContentId '" + contentId.getContentIdString() + " not found, will not reindex");
                // Skipped ids are still dropped by the clear below, so they are never retried.
                continue;
            } catch (CMException e) {
                // Throwing here skips the clear, so every id in this slice stays in the pool for
                // the next call.
                throw new CMRuntimeException(e);
            }

            RealContentId rcid = ServiceUtil.convertVersionedContentId(vcid);
            
            // Manually queued content gets the fixed event id -3
            result.add(new StdEventInfo(new StdEventId(-3), 2, _viewId, rcid.getContentId(), rcid.getCommitId(), -1));
        }
        
        // Removes the whole slice from the pool, skipped ids included.
        resultView.clear();
        
        if (_contentIds.isEmpty()) {
            LOG.info("Finished processing the manually added content ids");
        }

        return result;
    }
    
    /**
     * Adds to a reservoir of content IDs that the implementer wants to index. 
     * This method can be invoked as many times as necessary. Once the IDs are 
     * added to this pool, they will be reported by the 
     * {@link #getNextBatch() getNextBatch} and removed from the pool.
     * 
     * @param ids The list of IDs to be indexed
     */
    public synchronized void addContentIds(List<ContentId> ids) {
    	// Adds the manually added content ids to the pool
        _contentIds.addAll(ids);
        LOG.info("Added '" + ids.size() + "' content id(s) to the manual queue");
    }
    
    /**
     * Convenience method to identify when the pool of content IDs is empty.
     * @return True if all content IDs added via {@link #addContentIds(List) addContentIds} have been indexed.
     */
    public synchronized boolean isUpToDate() {
        // Also true before any ids have been added.
        return _contentIds.isEmpty();
    }

    public synchronized long getContentIdsLeftToProcess() {
    	return _contentIds.size();
    }
}
