package com.dorvavia.indexer.config;

import com.dorvavia.model.Model;

import org.apache.solr.common.SolrInputDocument;

/**
 * An object for mapping Dorvavia models to Solr input documents. 
 * Solr input documents model dorvavia content in a solr index.
 * <p>
 * A mapping can also be empty.
 */
public interface Mapper {
    /**
     * Updates the supplied solr input document with metadata from the model.
     * 
     * @param model
     *            model to map from
     * @param solrInputDocument
     *            document to map to
     */
    void map(Model model, SolrInputDocument solrInputDocument);

    /**
     * Returns true if this mapping object is empty, meaning that it will not
     * map anything to the solr input document passed to map().
     */
    boolean isEmpty();
}
