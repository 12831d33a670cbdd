/*
 * Indexes content events into one Solr core. A heartbeat calls enqueueNextIndexTask, which keeps
 * at most one task on a single-thread executor. That task asks the event provider for up to ten
 * batches, passing this instance as the EventInfoConsumer; processBatch indexes a given list of
 * events. processEvents turns each event into buffered Solr adds or deletes, loading current and
 * related content and building documents, and processBatch commits or rolls back the whole batch.
 * Consecutive failures raise a streak that makes later heartbeats skip, and reindex requests go
 * straight to the event provider.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.client.impl.exceptions.ServiceUnavailableFinderException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.config.IndexDefinition;
import com.dorvavia.indexer.config.Relater;
import com.dorvavia.indexer.solr.SolrIndexer;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdIdFactory;
import com.dorvavia.service.cm.standard.StdRealContentId;
import com.dorvavia.service.cm.standard.event.StdEventInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;

/**
 * This class implements an index in Solr. It contains all the different
 * components that are required to perform the indexing; eg. document builder,
 * solr server etc.
 * 
 * A SolrIndex is tied to one core, ie. one index.
 * 
 */
public class SolrIndexInstance implements SolrIndex, EventInfoConsumer
{
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Upper bound on handleBatch calls per executor task, so one heartbeat processes at most ten
     * batches before the thread is released.
     */
    private static final int MAX_NUMBER_OF_BATCHES = 10;

    /**
     * Heartbeats skipped after five or more failing runs in a row; a thirtieth of it, 10, is used
     * for two to four failures.
     */
    private static final int MAX_HEATBEAT_SKIP = 300;

    /** The timeout for awaiting a final shutdown of a Solr indexing session **/
    private static final long WAIT_FOR_SHUTDOWN_TIMEOUT = 5000;

    /**
     * Event type codes that processEvents handles next to the provider's own types. NEEDS_INDEXING
     * events index the content and then clear its placeholder document, while
     * NEEDS_INDEXING_DELETE events only clear the placeholder.
     */
    static final int NEEDS_INDEXING = -1000;

    static final int NEEDS_INDEXING_DELETE = -1001;

    private final SolrServer solrServer;

    private final SolrDocumentBuilder documentBuilder;

    private IndexDefinition indexDefinition;

    private final SolrEventInfoProvider eventInfoProvider;

    private final SolrIndexInfo indexInfo;

    /**
     * A single thread, so index tasks of this instance never overlap; shutdownExecutorService sets
     * it to null.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Last submitted task; a new one is submitted only when this is null or done, and both
     * lock-holding methods read it under the instance lock.
     */
    private Future<?> nearestFuture;

    private final IdFactory idFactory = new StdIdFactory();

    private final PolicyCMServer cmServer;

    private final SolrIndexer failureHandler;

    /**
     * Consecutive runs that failed without failureHandler.handleFailure returning true; reset to 0
     * on success or when the handler takes the failure, and read by calcHeartBeatsToSkip and
     * processBatch.
     */
    private int nonDisconnectingFailingStreak = 0;

    /**
     * Remaining heartbeats to ignore; recomputed after every run by calcHeartBeatsToSkip and
     * counted down by skipHeartBeat.
     */
    private int heartBeatsToSkip = 0;

    private UpToDateContentProvider upToDateContentProvider;

    enum BatchType {
        ADD, DELETE
    };

    /**
     * Receives content versions whose document could not be built; separate from indexInfo, which
     * comes from the event provider.
     */
    private final SolrIndexerInfoBean indexerInfo;

