/*
 * Adapts a SolrInputDocument to IndexDocument by passing each addField call on to it. A repeated
 * name adds another value in Solr's document instead of replacing the earlier one.
 */
package com.dorvavia.indexer.builder;

import org.apache.solr.common.SolrInputDocument;

public class SolrIndexDocument implements IndexDocument {
    private final SolrInputDocument document;

    public SolrIndexDocument(SolrInputDocument document) {
        this.document = document;
    }

    @Override
    public void addField(String name, Object value) {
        document.addField(name, value);
    }
}
