/*
 * Supplies synthetic events for content committed before the changelist's first event, so that
 * content can be indexed in bucket-sized batches. populateWithPreChangeListContent queries the
 * content server once and stores the events; getNextBatch then removes them from the front of that
 * list until it is empty. The shared HasContentNotInChangeList flag is set to whether any were
 * found, so a later populate call with a false flag skips the search. Two counts are kept: the
 * remaining list size and the total found at populate time.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.batch.BatchService;
import com.dorvavia.service.cm.api.batch.ChangelistResult;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Build a list of <code>EventInfo</code> based on content that is not present
 * in changelist.
 */
public class EventInfoNotInChangeListProvider {

    private static final Logger LOG = LogUtil.getLog();

    /**
     * Returned for empty results; getNextBatch never sublists or clears it because it checks
     * isEmpty first.
     */
    private static final List<EventInfo> EMPTY_LIST = new ArrayList<EventInfo>(
            0);

    private final PolicyCMServer _cmServer;

    private final SearchExpression _searchExpression;

    private final int _viewId;

    private List<EventInfo> _eventInfos;

    private final int _bucketSize;

    private final HasContentNotInChangeList _hasContentNotInChangeList;

    /**
     * Total found by the last populate; it stays fixed while batches are drained and resets to 0
     * only when getNextBatch finds the list empty.
     */
    private long _totalEventsToProcess = 0;

    public EventInfoNotInChangeListProvider(PolicyCMServer cmServer,
            HasContentNotInChangeList hasContentNotInChangeList, int viewId,
            int bucketSize) {
        this._cmServer = cmServer;
        this._hasContentNotInChangeList = hasContentNotInChangeList;
        this._viewId = viewId;
        this._bucketSize = bucketSize;
        this._eventInfos = new ArrayList<EventInfo>(0);

        // View 1 searches default stage versions and view 0 latest committed versions; any other
        // id throws.
        if (viewId == 1) {
            _searchExpression = Version.defaultStageVersion();
        } else if (viewId == 0) {
            _searchExpression = Version.latestCommitted();
        } else {
            throw new IllegalArgumentException(
                    "viewId must be either '1' or '0' not '" + viewId
                            + "'");
        }

    }

    public boolean isUpToDate() {
        return _eventInfos.isEmpty();
    }

    /**
     * Example with 250 events and bucket size 100: calls return 100, 100 and 50 events, and the
     * fourth returns the empty list and resets the total to 0.
     */
    public List<EventInfo> getNextBatch() {

        if (_eventInfos.isEmpty()) {
            // reset total
            _totalEventsToProcess = 0;
            return EMPTY_LIST;
        }

        // The subList view is copied before clear() so the returned batch survives removal of
        // those events from the backing list.
        List<EventInfo> resultView = _eventInfos.subList(0, Math.min(
                _bucketSize, _eventInfos.size()));
        List<EventInfo> result = new ArrayList<EventInfo>(resultView);
        resultView.clear();
        return result;
    }

    public int getNumberOfEventsLeftToProcess() {
        return _eventInfos.size();
    }

    /**
     * Allowed only when no events are pending; otherwise throws IllegalStateException.
     */
    public void populateWithPreChangeListContent(BatchService batchService,
            CMSubject cmSubject) throws CMException, CMSNotFoundException,
            CMSServerException {
        if (!isUpToDate()) {
            throw new IllegalStateException(
                    "Not allowed to start reindexing when reindexing is ongoing");
        }

        _eventInfos = getEventInfosBeforeChangeList(getTimeStampOfFirstEvent(
                batchService, cmSubject));
    }

    /**
     * Fetches a single changelist entry starting at the metadata's first event id and uses its
     * timestamp as the cut-off.
     */
    private long getTimeStampOfFirstEvent(BatchService batchService,
            CMSubject cmSubject) throws CMSNotFoundException {
        EventId firstEventId = batchService.getChangelistMetadata()
                .getFirstEventId();
        ChangelistResult changelist = batchService.getChangelist(firstEventId,
                1, false, cmSubject);
        return changelist.get(0).getTimestamp();
    }

    private List<EventInfo> getEventInfosBeforeChangeList(
            long timestampOfChangeListStart) throws CMException {
        if (!_hasContentNotInChangeList.hasContentNotInChangeList()) {
            _totalEventsToProcess = 0;
            return EMPTY_LIST;
        }

        LOG.info("Searching database for content not present in changelist");

        // Restricts the view's version search to content committed before the changelist start
        // timestamp.
        SearchExpression se = _searchExpression.and(CommittedTime.before(
                timestampOfChangeListStart, 1));
        VersionedContentId[] contentIds = _cmServer
                .findContentIdsBySearchExpression(se);

        LOG.info("Found '" + contentIds.length
                + "' content not present in changelist");

        List<EventInfo> eventInfos = new ArrayList<EventInfo>(
                contentIds.length);

        for (VersionedContentId vid : contentIds) {
            RealContentId rcid = ServiceUtil.convertVersionedContentId(vid);
            // Each found version becomes an event with id -2, type 2, the provider's view, the
            // content id, the commit id as version and timestamp -1.
            StdEventInfo eventInfo = new StdEventInfo(new StdEventId(-2),
                    2, _viewId, rcid.getContentId(),
                    rcid.getCommitId(), -1);
            eventInfos.add(eventInfo);
        }

        _hasContentNotInChangeList.setHasContentNotInChangeList(!eventInfos
                .isEmpty());

        // add total
        _totalEventsToProcess = eventInfos.size();

        return eventInfos;
    }

    /**
     * Unlike getNumberOfEventsLeftToProcess, which shrinks as batches are taken, this stays at the
     * populate-time total.
     */
    public long getTotalEventsLeftToProcess() {
        return _totalEventsToProcess;
    }
}
