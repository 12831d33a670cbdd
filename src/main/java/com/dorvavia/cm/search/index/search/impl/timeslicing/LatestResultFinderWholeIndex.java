/*
 * Finds the newest document in the whole index, with no date range. It matches any document
 * carrying one of the 24 commithour terms and sorts the hits by committime with the newest first.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.search.index.search.ServiceTemporarilyOverloadedException;

import java.io.IOException;
import java.rmi.RemoteException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;

public class LatestResultFinderWholeIndex
{
    private final RemoteSearchService searchService;

    public LatestResultFinderWholeIndex(RemoteSearchService searchService) {
        this.searchService = searchService;
    }

    public SearchResult findLatest() throws ServiceTemporarilyOverloadedException,
                                            RemoteException,
                                            IOException {
        BooleanQuery query = createQueryMatchingAllDocuments();

        // The reverse flag is true, so the largest committime value sorts first.
        Sort sort = new Sort("committime", true);
        return searchService.search(query, null, sort, 1, 0);
    }

    private BooleanQuery createQueryMatchingAllDocuments() {
        BooleanQuery query = new BooleanQuery();
        // Adds one SHOULD clause per hour value, written without leading zeros ("0" to "23"). A
        // document matches if any one of these hour terms is present.
        for (int i = 0; i < 24; i++) {
            Term term = new Term("commithour", "" + i);
            query.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
        }
        return query;
    }
}