    public SolrIndexInstance(SolrIndexer failureHandler,
                             SolrServer solrServer,
                             SolrDocumentBuilder documentBuilder,
                             IndexDefinition indexDefinition,
                             DefaultSolrEventInfoProvider defaultEventInfoProvider,
                             PolicyCMServer cmServer,
                             UpToDateContentProvider upToDateContentProvider,
                             SolrIndexerInfoBean indexerInfo)
    {
        this.failureHandler = failureHandler;
        this.solrServer = solrServer;
        this.documentBuilder = documentBuilder;
        this.indexDefinition = indexDefinition;
        this.eventInfoProvider = defaultEventInfoProvider;
        this.cmServer = cmServer;
        this.indexerInfo = indexerInfo;
        // The statistics returned by getSolrIndexInfo come from the event provider, not from the
        // indexerInfo argument.
        this.indexInfo = defaultEventInfoProvider.getSolrIndexerInfo();
        this.upToDateContentProvider = upToDateContentProvider;
    }

    public void ensureStartEventIdSet()
    {
        eventInfoProvider.ensureStartEventIdSet();
    }

    /**
     * Enqueue a task to take the next batch from the indexing queue and index
     * it in the Solr server. If there were earlier failed event enqued for
     * retry they will be handled first as the tread will pick the earliest
     * added event.
     */
    public synchronized void enqueueNextIndexTask()
    {
        // skipHeartBeat is only reached when no task is pending, so skipped beats are counted down
        // only while idle; a call that arrives during a running task is simply dropped.
        if ((nearestFuture == null || nearestFuture.isDone())
                && !skipHeartBeat())
        {
            Runnable task = new Runnable() {
                public void run()
                {
                    // Clears any interrupt flag left on the pooled thread, for example by an
                    // earlier cancel(true), so the Thread.interrupted check in
                    // indexNextBatchFromProvider does not end this run at once.
                    Thread.interrupted();

                    try
                    {
                        try
                        {
                            indexNextBatchFromProvider();

                            nonDisconnectingFailingStreak = 0;
                        }
                        catch (Exception e)
                        {
                            // When the failure handler accepts the exception, the streak resets
                            // and nothing is logged; the finally block still recomputes the skip
                            // count, which comes out as 0.
                            if (failureHandler.handleFailure(e))
                            {
                                nonDisconnectingFailingStreak = 0;

                                return;
                            }

                            nonDisconnectingFailingStreak++;

                            LOG
                                    .log(Level.WARNING, "Indexing batch failed for index core "
                                            + getCoreName()
                                            + ", more details can be"
                                            + " found in the web container log"
                                            + " where the solr.war master is"
                                            + " deployed", e);
                        }
                    }
                    finally
                    {
                        // Runs after a success, a handled failure and a logged failure alike, so
                        // heartBeatsToSkip always reflects the latest streak.
                        calcHeartBeatsToSkip();
                    }

                }

                private void calcHeartBeatsToSkip()
                {
                    // for every nonDisconnectedFailingStreak greater than one
                    // skip more beats before trying to index again.

                    switch (nonDisconnectingFailingStreak)
                    {
                        case 0:
                        case 1:
                            heartBeatsToSkip = 0;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            // Two to four failures in a row skip 300 / 30 = 10 heartbeats before
                            // the next attempt.
                            heartBeatsToSkip = MAX_HEATBEAT_SKIP / 30;
                            break;
                        default:
                            // Five or more failures in a row skip 300 heartbeats, and the severe
                            // message is logged again after each further failing run.
                            heartBeatsToSkip = MAX_HEATBEAT_SKIP;

                            // an error to attract attention from this point.
                            // This means that a batch's data
                            // might not be available for a very long time
                            LOG
                                    .severe("A batch of documents has failed to index repeatedly. "
                                            + "Please check the web container log where the solr.war master is deployed. "
                                            + "This error prevents indexing of content for core "
                                            + getCoreName()
                                            + ". "
                                            + "Likely causes are missing required document fields or data type mismatch.");
                    }
                }
            };

            nearestFuture = executor.submit(task);
        }
    }

    /**
     * Determine whether this indexer should skip this heart beat, i.e. the time
     * slot where indexers normally are notified.
     * 
     * @return true if this notification should be skipped, false otherwise
     */
    private boolean skipHeartBeat()
    {
        // Uses up one skipped beat per call; with heartBeatsToSkip at 10, the next ten idle calls
        // return true and the eleventh submits a task.
        if (heartBeatsToSkip > 0)
        {
            heartBeatsToSkip--;
            return true;
        }

        return false;
    }

