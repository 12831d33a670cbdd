package com.dorvavia.indexer;

import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.search.metadata.SearchCriteria;
import com.dorvavia.search.metadata.SearchCriteriaBuilder;

import java.util.Calendar;
import java.util.Date;

/**
 * This builder takes pre-built SearchCriteria and inject {@link Date} based on maxAge and current server {@link Date}.
 *
 */
public class SearchCriteriaMaxAgeBuilder
{
    /**
     * 7 days in milliseconds, 604,800,000; small enough for the int arithmetic not to overflow.
     */
    public static final long ONE_WEEK = 60 * 60 * 24 * 7 * 1000;

    // to be able to inject particular system Date when needed ie. other not this very moment. 
    private final CurrentTimeProvider currentTimeProvider;

    public SearchCriteriaMaxAgeBuilder(CurrentTimeProvider currentTimeProvider){
        this.currentTimeProvider = currentTimeProvider; 
    }

    public SearchCriteria forCalendarPeriod(SearchCriteria searchCriteria, int calendarPeriod)
    {
        SearchCriteriaBuilder criteriaBuilder = new SearchCriteriaBuilder(searchCriteria);
        // fromDate is now minus one calendarPeriod in UTC. For Calendar.MONTH on March 31,
        // Calendar clamps the result to the last day of February.
        criteriaBuilder.setFromDate(new Date(getTime(calendarPeriod, -1)));
        return criteriaBuilder.build();
    }

    private long getTime(int timeUnit, int amount)
    {
        Calendar cal = TimeUtil.getCalendarUTC();
        // The injected provider sets "now", so tests can fix the reference time.
        cal.setTimeInMillis(currentTimeProvider.getTime());
        cal.add(timeUnit, amount);
        return cal.getTimeInMillis();
    }
}
