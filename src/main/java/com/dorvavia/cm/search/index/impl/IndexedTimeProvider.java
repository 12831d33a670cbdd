/*
 * Finds the latest time recorded in the index. It runs the latest search, turns the result into
 * time-comparable entries, sorts them and returns the time of the last one. If the result yields
 * no entries, it returns -1.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.search.index.search.impl.timeslicing.LatestSearch;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparable;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparableListFactory;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

public class IndexedTimeProvider {
    private final LatestSearch latestSearch;
    private final TimeComparableListFactory timeComparableListFactory;

    public IndexedTimeProvider(LatestSearch latestSearch,
                               TimeComparableListFactory timeComparableListFactory) {
        this.latestSearch = latestSearch;
        this.timeComparableListFactory = timeComparableListFactory;
    }

    public long findLatestTime() throws RemoteException, IOException {
        SearchResult searchResult = latestSearch.latest();

        List<TimeComparable> list =
                timeComparableListFactory.createList(searchResult);

        // Sorts the factory's list in place by its natural order, so createList must return a
        // modifiable list.
        Collections.sort(list);

        // For example, entries with times 10, 30, 20 sort to 10, 20, 30 and 30 is returned, as
        // long as compareTo orders by time; an empty list gives -1.
        return (list.size() != 0
                ? list.get(list.size() - 1).getTime()
                : -1);
    }
}
