/*
 * Runs the inbox query through a post-filtering search client and returns up to limit content ids.
 */
package com.dorvavia.cm.app.inbox.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.search.solr.PostFilteredSearchClient;
import com.dorvavia.search.solr.SearchResult;
import com.dorvavia.search.solr.querydecorators.ForInbox;
import com.dorvavia.search.solr.schema.IndexFields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;

public class InboxSearch {
    private PostFilteredSearchClient searchClient;

    public InboxSearch(PostFilteredSearchClient searchClient) {
        this.searchClient = searchClient;
    }

    public List<ContentId> getInboxContents(int limit) throws SolrServerException, ServiceNotAvailableException {

        // Matches all documents, newest modified first, so the limit keeps the most recent ones;
        // ForInbox then decorates the query.
        SolrQuery solrQuery = new SolrQuery("*:*");
        solrQuery.setSortField(IndexFields.MODIFIED_DATE.fieldName(), SolrQuery.ORDER.desc);

        SearchResult searchResult = searchClient.filteredSearch(new ForInbox().decorate(solrQuery), limit);

        // Only the first page is read. It is copied into a new list so that reversing does not
        // change the search result.
        List<ContentId> hits = new ArrayList<ContentId>(searchResult.getPage(0).getHits());
        // Reverses to oldest first among the newest hits; e.g. dates t1<t2<t3 with limit 2 give
        // t3,t2, returned as t2,t3.
        Collections.reverse(hits);

        return hits;
    }
}
