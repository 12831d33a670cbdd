package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.service.cm.api.event.EventId;

import java.util.List;

/**
 *
 * @see DefaultSolrEventInfoProvider DefaultSolrEventInfoProvider for details.
 *
 */
public interface SolrEventInfoProvider
{
    /**
     * Creates an event for each content stored in the database. It also stores highest eventId in the database to
     * prevent reindexing from calling this method.
     */
    void supplyReindexEvents();

    /**
     * A special method starting a reindexing which ends when eventId is reached.
     */
    void supplyOfflineReindexUntil(EventId eventId);

    /**
     * Adds contentIds for the next batch of indexing.
     */
    void addContentIds(List<ContentId> contentIds);

    /**
     * If there are latest eventId in the database it returns this value. If not it checks if the event table is empty.
     * In that case eventId zero is returned. If the eventId was queried from the database it is saved to cache.
     */
    public EventId getLatestEventId();

    /**
     * Ensures that the starting event is set.
     *
     * When the index is started, we must write the starting eventId to
     * database. This method will either read the latest eventId or assume the
     * event table is empty and set startId do 0 (that eventId is used before
     * first event is stored). If data already exists in the database this is
     * done lazily.
     */
    public void ensureStartEventIdSet();

    /**
     * Returns true if the supplyReindexEvents method is called. Otherwise false.
     */
    boolean isReindexing();

    /**
     * Returns true if an offline reindex was started with supplyOfflineReindexUntil. Otherwise false.
     */
    boolean isOfflineReindex();

    /**
     * Handles next batch of events to be indexed.
     */
    boolean handleBatch(EventInfoConsumer consumer) throws Exception;
}
