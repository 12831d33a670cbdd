/*
 * Delegates batch operations to another BatchService, but limits changelist reads and changelist
 * metadata to events this object has been told about through update. The update listener callback
 * raises a shared atomic high-water mark. getChangelist and getChangelistMetadata read that mark
 * once per call and trim or reject anything newer, so both views agree. Until update has delivered
 * an event with a non-negative id, those two methods refuse service. Commit, content reads,
 * timestamps and event recording pass straight through without checks.
 */
package com.dorvavia.service.cm.remote.http;

import com.dorvavia.service.cm.api.CMSAssertionFailedException;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchResult;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistMetadata;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.ContentTransferFilter;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.api.management.ManagementService;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListener;
import com.dorvavia.service.cm.standard.batch.StdChangelistMetadata;
import com.dorvavia.service.cm.standard.batch.StdChangelistResult;
import com.dorvavia.service.cm.standard.event.StdEventId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BatchServiceWrapper
        implements BatchService, ChangeListUpdateListener {
    /**
     * Target of every call; the wrapper adds no behaviour to commit, getContents,
     * getServerTimestamp or event recording.
     */
    private final BatchService _batchService;

    /**
     * Track the last event id seen in the changelist updates received by this
     * class. Calls to {@link #getChangelist} should never return changelist
     * items with ids newer than this in order to be consistent with the
     * metadata returned by {@link #getChangelistMetadata}
     */
    private AtomicLong _latestSeenEventId = new AtomicLong(Long.MIN_VALUE);

    /**
     * Used only by getChangelist, to sync the cache when the caller forces an event log update.
     */
    private final ManagementService _managementService;

    public BatchServiceWrapper(BatchService batchService, ManagementService managementService) {
        this._batchService = batchService;
        this._managementService = managementService;
    }

    @Override
    public BatchResult commit(
            ContentTransferCommand[] contents,
            ContentTransferFilter transferFilter,
            CMSubject caller)
            throws CMSServerException, CMSSecurityException,
            CMSNotFoundException, CMSConflictException {
        return _batchService.commit(contents, transferFilter, caller);
    }

    @Override
    public BatchResult getContents(
            RealContentId[] ids,
            ContentTransferFilter transferFilter,
            CMSubject caller)
            throws CMSServerException {
        return _batchService.getContents(ids, transferFilter, caller);
    }

    @Override
    public BatchResult getContents(
            int viewId,
            long viewTime,
            ContentId[] ids,
            ContentTransferFilter transferFilter,
            CMSubject caller)
            throws CMSServerException {
        return _batchService.getContents(viewId, viewTime, ids, transferFilter,
                caller);
    }

    @Override
    public ChangelistResult getChangelist(
            EventId eventId,
            int maxNumberOfResults,
            boolean forceEventLogUpdate,
            CMSubject subject)
            throws CMSNotFoundException, CMSServerException {
        // Fails with service-unavailable status 50300 until update has seen a non-negative event
        // id.
        assertStarted();

        // The sync happens here, so the delegate below is always called with forceEventLogUpdate
        // false. A security failure is turned into an assertion failure because the caller is
        // expected to hold that permission.
        if (forceEventLogUpdate) {
            try {
                _managementService.syncCache(true, subject);
            } catch (CMSSecurityException exception) {
                // The caller is expected to be permitted to force a cache update
                throw new CMSAssertionFailedException(
                        "Not permitted to force cache update", exception);
            }
        }

        // Read once, so every comparison below uses the same mark even if update raises it
        // meanwhile.
        long latestSeen = _latestSeenEventId.longValue();

        ChangelistResult changelist = _batchService.getChangelist(eventId,
                maxNumberOfResults, false, subject);

        // Example: mark 100, events 90..99, next id 100 or null. Nothing is newer than the mark,
        // so the delegate's result is returned unchanged.
        if (changelist.get(changelist.size() - 1).getId().getId() <= latestSeen &&
                (changelist.getNextEventId() == null ||
                        changelist.getNextEventId().getId() <= latestSeen)) {
            return changelist;
        } else {
            // Example: mark 100, first event 101. No event on this page has been seen, so the
            // caller gets not-found code 40408.
            if (changelist.get(0).getId().getId() > latestSeen) {
                // changelist starts with an ID we have not yet seen, throw a not
                // found exception
                throw new CMSNotFoundException(
                        40408,
                        "Event '" + eventId.getId() +
                                "' not found! latest seen '" + latestSeen + "'");
            }

            // only return events we have already synced

            List<EventInfo> copy = new ArrayList<EventInfo>(changelist);

            // Example: mark 100, events 95..105. Ids 101..105 are removed, leaving 95..100, and
            // the result is built from this filtered copy, not the delegate's list.
            Iterator<EventInfo> iterator = copy.iterator();
            while (iterator.hasNext()) {
                EventInfo eventInfo = iterator.next();

                if (eventInfo.getId().getId() > latestSeen) {
                    iterator.remove();
                }
            }

            // We discard the next event ID if we removed some elements from the list
            StdChangelistResult filteredList =
                    new StdChangelistResult(copy, changelist.getPreviousEventId(),
                            null);

            return filteredList;
        }
    }

    @Override
    public ChangelistMetadata getChangelistMetadata()
            throws CMSServerException {
        assertStarted();

        // Read before fetching the metadata, so the cap below reflects a single moment.
        long latestSeen = _latestSeenEventId.longValue();
        ChangelistMetadata changelistMetadata = _batchService
                .getChangelistMetadata();
        // Example: latest 120, mark 100. The metadata is rebuilt with bucket sizes and first id
        // kept and the latest id reported as 100.
        if (changelistMetadata.getLatestEventId().getId() <= latestSeen) {
            return changelistMetadata;
        } else {
            // We only return values we have already seen

            return new StdChangelistMetadata(
                    changelistMetadata.getHandledBucketSizes(),
                    changelistMetadata.getFirstEventId(),
                    new StdEventId(latestSeen));
        }
    }

    /**
     * Negative means no update with a non-negative id has arrived yet, including the initial
     * Long.MIN_VALUE.
     */
    private void assertStarted() {
        if (_latestSeenEventId.longValue() < 0) {
            throw new CMSServiceUnavailableException(50300);
        }
    }

    @Override
    public long getServerTimestamp()
            throws CMSServerException {
        return _batchService.getServerTimestamp();
    }

    @Override
    public void recordEvent(EventInfo event)
            throws CMSServerException {
        _batchService.recordEvent(event);

    }

    @Override
    public void recordEvents(EventInfo[] events)
            throws CMSServerException {
        _batchService.recordEvents(events);

    }


    /**
     * Called with each batch of events. It keeps the mark at the largest id seen, so events that
     * arrive out of order or are older than the mark never lower it, and an empty list leaves it
     * unchanged.
     */
    @Override
    public void update(List<EventInfo> events) {
        for (EventInfo eventInfo : events) {
            if (eventInfo.getId().getId() > _latestSeenEventId.longValue()) {
                _latestSeenEventId.set(eventInfo.getId().getId());
            }
        }
    }
}
