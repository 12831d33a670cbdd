package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.common.cache.ObjectProvider;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;

/**
 * Finds the latest added document, by continuously narrowing down the search
 * result to a smaller time interval.
 */
public class LatestSearch {

    private final LatestResultFinder firstResultResolver;
    private final ObjectProvider<Calendar> startTimeProvider;
    private final LatestResultFinderWholeIndex latestResultFinderWholeIndex;

    public LatestSearch(LatestResultFinder firstResultResolver,
                        LatestResultFinderWholeIndex latestResultFinderWholeIndex,
                        ObjectProvider<Calendar> startTimeProvider) {
        this.firstResultResolver = firstResultResolver;
        this.latestResultFinderWholeIndex = latestResultFinderWholeIndex;
        this.startTimeProvider = startTimeProvider;
    }

    /**
     * Finds the latest document by first looking for the latest day, and then
     * looking for the latest hour on that day. If this fails, then the search
     * locates the latest document in the whole index.
     *
     * @return Returns the SearchResult from latest hour.
     * @throws IOException
     * @throws RemoteException
     */
    public SearchResult latest() throws RemoteException, IOException {

        // This is the starting point for walking back day by day.
        Calendar startDate = startTimeProvider.fetch();
        SearchResult latestSearchResult;

        try {
            // This looks back at most 31 days. If none has a hit, the catch below searches the
            // whole index instead.
            TimeResolutionSearchResult firstDaySearchResult =
                    firstResultResolver.findLatest(startDate, TimeResolution.DAY, 31);

            Calendar foundDateInDay = firstDaySearchResult.getFoundDate();

            // The found day had its hour aligned to 0. Starting at 23 lets the 24 hour searches
            // cover the whole day, newest first.
            setHour23(foundDateInDay);

            TimeResolutionSearchResult firstHourSearchResult =
                    firstResultResolver.findLatest(foundDateInDay, TimeResolution.HOUR, 24);

            latestSearchResult = firstHourSearchResult.getSearchResult();

        } catch (MaxSearchesReachedException e) {
            // This also runs when the hour walk finds nothing, not only the day walk.
            latestSearchResult = latestResultFinderWholeIndex.findLatest();
        }

        return latestSearchResult;

    }

    private void setHour23(Calendar foundDateInDay) {
        foundDateInDay.set(TimeResolution.HOUR.getResolution(), 23);
    }
}
