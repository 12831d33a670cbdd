/*
 * Describes one search for CachedSearchService: target index, query, filter, sort, paging and
 * cache key.
 */
package com.dorvavia.siteengine.search;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public interface SearchQuery
{
    public Filter getFilter();

    public int getLimit();

    public Query getQuery();

    public int getSearchOffset();

    public Sort getSort();

    /**
     * Queries that return equal keys share one cached SearchResult in CachedSearchService.
     */
    public Object getCacheKey();

    /**
     * The name of the search index to query.
     */
    public String getIndexName();
}
