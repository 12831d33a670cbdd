package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.search.index.search.ServiceTemporarilyOverloadedException;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.logging.Logger;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

/**
 * Combines two or more searches into one result, with filtered
 * hits. It uses a RemoteSearchServiceWithFilter to search the underlying index.
 * 
 * <strong>Note:</strong> The number of hits that will be filtered out is
 * not known in advance, so several searches may be needed to fill the
 * result. The number of searches is limited to _maximumNumberOfSearches;
 * when that limit is reached the result is marked as aborted.
 */
public class FilteredSearchCombiner {
    protected static Logger LOG = LogUtil.getLog();

    private RemoteSearchServiceWithFilter _searchWithFilter;

    final private int _maximumNumberOfSearches;

    /**
     * Constructor
     * 
     * @param maximumNumberOfSearches the maximum number of searches done for one call to search
     */
    public FilteredSearchCombiner(int maximumNumberOfSearches,
            RemoteSearchServiceWithFilter searchService) {
        _maximumNumberOfSearches = maximumNumberOfSearches;
        _searchWithFilter = searchService;
    }

    /**
     * Search the search service for a certain number of hits starting
     * from a certain offset. The search service provider does a certain
     * number of searches in order to get enough hits to filter out the
     * ones that should not be searchable for the current user.
     * @return A SearchResultPaged that will fit maxNumberOfHits. It may not
     *         have visited all hits, in which case it is marked as aborted.
     * @param offset The offset into the non-filtered search.
     */
    public SearchResultPaged search(Query query, Filter filter,
                                    Sort sort, int maxNumberOfHits,
                                    int offset) throws IOException,
                                                       RemoteException {
        // The result structure
        SearchResultPaged result = new SearchResultPaged();
        result.setQuery(query);
        result.setFilter(filter);
        result.setSort(sort);
        // Stays -1. Only the end hit number is updated as searches are merged.
        result.setStartHitNumber(-1);
        
        int numberOfSearches = 0;
        boolean doneSearching = false;

        // Search until the result fits the desired number of maxNumberOfHits hits
        while (!doneSearching && result.getSearchHitsSize() < maxNumberOfHits) {
            // The offset advances by the hits already visited, so each search continues where the
            // last one stopped. The limit is only the number of hits still missing.
            SearchResult filteredResult =
                this.searchAndMergeIntoResult(query, filter, sort, maxNumberOfHits,
                        offset + result.getTotalNumberOfHits(),
                        result, maxNumberOfHits - result.getSearchHitsSize());
            ++numberOfSearches;
            
            // Too expensive search, we give up
            if (numberOfSearches >= _maximumNumberOfSearches) {
                result.searchWasAborted(true);
                doneSearching = true;
            }else {
                // No more hits in results, we are done
                if (filteredResult.getTotalNumberOfHits() == 0)
                    doneSearching = true;
            }

        }
        
        return result;
    }



    /**
     * Search the index search service, filter the hits, and merge the result 
     * into the the supplied result structure 
     * @param remainingLimit the planned number of hits to show, so that we may abort the search for performance
     * @return the searchresult which may have been aborted for performance
     */
    private SearchResult searchAndMergeIntoResult(Query query, Filter filter, Sort sort,
            int maxNumberOfHits, int offset, SearchResult result,
            int remainingLimit)
            throws IOException, RemoteException,
            ServiceTemporarilyOverloadedException {
        
        
        // Search time and visited hit totals add up across calls. The caller relies on the total
        // to compute the next offset.
        SearchResult filteredResult = _searchWithFilter
                .searchAndFilterResult(query, filter, sort, maxNumberOfHits,
                        offset, remainingLimit);

        //merge
        result.setSearchTime(result.getSearchTime()
                + filteredResult.getSearchTime());
        
        int hitsThisSearch = filteredResult.getSearchHitsSize(); 
      
        for (int i = 0; i<hitsThisSearch; i++) {
            result.addSearchHit(filteredResult.getSearchHits()[i]);  
        }
        
       result.setTotalNumberOfHits(result.getTotalNumberOfHits() + filteredResult
                .getTotalNumberOfHits());

       // Set the last searched endHitNumber in the combined result
       if (hitsThisSearch > 0)
        result.setEndHitNumber(filteredResult.getEndHitNumber());
        
        return filteredResult;

    }

}
