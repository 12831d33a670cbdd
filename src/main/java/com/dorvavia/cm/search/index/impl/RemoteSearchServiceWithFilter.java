/*
 * Runs one paged search and keeps only the hits whose content ids pass a ContentIdListFilter. The
 * kept hits go into a new SearchResult whose start and end hit numbers are offset by the original
 * start. An optional SearchPostFilter then processes that result before it is returned.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.app.search.SearchPostFilter;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.search.index.search.ServiceTemporarilyOverloadedException;
import com.dorvavia.cm.util.ContentIdListFilter;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class RemoteSearchServiceWithFilter
{

    private final ContentIdListFilter listFilter;
    private final RemoteSearchService searchService;
    private final SearchPostFilter postFilter;

    public RemoteSearchServiceWithFilter(RemoteSearchService searchService,
            ContentIdListFilter listFilter, SearchPostFilter postFilter)
    {
        this.searchService = searchService;
        this.listFilter = listFilter;
        this.postFilter = postFilter;
    }

    public SearchResult searchAndFilterResult(Query query, Filter filter, Sort sort,
            final int limit, final int offset, final int remainingLimit) throws IOException,
            RemoteException, ServiceTemporarilyOverloadedException
    {
        SearchResult filteredResult = new SearchResult();

        SearchResult searchResult = searchService.search(query, filter, sort, limit, offset);
        @SuppressWarnings("rawtypes")
        List contentIds = searchResult.getContentIds();

        // indexes are positions within this page's content id list, with remainingLimit passed to
        // the filter; start and end below use its first and last entries.
        int[] indexes = listFilter.filter(contentIds, remainingLimit);

        filteredResult.setSearchTime(searchResult.getSearchTime());
        // Counts the ids in the returned page before filtering, not the kept hits.
        filteredResult.setTotalNumberOfHits(contentIds.size());

        if (indexes.length > 0) {
            // Example: page start 20 and indexes [1, 3, 4] give start 21, end 24 and three hits.
            filteredResult.setEndHitNumber(searchResult.getStartHitNumber() + indexes[indexes.length - 1]);
            filteredResult.setStartHitNumber(searchResult.getStartHitNumber() + indexes[0]);
            for (int i = 0; i < indexes.length; i++) {
                filteredResult.addSearchHit(searchResult.getSearchHits()[indexes[i]]);
            }
        }
        else {
            // Nothing kept: start and end both equal the page start and no hits are added.
            filteredResult.setEndHitNumber(searchResult.getStartHitNumber());
            filteredResult.setStartHitNumber(searchResult.getStartHitNumber());
        }

        // Without a post filter, the list-filtered result is returned as is.
        return postFilter != null ? postFilter.filterSearchResults(filteredResult) : filteredResult;

    }
}
