/*
 * Reads the highest event id in the Solr index by sorting all documents by the event id field in
 * descending order and keeping one row. An empty result gives -1. If the top document lacks the
 * field, an InvalidIndexException is thrown. SolrServerException from the query passes straight to
 * the caller.
 */
package com.dorvavia.indexer.catchup;

import com.dorvavia.indexer.InvalidIndexException;
import com.dorvavia.search.solr.schema.IndexFields;
import com.dorvavia.service.cm.api.event.EventId;
import com.dorvavia.service.cm.standard.event.StdEventId;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Queries solr for the highest event id (time) in the index. 
 * If there's an exception when querying solr, this will be propagated
 * as fast as possible.
 */
public class LatestIndexEventId {
    private final SolrServer solrServer;

    public LatestIndexEventId(SolrServer solrServer) {
        this.solrServer = solrServer;
    }

    public EventId getLatestEventId() throws SolrServerException, InvalidIndexException {
        // Matching all documents with one row and a descending sort returns only the document with
        // the largest event id.
        SolrQuery query = new SolrQuery().setQuery("*:*").setRows(1).setSortField(
                IndexFields.EVENT_ID.fieldName(), SolrQuery.ORDER.desc);

        // Sentinel kept when the index has no documents.
        Long eventId = -1L;

        QueryResponse response = solrServer.query(query);
        SolrDocumentList results = response.getResults();

        if (results.size() > 0) {
            SolrDocument solrDocument = results.get(0);

            // The stored field value must be a Long for this cast to succeed.
            eventId = (Long) solrDocument.getFieldValue(IndexFields.EVENT_ID.fieldName());

            // A document found without the field means the field is not stored, so the index
            // cannot give a start point.
            if (eventId == null) {
                throw new InvalidIndexException("Field '" + IndexFields.EVENT_ID + "'"
                        + " not stored in index for document: <" + solrDocument + ">");
            }
        }
        
        return new StdEventId(eventId);
    }
}
