/*
 * Serves time-based change requests from a Lucene search service. getChanges aligns the window
 * from since to now to whole hours, then shrinks its end by bisection using count-only searches
 * until the hits are about MAX_SIZE. It then runs the full query, drops items before since, sorts
 * by time, and reports the last item's time as the updated-to time, which also raises the shared
 * high-water mark. Lookups by event id are not supported and throw UnsupportedOperationException.
 */
package com.dorvavia.cm.webservice.changes;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.index.impl.IndexInfo;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.cm.search.index.search.ServiceTemporarilyOverloadedException;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparable;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeComparableListFactory;
import com.dorvavia.cm.search.index.search.impl.timeslicing.TimeSinceFilter;
import com.dorvavia.common.lang.TimeUtil;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.Query;

public class ArticleChangesProviderLucene extends AbstractArticleChangesProvider {

    private final RemoteSearchService _searchService;
    private final ChangesQueryBuilder _queryBuilder;
    private final TimeSinceFilter timeSinceFilter = new TimeSinceFilter();
    private final TimeComparableListFactory timeComparableListFactory;
    private final IndexInfo indexInfo;

    public ArticleChangesProviderLucene(RemoteSearchService searchService, ChangesQueryBuilder queryBuilder,
            IndexInfo indexInfo, TimeComparableListFactory timeComparableListFactory) {
        _searchService = searchService;
        _queryBuilder = queryBuilder;
        this.indexInfo = indexInfo;
        this.timeComparableListFactory = timeComparableListFactory;
	}

    @Override
    public ArticleChangesContentList getChanges(ContentId site, long since) throws Exception {
        // Make sure that the highest available time is updated before we begin
        getHighestApprovedTime();

        Calendar fromDate = TimeUtil.getCalendarUTC(since);
        Calendar toDate = TimeUtil.getCalendarUTC(System.currentTimeMillis());
        // A since value later than the current time is rejected.
        if (toDate.getTimeInMillis() < fromDate.getTimeInMillis()) {
            throw new Exception("getChanges called with a too late date '"
                    + fromDate + "'.");
        }

        // Changes the calendars in place. The caller's fromDate ends up aligned to the hour, and
        // its toDate may be moved back to narrow the window.
        calculateSpan(site, fromDate, toDate);

        Query query = _queryBuilder.getQuery(site, fromDate, toDate);

        SearchResult result = _searchService.search(
                query, null, null);
        List<TimeComparable> list = getSortedAndTimeFilteredResult(result, since);

        // With no hits the updated-to time stays at since, so the next request starts from the
        // same point.
        long updatedTime = !list.isEmpty() ? list.get(list.size() - 1)
                .getTime() : since;

        updateHighestApprovedTime(updatedTime);

        return new ArticleChangesContentList(list, CONTENT_LIST_GROUP_NAME, updatedTime);
    }

	private List<TimeComparable> getSortedAndTimeFilteredResult(SearchResult result, long since) {

		// Drop documents older than since and sort the rest by time
		List<TimeComparable> results = getResults(result);
		// Needed because the query window starts at the hour containing since. A since of 10:47
		// queries from 10:00, and this filter removes the items from 10:00 to 10:47.
		List<TimeComparable> filteredList = timeSinceFilter.filter(results, since);
		Collections.sort(filteredList);
		return filteredList;
	}

