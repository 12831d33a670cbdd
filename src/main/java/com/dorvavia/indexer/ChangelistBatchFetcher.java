/*
 * Base for fetchers that hand out change events from the batch service's changelist in batches of
 * bucketSize. Subclasses keep their position in currentEventId, set it through setStartEventId and
 * report completion through isUpToDate. Every changelist request uses the shared cmSubject.
 */
package com.dorvavia.indexer;

import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdCMSubject;

import java.util.List;

public abstract class ChangelistBatchFetcher {
    protected final BatchService batchService;
    protected final int bucketSize;
    protected final CMSubject cmSubject = new StdCMSubject("ChangeListBatchFetcher", null, null);
    protected EventId currentEventId = null;
    
    public ChangelistBatchFetcher(BatchService batchService, int bucketSize) {
        this.batchService = batchService;
        this.bucketSize = bucketSize;
    }
    
    /**
     * A negative id marks a start from the latest event in the changelist metadata; any other id
     * is returned unchanged.
     */
    public EventId getStartEventId(EventId startEventId) {
        if(startEventId.getId() < 0) {
            return batchService.getChangelistMetadata().getLatestEventId();
        } else {
            return startEventId;
        }        
    }

    public EventId getCurrentEventId() {
        return currentEventId;
    }    
        
    abstract public boolean isUpToDate();

    abstract public List<EventInfo> getNextBatch() throws CMSNotFoundException,
                                                          CMSServerException;

    abstract public void setStartEventId(EventId currentEventId);
}
