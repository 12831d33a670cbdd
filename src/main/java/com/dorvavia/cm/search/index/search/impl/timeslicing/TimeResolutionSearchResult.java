/*
 * Holds the date at which a resolution search found hits, along with that search's result. The
 * Calendar is stored and returned without copying, so changes made by a caller are visible here.
 */
package com.dorvavia.cm.search.index.search.impl.timeslicing;

import com.dorvavia.cm.search.index.search.SearchResult;

import java.util.Calendar;

public class TimeResolutionSearchResult {

    private Calendar calendar;
    private final SearchResult searchResult;

    public TimeResolutionSearchResult(Calendar foundDate,
                                      SearchResult searchResult) {
        this.calendar = foundDate;
        this.searchResult = searchResult;
    }

    public Calendar getFoundDate() {
        return calendar;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }
}
