/*
 * Wraps a given SolrInputDocument as an IndexDocument, so fields the builders write go straight
 * into it.
 */
package com.dorvavia.indexer.builder;

import org.apache.solr.common.SolrInputDocument;

public class SolrIndexDocumentFactory {
    public IndexDocument createDocument(SolrInputDocument document) {
        return new SolrIndexDocument(document);
    }
}
