/*
 * A minimal sink for field values, so builders can write fields without holding a
 * SolrInputDocument.
 */
package com.dorvavia.indexer.builder;

public interface IndexDocument {
    public void addField(String name, Object value);
}
