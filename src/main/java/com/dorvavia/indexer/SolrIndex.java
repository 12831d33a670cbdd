package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.service.cm.api.event.EventId;

import java.util.List;

/**
 * This interfaces represents an index in Polopolys implementation of Solr. It
 * can perform incremental indexing and reindexing.
 */
public interface SolrIndex
{
    /**
     * Reindexes the whole index.
     */
    void reindex();

    /**
     * Reindex index offline until specified event id.
     */
    void offlineReindexUntil(EventId eventId);

    /**
     * Delete all entries from the index.
     */
    public void deleteAll() throws Exception;

    /**
     * Delete entries from index based on content IDs.
     */
    public void delete(List<ContentId> deleteList) throws Exception;

    /**
     * Ensure that the start event is set to the latest (or 0 if none), so that
     * we can make sure we don't miss anything we index.
     * 
     * This method will check if the start event is set and then set it if it
     * has not already been set. Also doesn't check the content, so if we start
     * the indexing without and event set, the start event will be adjusted to
     * the latest event in the event table, which we can't be sure contains any
     * documents at all. It would register the index as up to date, even though
     * it is not UP to date according to the actual event log. 
     * 
     * If you delete an index for indexing everything from scratch,
     * you'll want to set the event id to 0. That means that the indexer thinks
     * that the event table does not exist or is empty, when in reality it may
     * not be.
     */
    public void ensureStartEventIdSet();

    /**
     * Enqueues the next indexing batch, ie. index more content if there is
     * any to index.
     */
    public void enqueueNextIndexTask();

    /**
     * Cancels any enqued index tasks.
     */
    public void cancelEnquedIndexTask();

    /**
     * Reports whether a full reindex was requested through reindex() and is still running in the
     * event provider.
     */
    public boolean isReindexing();

    /**
     * Reports whether a reindex started by offlineReindexUntil is still running.
     */
    public boolean isOfflineReindexing();

    /**
     * Queues only the given contents for indexing, separately from the event log, so no full
     * reindex starts.
     */
    public void reindex(List<ContentId> ids);
}
