/*
 * Builds one Solr index instance per configured index definition and fans bulk operations out to
 * them. The static factory createSolrManager builds the shared document builder from the metadata
 * builders. The constructor then works through each definition: it derives the core URL, opens an
 * HTTP Solr client, assembles the event providers through createEventProvider and stores the
 * resulting instance under the definition's name. All instances share a single read-write lock
 * that is handed to their change-list checks. After construction the name-to-index map is fixed,
 * and the public methods either target one index by name or loop over every index in the map's
 * order.
 */
package com.dorvavia.indexer;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.cm.search.index.impl.BuilderCategorizationFromPolicy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.indexer.builder.BuilderAssociatedPages;
import com.dorvavia.indexer.builder.BuilderCategorization;
import com.dorvavia.indexer.builder.BuilderCategorizationAttributes;
import com.dorvavia.indexer.builder.BuilderCategoryLabels;
import com.dorvavia.indexer.builder.BuilderDimension;
import com.dorvavia.indexer.builder.BuilderDimensionAttributes;
import com.dorvavia.indexer.builder.BuilderModifiedDate;
import com.dorvavia.indexer.builder.BuilderPublishingDate;
import com.dorvavia.indexer.builder.BuilderTimeState;
import com.dorvavia.indexer.catchup.LatestIndexEventId;
import com.dorvavia.indexer.config.CMSIndexDefinitionsProvider;
import com.dorvavia.indexer.config.IndexDefinition;
import com.dorvavia.indexer.solr.SolrIndexer;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.api.server.ChangeListUpdateListenerManager;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.event.StdEventId;
import com.dorvavia.siteengine.tree.PolicyFetcherFactory;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.CommonsHttpSolrServer;

public class SolrManager
{
    /**
     * Batch size for the forward change-list fetcher, which is registered as a change-list update
     * listener for each view where possible.
     */
    private static final int CHANGELIST_LISTENER_BUCKET_SIZE = 1000; 
    /**
     * Used by both the backward change-list fetcher and the provider of events not in the change
     * list, so both reindex sources fetch in buckets of the same size.
     */
    private static final int REINDEXER_BUCKET_SIZE = 1000;
    /**
     * Bucket size for the provider built from the CM server for manually supplied content ids.
     */
    private static final int MANUALLY_ADDED_CONTENTIDS_BUCKET_SIZE = 500;
    
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Keyed by index definition name in definition order; set to an unmodifiable map at the end of
     * the constructor, so callers of getIndexInstances cannot add or remove indexes.
     */
    Map<String, SolrIndexInstance> indexes;
    
    /**
     * One lock object for the whole manager: every index's HasContentNotInChangeList receives this
     * same instance rather than a lock of its own.
     */
    private final ReadWriteLock contentLock = new ReentrantReadWriteLock();

    public SolrManager(SolrIndexer failureHandler,
            IndexDefinitionsProvider indexDefinitions,
            SolrDocumentBuilder solrDocumentBuilder,
            ContentRepository contentRepository, String baseUrl,
            PolicyCMServer cmServer)
    {
        // Filled in the order getDefinitions returns them; LinkedHashMap keeps that order for all
        // the loops over the indexes.
        Map<String, SolrIndexInstance> tmpIndexes = new LinkedHashMap<String, SolrIndexInstance>();
        
        for (IndexDefinition indexDefinition : indexDefinitions.getDefinitions()) 
        {
            // Declared outside the try so the MalformedURLException handler can include the URL in
            // its log message.
            String serverUrl = null;
            
            // Each definition is set up on its own: a CMException or a malformed URL is logged and
            // that index is left out of the map, so later name lookups for it fail in getIndex
            // while the other indexes still work.
            try
            {
                serverUrl = makeServerUrl(baseUrl, indexDefinition.getSolrCoreSuffix());

                SolrServer solrServer = new CommonsHttpSolrServer(serverUrl);

                DefaultSolrEventInfoProvider eventInfoProvider = createEventProvider(
                        contentRepository, indexDefinition, solrServer,
                        serverUrl, contentLock, cmServer);

                // The instance and its event provider use the same SolrServer, and the indexer
                // info passed last is taken from that provider.
                SolrIndexInstance solrIndex = new SolrIndexInstance(failureHandler,
                        solrServer, solrDocumentBuilder, indexDefinition,
                        eventInfoProvider, cmServer,
                        new UpToDateContentProvider(cmServer),
                        eventInfoProvider.getSolrIndexerInfo());

                tmpIndexes.put(indexDefinition.getName(), solrIndex);
            }
            catch (CMException e)
            {
                LOG.log(Level.SEVERE, "Can not initialize index.", e);
            }
            catch (MalformedURLException e)
            {
                LOG.log(Level.SEVERE, "Malformed solr server url: " + serverUrl, e);
            }
        }
        
        this.indexes = Collections.unmodifiableMap(tmpIndexes);
    }
    
