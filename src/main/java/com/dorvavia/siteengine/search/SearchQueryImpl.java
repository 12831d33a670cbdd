/*
 * Holds one search's index name, query, filter, sort, limit and offset in final fields and builds
 * its cache key once, in the constructor, by joining them with "|" after the full name of the
 * SearchQuery interface.
 */
package com.dorvavia.siteengine.search;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * A search in a named index. Queries with the same index, query, filter, sort, limit and offset
 * share one cache key, so they share a cached result.
 */
public class SearchQueryImpl
    implements SearchQuery
{
    private final String indexName;
    private final Query query;
    private final Filter filter;
    private final Sort sort;
    private final int limit;
    private final int searchOffset;
    private final String cacheKey;

    public SearchQueryImpl(String indexName, Query query, Filter filter, Sort sort,
                           int limit, int searchOffset)
    {
        this.indexName = indexName;
        this.query = query;
        this.filter = filter;
        this.sort = sort;
        this.limit = limit;
        this.searchOffset = searchOffset;
        // The key is made from each part's toString, and a null part prints as "null". For
        // example, index "news", limit 10, offset 0, no filter and no sort give
        // "...SearchQuery|news|<query text>|null|null|10|0". Two queries whose parts print the
        // same share a key, and a later change to a part object leaves the key as it was.
        this.cacheKey = SearchQuery.class.getName() + "|" + indexName + "|" + query + "|" + filter
            + "|" + sort + "|" + limit + "|" + searchOffset;
    }

    public Filter getFilter() {
        return filter;
    }

    public int getLimit() {
        return limit;
    }

    public Query getQuery() {
        return query;
    }

    public int getSearchOffset() {
        return searchOffset;
    }

    public Sort getSort() {
        return sort;
    }

    public Object getCacheKey() {
        return cacheKey;
    }

    public String getIndexName() {
        return indexName;
    }
}