    /**
     * Cancels the enqued index task
     */
    public synchronized void cancelEnquedIndexTask()
    {
        if (nearestFuture != null)
        {
            try
            {
                // Waits up to five seconds for the running batch. On a timeout, an interruption or
                // an error thrown out of the task, it logs and cancels the task, interrupting the
                // worker.
                nearestFuture.get(5, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                LOG.log(Level.WARNING,
                        "Exception while awaiting last index batch.", e);

                nearestFuture.cancel(true);
            }
        }
    }

    /**
     * Shuts this instance down gracefully.
     */
    public void shutdownExecutorService()
    {
        try
        {
            executor.shutdown();
            // Waits up to WAIT_FOR_SHUTDOWN_TIMEOUT ms for the current task; if that wait is
            // itself interrupted, running work is interrupted through shutdownNow.
            executor.awaitTermination(WAIT_FOR_SHUTDOWN_TIMEOUT,
                    TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            executor.shutdownNow();
        }

        executor = null;
    }

    /**
     * Indexes the next <code>MAX_NUMBER_OF_BATCHES</code> of events.
     * 
     * @throws Exception
     */
    public void indexNextBatchFromProvider() throws Exception
    {

        // Stops after ten batches, when handleBatch returns false, or when the thread is
        // interrupted. handleBatch runs before the interrupt check, so an interrupted thread still
        // handles one more batch, and the check also clears the flag.
        for (int i = 0; i < MAX_NUMBER_OF_BATCHES
                && eventInfoProvider.handleBatch(this)
                && !Thread.interrupted(); i++)
            ;
    }

    public void processBatch(List<EventInfo> eventInfos) throws Exception
    {
        RequestBuffer request = null;

        try
        {
            // Re-reads the index definition policy by its content id before every batch, so the
            // mappings and relaters used below reflect the stored definition at that moment.
            indexDefinition = (IndexDefinition) cmServer.getPolicy(((Policy) indexDefinition).getContentId().getContentId());

            // Adds and deletes for the batch collect here and reach Solr on flush; the single
            // commit makes them visible together.
            request = new RequestBuffer(solrServer);

            processEvents(eventInfos, request);
            request.flush();

            solrServer.commit();
        }
        catch (Exception e)
        {
            // The streak still holds the count from earlier runs, so the failing request is dumped
            // when four runs in a row have already failed, that is, on the fifth consecutive
            // failure.
            if (request != null && nonDisconnectingFailingStreak == 4)
            {
                LOG.warning("The failing batch was:\n" + request.toString());
            }

            // Discards uncommitted changes and rethrows, so the task's failure handling and streak
            // counting see the error.
            solrServer.rollback();
            throw e;
        }
    }

    private boolean isDeletedAspectContent(RequestBuffer request,
            EventInfo eventInfo, Policy policy) throws CMException,
            SolrServerException, IOException
    {
        // To take care of handling the deleted events of the aspect content
        // Most of the case this will not be needed because the
        // content is deleted using
        // the new method of content deletion and then the corresponding delete
        // event
        // will be passed.

        String deleted = policy.getContent().getComponent("p.AspectContent",
                "deleted");

        // Only a component value that parses as true (a case-insensitive "true") marks the content
        // deleted; a missing component means not deleted.
        return (deleted != null ? Boolean.parseBoolean(deleted) : false);
    }

    private List<SolrInputDocument> indexRelatedContent(EventInfo eventInfo,
            Policy policy) throws CMException
    {
        // Relaters are chosen by the content's input template; without one the content has no
        // related documents.
        Relater relater = indexDefinition.getRelater(policy.getInputTemplate());

        fineLog("Relater '%s'", null, relater);

        if (relater == null)
        {
            return Collections.emptyList();
        }

        List<SolrInputDocument> result = new ArrayList<SolrInputDocument>();

        for (VersionedContentId vcid : relater.getRelated(policy))
        {
            RealContentId rcid = ServiceUtil.convertVersionedContentId(vcid);

            Policy related;

            try
            {
                related = upToDateContentProvider.getUpToDateContent(rcid);
            }
            catch (CMException e)
            {
                // If the related content exists but could not be loaded, the CMException
                // propagates, so processEvents keeps the whole event as a needs-indexing document.
                // A related id that no longer exists is skipped.
                if (upToDateContentProvider.contentExists(rcid))
                {
                    // Can't find the related, with no apparent explanation,
                    // trying again later.

                    throw e;
                }

                fineLog("Related content %s doesn't exist "
                        + "while indexing %s, ignoring it", e, vcid, policy
                        .getContentId());

                continue;
            }
            catch (Exception e)
            {
                // Any other failure skips just this related item and keeps the rest.
                LOG.log(Level.WARNING, "["+indexDefinition.getSolrCoreSuffix()+"]Unable to index '" + rcid + "' ", e);

                continue;
            }

            SolrInputDocument document = documentBuilder.createDocument(
                    indexDefinition, related);

            if (document != null)
            {
				fineLog("Indexing %s related to %s in index %s", null, vcid,
						eventInfo.getContentId(), indexDefinition.getName());

                // The related document is stamped with the triggering event's id, type, view and
                // timestamp, but with the related content's own id and commit id, so its EVENT_ID
                // matches the main document.
                StdEventInfo relatedInfo = new StdEventInfo(eventInfo.getId(), eventInfo.getEventType(), 
                									eventInfo.getView(), rcid.getContentId(), rcid.getCommitId(),
                									eventInfo.getTimestamp());

                fillDocWithEventInfoData(document, relatedInfo);

                result.add(document);
            }
            else
            {
                fineLog("No mapping for '%s'", null, rcid);
            }
        }

        return result;
    }

    /**
     * Performs the actual incremental indexing by adding events to the provided
     * index request
     * 
     * @param eventInfos
     * @param request
     * @throws Exception
     */
    void processEvents(List<EventInfo> eventInfos, RequestBuffer request)
            throws Exception
    {
        for (EventInfo eventInfo : eventInfos)
        {
            fineLog("Processing event '%s'", null, eventInfo);

            boolean needIndexing = false;
            // NEEDS_INDEXING_DELETE only clears the placeholder. NEEDS_INDEXING sets needIndexing
            // and falls through to the break shared with types 2 and 3, which index the content.
            // Type 0 deletes the content from the index, and any other type is ignored.
            switch (eventInfo.getEventType())
            {
                case NEEDS_INDEXING_DELETE:
                    removeNeedsIndexingDoc(request, eventInfo);
                    continue; // process the next event

                case NEEDS_INDEXING:
                    needIndexing = true;
                case 2:
                case 3:
                    break; // fall out of first switch and continue the
                // indexing.

                case 0:
                    request.delete(eventInfo);
					continue; // process the next event

				default:
					// since we don't understand this controller type, it
					// doesn't make sense to continue. This is a fail silently
					// case.
					continue; // process the next event
			}

            Policy policy = null;

            // Loads the exact version carried by the event.
            StdRealContentId rcid = new StdRealContentId(
                    eventInfo.getContentId(), eventInfo.getVersion());

            try
            {
                // Let's use the off line cache.
                policy = upToDateContentProvider.getUpToDateContent(rcid);

            }
            catch (ServiceUnavailableFinderException e)
            {
                // When the content service is unavailable, a needs-indexing placeholder is stored
                // so the event is not lost.
                fineLog("Failed to index content %s trying again later ...", e,
                        eventInfo.getContentId());

                indexLater(request, eventInfo);
                continue;
            }
            catch (ContentOperationFailedException e)
            {
                // Content that cannot be found is dropped; for a NEEDS_INDEXING event its
                // placeholder is cleared too, so none is left for it.
                if (needIndexing)
                {
                    removeNeedsIndexingDoc(request, eventInfo);
                }

                fineLog("Could nog find content '%s'", e, rcid);
                continue;
            }
            catch (CMException e)
            {
                fineLog("Failed to index content %s trying again later ...", e,
                        rcid);
                // Other content-management failures are also kept as placeholders for a later
                // attempt.
                indexLater(request, eventInfo);
                continue;
            }
            catch (Exception e)
            {
                // Unexpected errors skip the event without a placeholder, and the rest of the
                // batch carries on.
                LOG.log(Level.WARNING, "["+indexDefinition.getSolrCoreSuffix()+"]Unable to index '" + rcid + "' ", e);

                continue;
            }

            /*
             * To take care of handling the deleted events of the aspect content
             * Most of the case this will not be needed because the content
             * deleted using the new method of content deletion and then the
             * corresponding delete event will be passed.
             */
            if (isDeletedAspectContent(request, eventInfo, policy))
            {
                fineLog("Event is a deleted aspect content", null);

                // Content marked deleted through the aspect component is removed from the index
                // instead of being indexed.
                request.delete(eventInfo);

                if (needIndexing)
                {
                    removeNeedsIndexingDoc(request, eventInfo);
                }
                continue;
            }

            // Here comes the actual indexing if the event was not a deletion
            SolrInputDocument document = null;

            try
            {
                document = documentBuilder.createDocument(indexDefinition,
                        policy);

            }
            catch (Exception e)
            {
                // A document-building failure skips the event, leaves any placeholder in place and
                // records the content version in indexerInfo's failed list.
                LOG.log(Level.WARNING, "["+getCoreName()+"]Unable to index policy " + policy.getContentId(), e);
                indexerInfo.addFailedContent(rcid);

                continue;
            }

            if (needIndexing)
            {
                // The placeholder is cleared only after the document was built; when building
                // fails above, it stays in the index.
                removeNeedsIndexingDoc(request, eventInfo);
            }

            if (document != null)
            {
                List<SolrInputDocument> relatedDocs = null;

                try
                {
                    // Related documents are collected before the main document is added, so a
                    // related-content failure leads to indexLater instead of a partly indexed
                    // event.
                    relatedDocs = indexRelatedContent(eventInfo, policy);
                }
                catch (CMException e)
                {
                    fineLog("Failed to index related content for '%s' trying "
                            + "again later ...", e, rcid);

                    // The placeholder delete already queued above is followed here by a new
                    // placeholder add for this event.
                    indexLater(request, eventInfo);

                    continue;
                }

                fineLog("Indexing '%s' in index '%s' document '%s'", null,
                        eventInfo.getContentId(), indexDefinition.getName(),
                        document);

                // Stamping happens after the related documents were built, and those carry their
                // own stamp; fields the builder already set are kept.
                fillDocWithEventInfoData(document, eventInfo);
                request.add(document);

                for (SolrInputDocument doc : relatedDocs)
                {
                    request.add(doc);
                }

            }
            else
			{
				fineLog("No mapping for content", null);
			}

        }
    }

    private void fineLog(String message, Exception e, Object... args)
    {
        // Formatting is skipped unless FINE is enabled. With no extra arguments the varargs array
        // is empty rather than null, so the message still goes through String.format.
        if (LOG.isLoggable(Level.FINE))
        {
            String msg = "[" + getCoreName() + "] ";
            if (args != null)
            {
                msg += String.format(message, args);
            }
            else
            {
                msg += message;
            }

            if (e != null)
            {
                LOG.log(Level.FINE, msg, e);
            }
            else
            {
                LOG.fine(msg);
            }
        }
    }

    private void removeNeedsIndexingDoc(RequestBuffer request,
            EventInfo eventInfo) throws SolrServerException, IOException
    {
        fineLog("Removing needs indexing doc...", null);

        // The placeholder is addressed by the content id's string form followed by ".DELETED".
        request.delete(idFactory.createStringRepresentation(eventInfo
                .getContentId())
                + ".DELETED");
    }

    private void indexLater(RequestBuffer request, EventInfo eventInfo)
            throws SolrServerException, IOException
    {
        // Builds a needs-indexing document for this content version in this core and stamps it
        // with the event, so the pending work is recorded in the index itself.
        RealContentId rcid = new StdRealContentId(eventInfo.getContentId(),
                eventInfo.getVersion());

        // Update the current pending document here.

        SolrInputDocument document = documentBuilder
                .createNeedsIndexingDocument(indexDefinition
                        .getSolrCoreSuffix(), rcid);
        
		fillDocWithEventInfoData(document, eventInfo);
		
        request.add(document);
    }

    /**
     * Queues a reindexing of all document which are stored in the indexer.
     */
    public void reindex()
    {
        // Only asks the provider to supply reindex events; the indexing itself happens in later
        // heartbeat tasks.
        eventInfoProvider.supplyReindexEvents();
    }

    public void reindex(List<ContentId> ids)
    {
        // Manually requested ids go to the provider's queue and are indexed by later batches.
        eventInfoProvider.addContentIds(ids);
    }
    
    /**
     * Queues a reindexing of stored document until the provided eventId is
     * reached.
     */
    public void offlineReindexUntil(EventId indexUntil)
    {
        eventInfoProvider.supplyOfflineReindexUntil(indexUntil);
    }

    public void deleteAll() throws Exception
    {
        // Removes every document in the core and commits straight away, outside the batch
        // executor.
        new UpdateRequest().deleteByQuery("*:*").process(solrServer);
        solrServer.commit();
    }

    public void delete(List<ContentId> deleteList) throws Exception
    {
        UpdateRequest request = new UpdateRequest();

        // Issues one delete-by-query per id on the CONTENT_ID field, using the id returned by
        // getContentId; an empty list still sends a request and commits.
        for (ContentId cid : deleteList)
        {
            ContentId safeId = cid.getContentId();

            request.deleteByQuery(IndexFields.CONTENT_ID + ":"
                    + safeId.getContentIdString());
        }

        request.process(solrServer);
        solrServer.commit();
    }

    private void fillDocWithEventInfoData(SolrInputDocument document,
            EventInfo eventInfo)
    {
        // Each field is set only when absent, so values from the document builder or an earlier
        // stamp are kept.
        if (document.getField(IndexFields.EVENT_ID.fieldName()) == null)
        {
            document.addField(IndexFields.EVENT_ID.fieldName(), eventInfo
                    .getId().getId());
        }

        if (document.getField(IndexFields.CONTENT_ID.fieldName()) == null)
        {
            // Content ids are stored without their version; the version goes into COMMIT_ID
            // instead.
            document.addField(IndexFields.CONTENT_ID.fieldName(),
                    getUnversionedContentIdString(eventInfo.getContentId()));
        }

        if (document.getField(IndexFields.COMMIT_ID.fieldName()) == null)
		{
			document.addField(IndexFields.COMMIT_ID.fieldName(), eventInfo
					.getVersion());
		}
    }

    private String getUnversionedContentIdString(com.dorvavia.service.cm.api.ContentId contentId)
    {
        // A RealContentId carries a version; unwrapping it leaves the plain content id, so every
        // version of one content shares the same CONTENT_ID.
        if (contentId instanceof RealContentId)
        {
            contentId = ((RealContentId) contentId).getContentId();
        }

        return idFactory.createStringRepresentation(contentId);
    }

    public SolrIndexInfo getSolrIndexInfo()
    {
        return indexInfo;
    }

    public String getCoreName()
    {
        // The core name is the suffix of the current index definition, which processBatch reloads
        // on every batch.
        return indexDefinition.getSolrCoreSuffix();
    }

    public SolrServer getSolrServer()
    {
        return solrServer;
    }

    public boolean isOfflineReindexing()
    {
        return eventInfoProvider.isOfflineReindex();
    }

    public boolean isReindexing()
    {
        return eventInfoProvider.isReindexing();
    }

}
