package com.dorvavia.search.solr;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;

/**
 * One page of a {@link SearchResult}: the content ids found and the Solr responses they came from.
 */
@PublicApi
public interface SearchResultPage
{
    List<ContentId> getHits();

    List<QueryResponse> getQueryResponses();

    boolean isEmpty();

    /**
     * True when the query limit was reached before the page was full.
     */
    boolean isIncomplete();
}
