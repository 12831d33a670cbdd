/*
 * Walks the changelist backwards from a start event, then hands over to a provider of
 * pre-changelist content. setStartEventId must be called first: it records the start time, aligns
 * the current position to a bucket and asks the provider to populate itself. getNextBatch then
 * pulls changelist buckets until the previous event id becomes null, and after that serves the
 * provider's batches. isUpToDate holds only when both sources are used up.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;

import java.util.Collections;
import java.util.List;

/**
 * EventInfos are delivered in reverse order, i.e. starting with the start event id (by default the latest
 * event id) and going backwards through the changelist. Then followed by events pre-changelist. This means
 * that events which occur during reindexing are not handled.
 */
public class ChangelistBatchBackwardFetcher extends ChangelistBatchFetcher {

    private long startTime;
    private EventId startEventId;
    private final EventInfoNotInChangeListProvider notInChangeListProvider;
    private static List<EventInfo> EMPTY_EVENT_INFO_LIST = Collections.emptyList();

    /**
     * @param notInChangeListProvider non-null.
     */
    public ChangelistBatchBackwardFetcher(BatchService batchService, int bucketSize,
EventInfoNotInChangeListProvider notInChangeListProvider)
    {
        super(batchService, bucketSize);
        this.notInChangeListProvider = notInChangeListProvider;
    }

    @Override
    public void setStartEventId(EventId eventId) {
        // A new start is refused while the changelist walk or the provider still has events left.
        if(!isUpToDate()) {
            throw new IllegalStateException("Not allowed to start reindexing when reindexing is ongoing");
        }
        startTime = System.currentTimeMillis();
        // A null argument means starting from the latest event in the changelist metadata.
        this.startEventId = eventId == null ? batchService.getChangelistMetadata().getLatestEventId() : eventId;
        this.currentEventId = startEventId.alignToBucket(bucketSize);

        try {
            notInChangeListProvider.populateWithPreChangeListContent(batchService, cmSubject);
        } catch (Exception e) {
            // Clearing the position on failure means the changelist is not walked, so what follows
            // depends only on the provider's state.
            this.currentEventId = null;
            throw new CMRuntimeException(e);
        }
    }

    public List<EventInfo> getNextBatch() throws CMSNotFoundException, CMSServerException {
        if(isUpToDate()) {
            return EMPTY_EVENT_INFO_LIST;
        }
        if (currentEventId == null) {
            return notInChangeListProvider.getNextBatch();
        } else {
            return getBatchFromChangelist();
        }
    }

    private List<EventInfo> getBatchFromChangelist() throws CMSNotFoundException {
        ChangelistResult changelist = batchService.getChangelist(currentEventId, bucketSize,
                                              false, cmSubject);
        // Taking the previous event id steps one bucket backwards; a null previous id ends the
        // changelist phase and makes getNextBatch switch to the provider.
        currentEventId = changelist.getPreviousEventId();

        return changelist;
    }

    public boolean isUpToDate() {
        return currentEventId==null && notInChangeListProvider.isUpToDate();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTotalEventsToProcess() {
        // Event ids are counted as events here; for example, start id 5000 plus 300 provider
        // events gives a total of 5300.
        return (startEventId != null ? startEventId.getId() : 0)
               + notInChangeListProvider.getTotalEventsLeftToProcess();
    }

    public long getEventsLeftToProcess() {
        return (currentEventId != null ? currentEventId.getId() : 0)
               + notInChangeListProvider.getNumberOfEventsLeftToProcess();
    }

}