    public Map<String, SolrIndexInstance> getIndexInstances()
    {
        return indexes;
    }
    
    private String makeServerUrl(String baseUrl, String solrCoreSuffix)
    {
        String pathSeparator = baseUrl.endsWith("/") || solrCoreSuffix.startsWith("/") ? "" : "/";
        
        return baseUrl + pathSeparator + solrCoreSuffix; 
    }

    /**
     * Asks every index to queue its next indexing task; an exception from one index ends the loop,
     * so indexes later in map order are not reached in that call.
     */
    public void indexNextBatchFromProvider() 
        throws Exception
    {
        for (SolrIndex index : indexes.values())
        {
            index.enqueueNextIndexTask();
        }
    }

    /**
     * Same loop shape as above: the first index that throws stops the remaining ones from being
     * checked.
     */
    public void ensureStartEventIdsSet() throws Exception
    {
        for (SolrIndex index : indexes.values())
        {
            index.ensureStartEventIdSet();
        }
    }
    
    /**
     * An unknown name throws IllegalArgumentException from getIndex before any reindexing starts.
     */
    public void reindex(String indexName, List<ContentId> ids)
    {
        getIndex(indexName).reindex(ids);
    }

    public void reindexAll(List<ContentId> ids)
    {
        for (SolrIndex index : indexes.values())
        {
            index.reindex(ids);
        }
    }

    public void reindex(String indexName)
    {
        getIndex(indexName).reindex();
    }
    
    public void reindexAll()
    {
        for (SolrIndex index : indexes.values())
        {
            index.reindex();
        }
    }
    
    /**
     * The id string is parsed as a long once, so a non-numeric value throws NumberFormatException
     * before any index is touched; the same event id then goes to every index.
     */
    public void offlineReindexUntil(String eventIdString)
    {
        EventId eventId = new StdEventId(Long.valueOf(eventIdString));

        for (SolrIndex index : indexes.values())
        {
            index.offlineReindexUntil(eventId);
        }
    }

    public void deleteAll(String indexName) throws Exception
    {
        getIndex(indexName).deleteAll();
    }

    public void deleteAllFromAllIndexes() throws Exception
    {
        for (SolrIndex index : indexes.values())
        {
            index.deleteAll();
        }
    }
    
    /**
     * Single lookup point for the name-based operations; indexes whose setup failed in the
     * constructor were never put in the map, so they also end up in the exception.
     */
    private SolrIndex getIndex(String indexName)
    {
        SolrIndex targetIndex = indexes.get(indexName);

        if (targetIndex == null)
        {
            throw new IllegalArgumentException(
                    "reindex operation on unknown index: " + indexName);
        }

        return targetIndex;
    }

