/*
 * Placeholder query that names an index but has no query, filter or sort, and returns zero for
 * limit and offset.
 */
package com.dorvavia.siteengine.collection.publishingqueue.searchbased;

import com.dorvavia.siteengine.search.SearchQuery;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class SearchQueryDummy
    implements SearchQuery {
    /**
     * Static, so every dummy returns the same cache key whatever its index.
     */
    private static String cacheKey = SearchQuery.class.getName();
    private final String index;

    public SearchQueryDummy(String index) {
        this.index = index;
    }

    public Object getCacheKey() {
        return cacheKey;
    }

    public Filter getFilter() {
        return null;
    }

    public int getLimit() {
        return 0;
    }

    public Query getQuery() {
        return null;
    }

    public int getSearchOffset() {
        return 0;
    }

    public Sort getSort() {
        return null;
    }

    public String getIndexName() {
        return index;
    }
}
