package com.dorvavia.indexer;

import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.event.EventInfo;
import com.dorvavia.service.cm.standard.StdIdFactory;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;

/**
 * Class that buffers update requests to Solr. Each time a document or delete
 * is added, it will either be added to the current request, or the currently
 * stored request is sent first and a new one is started.
 *
 */
public class RequestBuffer {
    private static final boolean COMPENSATE_FOR_SOLR_BUG = true;

    /** The number of buffered operations after which the request is sent to Solr. */
    static final int SOLR_REQUEST_SIZE = 300;

    /** The current update request that is being filled with documents */
    private UpdateRequest updateRequest = new UpdateRequest();
    private final IdFactory idFactory = new StdIdFactory();
    private int documentsInBatch = 0;

    private SolrIndexInstance.BatchType currentBatchType;

    private final SolrServer solrServer;

    public RequestBuffer(SolrServer solrServer) {
        this.solrServer = solrServer;
    }

    public void delete(EventInfo eventInfo) throws SolrServerException, IOException {
        StringBuilder sb = new StringBuilder();

        // Every delete query requires a matching content id.
        sb.append("+" + IndexFields.CONTENT_ID + ":" + idFactory.createStringRepresentation(eventInfo.getContentId()));

        // A negative version omits the commit clause, so every commit of the content matches.
        if (eventInfo.getVersion() >= 0) {
            sb.append(" +"  + IndexFields.COMMIT_ID + ":"  + Long.toString(eventInfo.getVersion()));
        }
        
        // Delete ALL previous events.
        sb.append(" +" + IndexFields.EVENT_ID + ":[* TO " + eventInfo.getId().getId() + "]");

        SolrQuery query = new SolrQuery(sb.toString());

        // Must come before deleteByQuery, because a flush replaces updateRequest with a new one.
        processBatchIfNecessary(SolrIndexInstance.BatchType.DELETE);

        updateRequest.deleteByQuery(query.getQuery());
        documentsInBatch++;
    }
    
    // Adds the document to the buffer
    public void add(SolrInputDocument document) throws SolrServerException, IOException {
        // A pending batch of another type is sent before the add is buffered.
        processBatchIfNecessary(SolrIndexInstance.BatchType.ADD);
        
        updateRequest.add(document);
        documentsInBatch++;
    }
    
    // This actually sends the request to SOLR
    public void flush() throws SolrServerException, IOException {
        // If process throws, the counter and request are kept, so the next flush sends the same
        // operations again.
        if (documentsInBatch > 0) {
            updateRequest.process(solrServer);
            documentsInBatch = 0;
            updateRequest = new UpdateRequest();
        }
    }
    
    // This function decides when it is necessary to send a request to SOLR
    private void processBatchIfNecessary(SolrIndexInstance.BatchType batchType) throws SolrServerException, IOException {
        // currentBatchType starts null, so the first operation never matches. Nothing is buffered
        // yet, so no flush happens.
        boolean batchTypeMatchesCurrent = batchType.equals(currentBatchType);
        currentBatchType = batchType;
        
        // Sends once 300 operations are buffered, or when switching between adds and deletes. Each
        // request therefore holds only one kind, and adds and deletes reach Solr in call order.
        if (documentsInBatch >= SOLR_REQUEST_SIZE || (documentsInBatch > 0 && !batchTypeMatchesCurrent))
            flush();
    }

    @Override
    public String toString() {
        try {
            String xml = updateRequest.getXML();
            // Collapses line breaks so the request logs on one line, and tolerates a null XML.
            return xml != null ? xml.replaceAll("(\r|\n)+", " ") : null;
        } catch (IOException e) {
            return super.toString();
        }
    }
    
    public void delete(String documentId) throws SolrServerException, IOException {
        processBatchIfNecessary(SolrIndexInstance.BatchType.DELETE);
        updateRequest.deleteById(documentId);
        ++documentsInBatch;
    }
}
