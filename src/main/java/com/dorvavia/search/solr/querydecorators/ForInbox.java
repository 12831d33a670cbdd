package com.dorvavia.search.solr.querydecorators;

import com.dorvavia.search.solr.QueryDecorator;
import com.dorvavia.search.solr.schema.InternalIndexFields;

import org.apache.solr.client.solrj.SolrQuery;

/**
 * Filters the query for showing only results that should appear in the Inbox.
 *
 */
public class ForInbox implements QueryDecorator {
    /**
     * Adds a Solr filter query, so results are narrowed without changing how the main query scores
     * them.
     */
    @Override
    public SolrQuery decorate(SolrQuery sourceQuery) {
        return sourceQuery.addFilterQuery(InternalIndexFields.SHOW_IN_INBOX + ":" + "true");
    }
}
