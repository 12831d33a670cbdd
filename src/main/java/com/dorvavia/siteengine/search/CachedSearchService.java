/*
 * Runs searches against a named remote Lucene index and stores their results in a ServiceCache
 * keyed by each query's cache key. getSearch wraps the query in a SearchFetcher, which supplies
 * both the cache key and the code that runs the actual search. Search failures are logged and
 * turned into an IllegalStateException, which getSearch catches and replaces with an empty
 * SearchResult, so callers never see an exception from a search.
 */
package com.dorvavia.siteengine.search;

import com.dorvavia.cm.search.index.RemoteLuceneSearchUtil;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchHit;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.siteengine.cache.DataFetcher;
import com.dorvavia.siteengine.cache.ServiceCache;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CachedSearchService {

    private static Logger logger = LogUtil.getLog(CachedSearchService.class);

    /**
     * One cache serves every query made through this instance; its timeout is fixed by the
     * constructor.
     */
    private final ServiceCache serviceCache;

    /**
     * Default cache time out is 10 minutes.
     */
    public CachedSearchService() {
        this(600000);
    }

    public CachedSearchService(int timeOutMilliseconds) {
        // The timeout in milliseconds is passed as given, so 600000 keeps entries for ten minutes.
        serviceCache = new ServiceCache(timeOutMilliseconds);
    }

    /**
     * Connects one query to the ServiceCache: getKey decides which cached entry is shared, and
     * fetch does the real search.
     */
    private class SearchFetcher implements DataFetcher {

        private final SearchQuery searchQuery;

        public SearchFetcher(SearchQuery searchQuery) {
            this.searchQuery = searchQuery;
        }

        public Object fetch() {
            try {
                // The search utility is looked up by the query's index name on every fetch.
                RemoteLuceneSearchUtil searchUtil = RemoteLuceneSearchUtil.getInstance(searchQuery.getIndexName());
                RemoteSearchService searchService = searchUtil.getSearchService();

                // Offset and limit select the page, for example offset 20 with limit 10 asks for
                // hits 21 to 30.
                return searchService.search(searchQuery.getQuery(),
                                            searchQuery.getFilter(),
                                            searchQuery.getSort(),
                                            searchQuery.getLimit(),
                                            searchQuery.getSearchOffset());
            }
            catch (Exception e) {
                logger.log(Level.WARNING, "Unable to perform search", e);
                // Wrapping in an unchecked exception lets the failure pass through the cache to
                // getSearch.
                throw new IllegalStateException("Unable to perform search", e);
            }
        }

        public Object getKey() {
            return searchQuery.getCacheKey();
        }
    }

    /**
     * Searches the search service with the given query, or returns a
     * previously cached result for the query's cache key. On failure an
     * empty result is returned.
     *
     * @param searchQuery the query to issue
     * @return the search result
     */
    public SearchResult getSearch(SearchQuery searchQuery) {
        // A new fetcher is built per call, but queries with equal cache keys map to the same cache
        // entry.
        SearchFetcher searchFetcher = new SearchFetcher(searchQuery);
        try {
            // The cast is inside the try, so a cached value of another type also ends in the empty
            // result.
            return (SearchResult) serviceCache.get(searchFetcher);
        }
        catch (RuntimeException e) {
            // The empty result has no hits, zero for every count, and the query's own filter, sort
            // and query.
            return new SearchResult(new SearchHit[0],
                    0L,
                    0,
                    0,
                    0,
                    searchQuery.getFilter(),
                    searchQuery.getSort(),
                    searchQuery.getQuery());
        }
    }
}