    /**
     * Wires the metadata builders into one SolrDocumentBuilder that every index shares, reads
     * index definitions from the CM server, and hands both to the constructor.
     */
    public static SolrManager createSolrManager(SolrIndexer failureHandler,
            PolicyCMServer cmServer, PolicyModelDomain policyModelDomain,
            ContentRepository contentRepository, String solrClientBaseUrl)
    {
        // Create index builder dependencies
        
        BuilderAssociatedPages builderAssociatedPages = new BuilderAssociatedPages(
                new PolicyFetcherFactory().createFetcherForAllParents(cmServer));
        
        BuilderModifiedDate builderModifiedDate = new BuilderModifiedDate();
        BuilderPublishingDate builderPublishingDate = new BuilderPublishingDate();
        
        BuilderCategorization builderCategorization = new BuilderCategorization(new BuilderDimension());
        BuilderCategoryLabels builderCategoryLabels = new BuilderCategoryLabels();
        BuilderCategorizationAttributes builderCategorizationAttributes = new BuilderCategorizationAttributes(
                new BuilderDimensionAttributes());
        // Combines the three categorization builders, with dimension builders nested inside the
        // categorization and attributes builders.
        BuilderCategorizationFromPolicy builderCategorizationFromPolicy = new BuilderCategorizationFromPolicy(
                builderCategorization, builderCategoryLabels, builderCategorizationAttributes);
        
        BuilderTimeState builderTimeState = new BuilderTimeState();
        
        DocumentBuilderMetaData documentBuilderMetaData = new DocumentBuilderMetaData(
                builderCategorizationFromPolicy, builderAssociatedPages,
                builderPublishingDate, builderModifiedDate, builderTimeState);

        // Create document builder meta data

        DocumentBuilderInternalMetaData documentBuilderInternalMetaData = new DocumentBuilderInternalMetaData();

        SolrDocumentBuilder documentBuilder = new SolrDocumentBuilder(documentBuilderMetaData,
                                                                          documentBuilderInternalMetaData,
                                                                          policyModelDomain,
                                                                          contentRepository.getIdFactory());
        // Create indexes
        return new SolrManager(failureHandler, new CMSIndexDefinitionsProvider(cmServer),
                               documentBuilder, contentRepository, solrClientBaseUrl, cmServer);        
    }

    /**
     * Assembles the per-index event sources, each scoped to the definition's view id: a forward
     * change-list fetcher, a backward reindex fetcher given the provider of content not in the
     * change list, a provider for manually given content ids and a needs-indexing check on the
     * Solr server. These are combined with a content-service filter and a latest-event-id lookup
     * on the same server.
     */
    private static DefaultSolrEventInfoProvider createEventProvider(
            ContentRepository contentRepository, IndexDefinition indexDefinition,
            SolrServer solrServer, String serverUrl, ReadWriteLock contentLock, PolicyCMServer cmServer)
            throws CMException
    {
        ChangelistBatchForwardFetcher indexBatchFetcher = new ChangelistBatchForwardFetcher(
                contentRepository.getBatchService(), CHANGELIST_LISTENER_BUCKET_SIZE);

        // Only a management service implementing ChangeListUpdateListenerManager can take the
        // forward fetcher as a listener for the view; otherwise only a warning is logged and the
        // fetcher is still passed to the event provider.
        if (contentRepository.getManagementService() instanceof ChangeListUpdateListenerManager) {
            ChangeListUpdateListenerManager changeListUpdateListenerManager = (ChangeListUpdateListenerManager) contentRepository.getManagementService();
            changeListUpdateListenerManager.addChangeListUpdateListener(indexBatchFetcher, indexDefinition.getViewId());
        } else {
            LOG.warning("Content repository's management service is not a ChangeListUpdateListenerManager. Can not register listener.");
        }
        
        EventInfoNotInChangeListProvider notInChangeListProvider = new EventInfoNotInChangeListProvider(
                cmServer,
                new HasContentNotInChangeList(cmServer, contentLock, indexDefinition
                        .getViewId()),
                indexDefinition.getViewId(), REINDEXER_BUCKET_SIZE);

        ChangelistBatchBackwardFetcher reindexBatchFetcher = new ChangelistBatchBackwardFetcher(
                contentRepository.getBatchService(), REINDEXER_BUCKET_SIZE,
                notInChangeListProvider);

        ManualEventInfoProvider fromContentIdFetcher = new ManualEventInfoProvider(
                cmServer, MANUALLY_ADDED_CONTENTIDS_BUCKET_SIZE,
                indexDefinition.getViewId());
        
        NeedsIndexingProvider needsIndexingProvider = new NeedsIndexingProvider(solrServer, indexDefinition
                .getViewId());

        DefaultSolrEventInfoProvider infoProvider = new DefaultSolrEventInfoProvider(
                indexDefinition.getSolrCoreSuffix(), indexBatchFetcher, reindexBatchFetcher, fromContentIdFetcher, needsIndexingProvider,
                indexDefinition.getViewId(), new SolrEventInfoFilter(contentRepository.getContentService()), new LatestIndexEventId(solrServer), serverUrl);

        return infoProvider;
    }
        
}
