package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.search.index.impl.DateQueryFactory;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;

import org.apache.lucene.search.Query;

public class LatestResultFinder {

    private final RemoteSearchService searchService;
    private final DateQueryFactory dateQueryFactory;

    public LatestResultFinder(RemoteSearchService searchService,
                              DateQueryFactory dateQueryFactory) {
        this.searchService = searchService;
        this.dateQueryFactory = dateQueryFactory;
    }

    /**
     * Finds the latest search result, using the given resolution. Begins searching at the given date and
     * steps back one resolution unit per search.
     *
     * @param startDate The start date.
     * @param resolution The resolution to search in.
     * @param maxSearches The maximum number of searches.
     * @return Returns a TimeResolutionSearchResult containing information about the found date and search result.
     *
     * @throws RemoteException
     * @throws IOException
     * @throws MaxSearchesReachedException when max searches iterations is reached without getting any result.
     */
    public TimeResolutionSearchResult findLatest(Calendar startDate, TimeResolution resolution, int maxSearches)
        throws RemoteException, IOException, MaxSearchesReachedException {


        // Work on a copy, because the loop steps and aligns the date and the caller's startDate
        // must stay unchanged.
        Calendar currentDate = (Calendar) startDate.clone();
        for (int i = 0; i < maxSearches; i++) {
            Query queryCurrentDate = dateQueryFactory.createQuery(currentDate, resolution);
            SearchResult search = searchService.search(queryCurrentDate, null, null);

            // The walk goes backwards from startDate, so the first slice with any hit is the
            // latest one.
            if (search.getSearchHitsSize() != 0) {
                // Only the finer fields are reset. For DAY the hour becomes 0, and minutes and
                // seconds are left as they were.
                resolution.alignToResolution(currentDate);
                return new TimeResolutionSearchResult(currentDate, search);
            }

            // Calendar rolls over, so stepping back a DATE from the 1st lands on the last day of
            // the previous month.
            currentDate.add(resolution.getResolution(), -1);
        }

        // A maxSearches of zero or less ends up here without searching.
        throw new MaxSearchesReachedException("Reached maximum searches, " + maxSearches +
            ", without finding any content");

    }
}