	/**
	 * Changes the given calendar and returns the same instance. For example, 10:47:12.345 becomes
	 * 10:00:00.000.
	 */
	static Calendar alignToHour(Calendar calendar) {
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	void calculateSpan(ContentId site, Calendar fromDate, Calendar toDate)
			throws ServiceTemporarilyOverloadedException, RemoteException,
			IOException {

		alignToHour(fromDate);
		alignToHour(toDate);

		int hits = determineNumberOfHits(site, fromDate, toDate);

		// At or under MAX_SIZE hits, the aligned window is used as it is.
		if (hits > MAX_SIZE) {

			// A single hour cannot be narrowed any further
			if (fromDate.equals(toDate)) {
				return;
			}

			// Move fromDate to the first time where the number of hits are not zero
			fromDate = findFirstNonZeroTime(site, fromDate, toDate);

			// Half the time back in time
			long interval = (toDate.getTimeInMillis() - fromDate
					.getTimeInMillis()) / 2;
			// Moves toDate back by half the remaining span. With fromDate at 00:00 and toDate at
			// 08:00, the interval is 4h and toDate becomes 04:00. The moved fromDate stays local,
			// so the caller keeps its aligned fromDate.
			toDate.setTimeInMillis(toDate.getTimeInMillis() - interval);

			calculateSpan(site, fromDate, toDate, interval);
		}
	}

	/**
	 * Find the first time of first time slice where there was a hit.
	 * Implemented by using the bisection method for search.
	 */
	Calendar findFirstNonZeroTime(ContentId site, Calendar fromDate,
			Calendar toDate) throws ServiceTemporarilyOverloadedException,
			RemoteException, IOException {

		// Bisection over hours. Each call halves the span and keeps the half that holds the
		// earliest hit.
		final long halfInterval = (toDate.getTimeInMillis() - fromDate
				.getTimeInMillis()) / 2;

		// Half an hour
		if (Math.abs(halfInterval) <= 1800000L) {
			// Span is at most an hour: use fromDate if it has hits, otherwise
			// toDate, aligned to the hour
			final Calendar result;
			// Counts the single hour starting at fromDate. For 09:00 to 10:00 the half span is 30
			// minutes, so this hour decides between 09:00 and 10:00.
			if (0 != determineNumberOfHits(site, fromDate, fromDate)) {
				result = (Calendar) fromDate.clone();
			} else {
				result = (Calendar) toDate.clone();
			}
			alignToHour(result);

			return result;
		}

		Calendar middle = TimeUtil.getCalendarUTC(fromDate.getTimeInMillis()
				+ halfInterval);
		int hits;
		// Puts the earlier calendar first so the interval query always gets its bounds in order.
		if (fromDate.before(middle)) {
			hits = determineNumberOfHits(site, fromDate, middle);
		} else {
			hits = determineNumberOfHits(site, middle, fromDate);
		}
		// Hits in the first half mean the earliest hit lies there. Otherwise the search continues
		// from middle to toDate.
		if (hits > 0) {
			return findFirstNonZeroTime(site, fromDate, middle);
		} else {
			return findFirstNonZeroTime(site, middle, toDate);
		}
	}

	/**
	 * Binary search on toDate. Each call halves the step, pushes toDate forward while the window
	 * is under MAX_SIZE and pulls it back while over. For example, with a 4h step and hits of
	 * 3000, toDate moves forward 2h. A later over-limit count moves it back 1h. The next call then
	 * stops, because half the step is under an hour, and its count is not compared.
	 */
	void calculateSpan(ContentId site, Calendar fromDate, Calendar toDate,
			long direction) throws ServiceTemporarilyOverloadedException,
			RemoteException, IOException {

		// Align to hours again after adding/subtracting
		alignToHour(fromDate);
		// Aligning again keeps each step on whole hours even when half a step leaves minutes.
		alignToHour(toDate);

		int hits = determineNumberOfHits(site, fromDate, toDate);
		long halfInterval = direction / 2;

		// 3600000 ms is one hour
		if (halfInterval < 3600000L || hits == MAX_SIZE) {
			// Found the last hour we can fit
			return;
		} else if (hits < MAX_SIZE) {

			// Under the cap, so the end moves later by half the previous step.
			toDate.setTimeInMillis(toDate.getTimeInMillis() + halfInterval);

			calculateSpan(site, fromDate, toDate, halfInterval);
		} else {
			// Over the cap, so the end moves earlier by half the step.
			toDate.setTimeInMillis(toDate.getTimeInMillis() + (-halfInterval));
			calculateSpan(site, fromDate, toDate, halfInterval);
		}
	}

	/**
	 * Runs the same site and interval query as getChanges and uses only the result's total hit
	 * count.
	 */
	int determineNumberOfHits(ContentId site, Calendar fromDate, Calendar toDate)
			throws ServiceTemporarilyOverloadedException, RemoteException,
			IOException {

		Query query = _queryBuilder.getQuery(site, fromDate, toDate);

		SearchResult result = _searchService.search(
				query, null, null, 0, 0);
		return result.getTotalNumberOfHits();
	}

	@Override
	long getInitialHighestAvailableTime() throws IOException {
		// The first high-water mark comes from the index's latest approved time.
		return indexInfo.findLatestApprovedTime();
	}

	private List<TimeComparable> getResults(SearchResult result) {
		return timeComparableListFactory.createList(result);
	}

	@Override
	public ArticleChangesContentList getChangesByEventId(ContentId site,
			long eventId) throws Exception {
		// Event-id lookups always throw here. getInitialHighestEventId does the same, so
		// getHighestEventId also throws on its first read.
		throw new UnsupportedOperationException("Getting changes by event ID is not suppported for Lucene!");
	}

	@Override
	long getInitialHighestEventId() throws IOException {
		throw new UnsupportedOperationException("Getting changes by event ID is not suppported for Lucene!");
	}
	
}
