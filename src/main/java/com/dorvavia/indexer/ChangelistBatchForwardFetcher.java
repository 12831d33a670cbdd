/*
 * Reads the changelist forward bucket by bucket and also receives new events as a change-list
 * listener, switching to those buffered events once the changelist has caught up with them. update
 * records the first listener event id and appends events to a synchronized buffer. getNextBatch
 * compares that id with the last event id seen in the changelist. Until the two meet it fetches a
 * bucket, trims events that are also in the buffer and moves to the next bucket; after that it
 * drains the buffer on each call.
 */
package com.dorvavia.indexer;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListener;
import com.dorvavia.service.cm.standard.event.StdEventId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangelistBatchForwardFetcher extends ChangelistBatchFetcher implements
        ChangeListUpdateListener {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * The next bucket to fetch from the changelist, or null if there is none.
     */
    private EventId nextBucketId;

    /**
     * Event id >= 0 indicates that we may need to use the listener events
     * buffer in the next bucket.
     */
    private AtomicLong firstKnownListenerEventId = new AtomicLong(-1);

    /**
     * The largest event id of which we have fetched the complete ChangelistResult.
     */
    private AtomicLong lastKnownChangelistEventId = new AtomicLong(-1);

    /**
     * Events we have been notified about.
     */
    private List<EventInfo> listenerEvents;

    public ChangelistBatchForwardFetcher(BatchService batchService, int bucketSize) {
        super(batchService, bucketSize);
        listenerEvents = new ArrayList<EventInfo>();
        // Starting at -1 means that if setStartEventId is never called, the first getNextBatch
        // begins at the latest event id through getStartEventId.
        currentEventId = new StdEventId(-1);
    }

    public void update(List<EventInfo> events) {
        try {
            if (!events.isEmpty()) {
                // Only the first non-empty update sets this id; later updates keep the earliest
                // listener id because compareAndSet fails once the value is no longer -1.
                firstKnownListenerEventId.compareAndSet(-1, events.get(0).getId()
                        .getId());
                addEventsToListenerBuffer(events);
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Unexpected exception during update.", e);
        }
    }

    public void setStartEventId(EventId currentEventId) {
        // Set to one less than the start id, so a listener event equal to the start id already
        // counts as reached in useListenerBuffer.
        lastKnownChangelistEventId.set(currentEventId.getId() - 1);

        this.currentEventId = currentEventId.alignToBucket(bucketSize);
    }

    public List<EventInfo> getNextBatch() throws CMSNotFoundException, CMSServerException {
        if (useListenerBuffer()) {
            // Clearing nextBucketId stops further changelist reads, so isUpToDate then depends
            // only on whether the buffer is empty.
            nextBucketId = null;

            return getBatchFromListenerBuffer();
        }
        LOG.fine("Getting batch from changelist");

        // The id is resolved and aligned again on every call, so a negative id is replaced by the
        // latest event id before the request is made.
        currentEventId = getStartEventId(currentEventId).alignToBucket(bucketSize);
        ChangelistResult changelist = batchService.getChangelist(currentEventId,
                bucketSize,
                false,
                cmSubject);
        
        updateLastKnownChangelistEventId(changelist);
        
        List<EventInfo> result = changelist;
        // Checked again after the fetch because this bucket may have reached the first listener
        // event; those overlapping events are dropped here and delivered from the buffer instead.
        if (useListenerBuffer()) {
            result = purgeEventsThatAreInListenerBuffer(result);
        }

        nextBucketId = changelist.getNextEventId();
        // When there is no next bucket the current id is kept, so a later call fetches the same
        // bucket again.
        if (nextBucketId != null) {
            currentEventId = nextBucketId;
        }

        return result;
    }
    

    private void updateLastKnownChangelistEventId(ChangelistResult changelist) {
        if (!changelist.isEmpty()) {
            int lastIndex = changelist.size() - 1;

            lastKnownChangelistEventId.set(changelist.get(lastIndex).getId().getId());
        }
    }


    /**
     * Remove the events from firstKnownListenerEventId onwards from result. They
     * are in the buffer and will later be fetched from there.
     *
     * @return The updated result.
     */
    private List<EventInfo> purgeEventsThatAreInListenerBuffer(
            List<EventInfo> result) {
        long firstKnown = firstKnownListenerEventId.longValue();
        // Index of the first listener event, assuming one event per id from the start of the
        // bucket; for example, a bucket starting at 200 and a first listener id of 215 give index
        // 15, and ids below the bucket start give 0.
        int toIndex = (int) Math.max(0, firstKnown - currentEventId.getId());

        // The result is cut only when the event at that index really has the expected id;
        // otherwise the whole bucket is returned and a warning is logged.
        if (toIndex < result.size()
                && result.get(toIndex).getId().getId() == firstKnown) {
            result = result.subList(0, toIndex);
        } else {
            LOG
                    .warning("Event " + firstKnown + " not found at index "
                            + toIndex + " in changelist starting at "
                            + currentEventId.getId());
        }
        return result;
    }

    synchronized private List<EventInfo> getBatchFromListenerBuffer() {
        LOG.fine("Getting batch from listener buffer");
        // Copying before clearing gives the caller its own list, while update keeps adding under
        // the same lock.
        List<EventInfo> result = new ArrayList<EventInfo>(listenerEvents);
        listenerEvents.clear();
        return result;
    }

    synchronized private void addEventsToListenerBuffer(List<EventInfo> events) {
        listenerEvents.addAll(events);
    }

    synchronized public boolean isUpToDate() {
        return nextBucketId == null && listenerEvents.isEmpty();
    }
    
    private boolean useListenerBuffer() {
        long firstKnownListenerEventIdLong = firstKnownListenerEventId.longValue();
        // True once a listener event exists and the changelist has been read up to at most one
        // event before it; for example, a last changelist id of 99 and a first listener id of 100
        // switch reading to the buffer.
        return firstKnownListenerEventIdLong >= 0 &&
                firstKnownListenerEventIdLong <= lastKnownChangelistEventId.longValue() + 1;
    }

}
