/*
 * Merges several event sources into one batch per call for an index consumer and tracks how far
 * indexing has progressed. handleBatch builds or reuses a pending batch through
 * getMergedEventBatch, which combines catch-up changelist events, reindex events, manually added
 * content ids and needs-indexing events, each checked by eventIsInteresting. The pending batch
 * stays in latestBatch until batchProcessed clears it, so a batch whose consumer throws is
 * filtered again and retried on the next call. supplyReindexEvents and supplyOfflineReindexUntil
 * set the reindex flags that getMergedEventBatch reads, and latestEventId records the newest
 * catch-up event taken into a batch.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.lang.Sleeper;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.catchup.ChangelistStartTimeFetcher;
import com.dorvavia.indexer.catchup.LatestIndexEventId;
import com.dorvavia.service.cm.api.CMSApplicationException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServiceUnavailableException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServerException;

/**
 * Provides event ids that needs to be processed.
 */
@SuppressWarnings("deprecation")
public class DefaultSolrEventInfoProvider implements SolrEventInfoProvider,
        SolrIndexerInfoProvider {
    /**
     * System property that, when set to "true" (case ignored by Boolean.valueOf), starts a full
     * reindex the first time catch-up finds no start event id for the index.
     */
    private static final String REINDEX_IF_EMPTY_INDEX_PROPERTY = "reindexIfEmptyIndex";

    private static final Logger LOG = LogUtil.getLog();

    final ChangelistBatchForwardFetcher indexBatchFetcher;
    final ChangelistBatchBackwardFetcher reindexBatchFetcher;
    final ManualEventInfoProvider manuallyAddedFetcher;

    final int viewId;

    /**
     * Batch handed to the consumer but not yet acknowledged by batchProcessed; null means the next
     * call builds a fresh batch.
     */
    private volatile List<EventInfo> latestBatch;

    /**
     * Newest catch-up event id taken into a batch; null until the first catch-up call resolves a
     * starting point.
     */
    private volatile EventId latestEventId;

    /**
     * When true, catch-up and manually added events are skipped, and reindex events up to
     * offlineReindexUntil are the only changelist source.
     */
    private volatile boolean offlineReindex;

    private volatile boolean reindexing;

    private SolrIndexerInfoBean solrIndexerInfo;

    private SolrEventInfoFilter eventInfoFilter;

    private static final CMSubject cmSubject = new StdCMSubject(
            "SolrIndexer", null, null);

    private final String indexName;

    private final ChangelistStartTimeFetcher changeListStartTimeFetcher;

    /**
     * Starts at -1 so ensureStartEventIdSet can tell it has not been resolved; it is also the seed
     * passed to the forward fetcher when catch-up finds no start id.
     */
    private EventId startEventId = new StdEventId(-1);

    private volatile EventId offlineReindexUntil;

    private NeedsIndexingProvider needsIndexingProvider;

    static private final String reindexUntilUsage = "reindex until is not allowed (Stop Dorvavia, remove the index, start Dorvavia and retry)";

    /**
     * The start time fetcher built here serves both catch-up startup and the empty-index check in
     * supplyOfflineReindexUntil.
     */
    public DefaultSolrEventInfoProvider(String indexName,
            ChangelistBatchForwardFetcher indexBatchFetcher,
            ChangelistBatchBackwardFetcher reindexBatchFetcher,
            ManualEventInfoProvider fromContentIdFetcher,
            NeedsIndexingProvider needsIndexingProvider, int viewId,
            SolrEventInfoFilter eventInfoFilter,
            LatestIndexEventId latestIndexEventId, String serverUrl) {
        this.indexName = indexName;
        this.indexBatchFetcher = indexBatchFetcher;
        this.reindexBatchFetcher = reindexBatchFetcher;
        this.manuallyAddedFetcher = fromContentIdFetcher;
        this.needsIndexingProvider = needsIndexingProvider;
        this.viewId = viewId;
        reindexing = false;
        offlineReindex = false;
        solrIndexerInfo = new SolrIndexerInfoBean(this);
        this.eventInfoFilter = eventInfoFilter;
        this.changeListStartTimeFetcher = new ChangelistStartTimeFetcher(
                latestIndexEventId, new Sleeper(5000), serverUrl);
    }

    /**
     * True only when the forward, backward and manual fetchers all report nothing pending; the
     * needs-indexing provider is not consulted.
     */
    public boolean isUpToDate() {
        return indexBatchFetcher.isUpToDate()
                && reindexBatchFetcher.isUpToDate()
                && manuallyAddedFetcher.isUpToDate();
    }

    @Override
    public synchronized void ensureStartEventIdSet() {
        if (startEventId.getId() < 0) {
            startEventId = indexBatchFetcher.getStartEventId(new StdEventId(-1));
        }
    }

    @Override
    public synchronized boolean handleBatch(EventInfoConsumer consumer)
            throws Exception {
        long startTime = System.nanoTime();

        List<EventInfo> changeItems = getMergedEventBatch();

        try {
            if (!changeItems.isEmpty()) {
                consumer.processBatch(changeItems);
                solrIndexerInfo.addSuccessfulBatches(1);
            }
        } catch (Exception e) {
            solrIndexerInfo.addFailedBatches(1);
            throw e;
        }

        // Passes the same list instance that getMergedEventBatch returned, which is what
        // batchProcessed checks by identity.
        batchProcessed(changeItems);

        long duration = System.nanoTime() - startTime;

        logProcessInfo(changeItems.size(), duration);
        return !isUpToDate();
    }

    /**
     * Converts nanoseconds to whole milliseconds; for example 2,500,000,000 ns gives 2500 ms and
     * logs at INFO, while anything under 2000 ms logs at FINE.
     */
    private void logProcessInfo(int changeItemsSize, long duration) {
        solrIndexerInfo.addProcessedEvents(changeItemsSize, duration);

        long durationMs = duration / 1000000;

        Level level;

        if (durationMs >= 2000) {
            level = Level.INFO;
        } else {
            level = Level.FINE;
        }

        LOG.log(level, "Processed " + changeItemsSize + " events in "
                + durationMs + " ms for index '" + indexName + "'.");
    }

    /**
     * A new batch holds catch-up, reindex, manually added, then needs-indexing events in that
     * order. The needs-indexing and reindex fetchers are advanced on every fresh build, even in
     * offline mode.
     */
    private List<EventInfo> getMergedEventBatch() throws CMSApplicationException,
            SolrServerException {
        if (latestBatch == null) {
            List<EventInfo> changes = new ArrayList<EventInfo>();
            List<EventInfo> fromContentIdBatch = Collections.emptyList();
            
            List<EventInfo> needsIndexingBatch = needsIndexingProvider.getNextBatch();
            List<EventInfo> reindexBatch = reindexBatchFetcher.getNextBatch();
            
            // In offline mode changes stays the empty list created above and the manual fetcher is
            // not read, so queued content ids wait until offline mode ends.
            if (!offlineReindex) {
                changes = getCatchupEventBatch();
                fromContentIdBatch = manuallyAddedFetcher.getNextBatch();
            }

            for (EventInfo ei : reindexBatch) {
                if (eventIsInteresting(ei, viewId).trueOrUnknown()) {
                    if (offlineReindex) {
                        // Only events at or below the requested limit are kept; each copy gets
                        // event id -1 while type, view, content id, version and timestamp are
                        // carried over.
                        if (ei.getId().getId() <= offlineReindexUntil.getId()) {
                            StdEventInfo withoutEventId = new StdEventInfo(
                                    new StdEventId(-1), ei.getEventType(),
                                    ei.getView(), ei.getContentId(),
                                    ei.getVersion(), ei.getTimestamp());
                            changes.add(withoutEventId);
                        }
                    } else {
                        changes.add(ei);
                    }
                }
            }

            for (EventInfo eventInfo : fromContentIdBatch) {
                if (eventIsInteresting(eventInfo, viewId).trueOrUnknown()) {
                    changes.add(eventInfo);
                }
            }

            // Unlike the other sources, needs-indexing events whose filter result is UNKNOWN are
            // skipped rather than kept.
            for (EventInfo eventInfo : needsIndexingBatch) {
                Interesting interesting = eventIsInteresting(eventInfo, viewId);

                if (interesting == Interesting.UNKNOWN) {
                    continue;
                }
                
                if (interesting == Interesting.TRUE) {
                    changes.add(eventInfo);
                } else {
                    // A rejected event of type -1000 is still forwarded, rewritten as type -1001
                    // with its other fields unchanged; other rejected events are dropped.
                    if (eventInfo.getEventType() == -1000) {
                        changes.add(new StdEventInfo(eventInfo.getId(), 
                                -1001, 
                                eventInfo.getView(), 
                                eventInfo.getContentId(), 
                                eventInfo.getVersion(), 
                                eventInfo.getTimestamp()));
                    }
                }
            }

            // Reindexing ends once the backward fetcher is up to date; offlineReindex is left
            // true, so catch-up stays disabled afterwards.
            if (reindexing && reindexBatchFetcher.isUpToDate()) {
                // We are done with the reindexing.

                reindexing = false;

                LOG.info("Reindexing of solr index '" + indexName
                        + "' is now complete.");

                if (offlineReindex) {
                    LOG.info(
                            "Since offline reindex was requested no further indexing will be performed");
                }
            }

            latestBatch = changes;
        } else {
            // Retrying a pending batch: each event is checked again with eventIsInteresting, and
            // events that no longer pass are dropped from the retry.
            List<EventInfo> changes = new ArrayList<EventInfo>();

            for (EventInfo eventInfo : latestBatch) {
                if (eventIsInteresting(eventInfo, viewId).trueOrUnknown()) {
                    changes.add(eventInfo);
                }
            }

            latestBatch = changes;
        }

        return latestBatch;
    }

    /**
     * On the first call it resolves latestEventId, then returns forward-fetcher events newer than
     * latestEventId that pass the filter. Events that fail the filter do not advance
     * latestEventId.
     */
    private List<EventInfo> getCatchupEventBatch() throws CMSNotFoundException,
            CMSApplicationException {
        List<EventInfo> changes = new ArrayList<EventInfo>();

        if (latestEventId == null) {
            latestEventId = changeListStartTimeFetcher.fetchStartEventId();

            // A negative id means no starting point was found, so the forward fetcher's own start
            // id, seeded with startEventId, is used instead.
            if (latestEventId.getId() < 0) {
                latestEventId = indexBatchFetcher.getStartEventId(startEventId);

                String reindexIfEmptyIndexPropertyString = System
                    .getProperty(REINDEX_IF_EMPTY_INDEX_PROPERTY);

                // Skipped while a reindex is running, so supplyReindexEvents does not move an
                // ongoing reindex to this new position.
                if (reindexIfEmptyIndexPropertyString != null
                        && Boolean.valueOf(reindexIfEmptyIndexPropertyString)
                        && !reindexing) {
                    LOG.log(Level.WARNING, "Value of property '"
                            + REINDEX_IF_EMPTY_INDEX_PROPERTY + "' is true, "
                            + "will do a full reindex of index '"
                            + indexName + "'! This might potentially take a "
                            + "long time...");

                    // Runs after latestEventId is set, so the backward fetcher starts from the
                    // same id as the forward fetcher.
                    supplyReindexEvents();
                }
            }

            LOG.log(Level.INFO, "Starting indexing from "
                    + latestEventId + " for index '"
                    + indexName + "'.");

            // Done once; later calls skip this block because latestEventId is no longer null.
            indexBatchFetcher.setStartEventId(latestEventId);

        }

        List<EventInfo> indexBatch = indexBatchFetcher.getNextBatch();
        
        for (EventInfo eventInfo : indexBatch) {
            // The id check drops events at or below the last recorded id; with latestEventId 100,
            // events 99 and 100 are skipped, while 101, if interesting, is kept and becomes the
            // new latestEventId.
            if (eventInfo.getId().getId() > latestEventId.getId() &&
                    eventIsInteresting(eventInfo, viewId).trueOrUnknown()) {
                changes.add(eventInfo);
                
                // Remember that this event has now been processed.
                latestEventId = eventInfo.getId();               
            }
        }
        
        return changes;
    }

    /**
     * Yields TRUE or FALSE from the rules below, or UNKNOWN when the version filter reports the
     * service unavailable. The filter is queried for every event, including ones the view check
     * already rejects.
     */
    private Interesting eventIsInteresting(EventInfo eventInfo,
            int primaryViewId) throws CMSApplicationException {
        boolean eventIsOnInterestingView = eventInfo.getView() == primaryViewId
                || eventInfo.getView() == -2;

        boolean latestVersionOnView;

        try {
            latestVersionOnView = eventInfoFilter.isLatestVersionOnView(
                    eventInfo, primaryViewId, cmSubject);
        } catch (CMSServiceUnavailableException e) {
            // don't filter
            return Interesting.UNKNOWN;
        }

        // Worked example with primaryViewId 1: a type 3 event on view 1 is rejected; a type 0
        // event on view 1 with version other than -1 passes even when latestVersionOnView is
        // false.
        boolean isInteresting =
            eventIsOnInterestingView &&

            // exclude deletes
            eventInfo.getVersion() != -1L &&

            // exclude removed from devView
            (eventInfo.getEventType() != 3 || primaryViewId == 0) &&

            // exclude old versions
            (eventInfo.getEventType() == 0 || latestVersionOnView);

        LOG.log(Level.FINEST,
                String.format("%s event %s",
                        isInteresting ? "Interested in" : "Not interested in",
                        eventInfo));

        return Interesting.valueOf(isInteresting);
    }

    /**
     * Three-valued filter result; UNKNOWN lets each caller decide whether an unchecked event is
     * kept.
     */
    static enum Interesting {
        TRUE, FALSE, UNKNOWN;

        /**
         * Overload beside the enum's generated valueOf(String), mapping a computed boolean to TRUE
         * or FALSE.
         */
        public static Interesting valueOf(boolean value) {
            if (value) {
                return Interesting.TRUE;
            } else {
                return Interesting.FALSE;
            }
        }

        public boolean trueOrUnknown() {
            return this == TRUE || this == UNKNOWN;
        }
    }

    /**
     * Identity comparison: any list other than the pending instance raises IllegalStateException
     * and leaves the pending batch in place.
     */
    private synchronized void batchProcessed(Object latestBatch) {
        if (this.latestBatch != latestBatch) {
            throw new IllegalStateException(
                    "Latest batch does not match the current state "
                            + " supplied object:" + latestBatch + " current state: "
                            + this.latestBatch);
        }

        this.latestBatch = null;
    }

    @Override
    public synchronized void supplyReindexEvents() {
        LOG.info("Reindexing of solr index '" + indexName + "' starts now, from "
                + latestEventId);

        offlineReindex = false;
        reindexing = true;
        reindexBatchFetcher.setStartEventId(latestEventId);
    }

    @Override
    public synchronized void supplyOfflineReindexUntil(EventId indexUntilEventId) {
        if (reindexing) {
            throw new IllegalStateException(String.format(
                    "Reindexing already in progress, %s", reindexUntilUsage));
        }

        if (changeListStartTimeFetcher.fetchStartEventId().getId() >= 0) {
            throw new IllegalStateException(String
                    .format("Index is not empty, %s", reindexUntilUsage));
        }

        LOG.info("Offline reindexing of solr index '" + indexName
                + "' starts now, up to " + indexUntilEventId.getId());

        offlineReindexUntil = indexUntilEventId;
        offlineReindex = true;
        reindexing = true;

        reindexBatchFetcher.setStartEventId(indexUntilEventId);
    }

    @Override
    public void addContentIds(List<ContentId> ids) {
        manuallyAddedFetcher.addContentIds(ids);
    }

    @Override
    public EventId getLatestEventId() {
        return latestEventId;
    }

    @Override
    public SolrIndexerInfoBean getSolrIndexerInfo() {
        return solrIndexerInfo;
    }

    @Override
    public boolean isOfflineReindex() {
        return offlineReindex;
    }

    @Override
    public boolean isReindexing() {
        return reindexing;
    }
}
