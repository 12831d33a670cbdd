/*
 * Collects search statistics as atomic counters and last or slowest snapshots, and turns them into
 * readable values. Callers report each search through incSuccessful or incUnsuccessful, and each
 * getSearchable call through incGetSearchable. The getters read these fields, converting the
 * overall durations from nanoseconds to milliseconds and computing averages and a percentage. Each
 * field is atomic on its own, but updates to several fields are not made as one step, so a reader
 * may see values from two different calls.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.search.index.search.SearchResult;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class SearchServiceStatistics implements
        SearchServiceStatisticsMBean {

    private final AtomicBoolean _lastQuerySuccessful = new AtomicBoolean(true);

    private final AtomicReference<Query> _lastQuery = new AtomicReference<Query>();
    
    private final AtomicReference<Sort> _lastQuerySortFields = new AtomicReference<Sort>();
    
    private final AtomicReference<Filter> _lastQueryFilter =
        new AtomicReference<Filter>();
    
    private final AtomicLong _lastLimit = new AtomicLong(-1001);
    
    /**
     * Starts at -1 and keeps that value until the first successful query, because only
     * incSuccessful sets it.
     */
    private final AtomicLong _lastOffset = new AtomicLong(-1); 
    
    /**
     * Holds nanoseconds; -1 until the first successful query, which getLastSuccessfulSearchTime
     * truncates to 0 ms.
     */
    private final AtomicLong _lastSuccessfulSearchTime =
        new AtomicLong(-1);
    
    private final AtomicLong _totalSuccessfulSearchTime =
        new AtomicLong();
    
    private final AtomicLong _lastSuccessfulLuceneSearchTime =
        new AtomicLong(-1);
    
    private final AtomicLong _totalSuccessfulLuceneSearchTime =
        new AtomicLong();
    
    private final AtomicLong _lastResultSize =
        new AtomicLong();
    
    private final AtomicLong _lastHitSize =
        new AtomicLong();
    
    private final AtomicLong _totalResultSize =
        new AtomicLong();
    
    private final AtomicLong _totalHitSize =
        new AtomicLong();
    
    private final AtomicLong _totalSuccessfulQueries = new AtomicLong();

    private final AtomicLong _totalUnsuccessfulQueries = new AtomicLong();

    private final AtomicLong _totalGetSearchableCalls = new AtomicLong();
    
    private final AtomicReference<Query> _slowestRequestQuery =
        new AtomicReference<Query>();
    
    private final AtomicReference<Sort> _slowestRequestQuerySortFields =
        new AtomicReference<Sort>();
    
    private final AtomicReference<Filter> _slowestRequestQueryFilter =
        new AtomicReference<Filter>();
    
    private final AtomicLong _slowestRequestLimit = new AtomicLong(-1);
    
    private final AtomicLong _slowestRequestOffset = new AtomicLong(-1); 
    
    /**
     * Starting at -1 lets the first successful call with any duration of zero or more pass the
     * strict greater-than check: 0 > -1.
     */
    private final AtomicLong _slowestRequestSuccessfulSearchTime =
        new AtomicLong(-1);
    
    private final AtomicLong _slowestRequestSuccessfulLuceneSearchTime =
        new AtomicLong(-1);
    
    private final AtomicLong _slowestRequestResultSize =
        new AtomicLong();
    
    private final AtomicLong _slowestRequestHitSize =
        new AtomicLong();
    
    private final AtomicLong _slowestRequestTimestamp =
        new AtomicLong();
    
    /**
     * Only the success flag, the query parts and the failure count change here, so limit, offset,
     * sizes and times still describe the last successful query, while getLastQuery shows the
     * failed one.
     */
    public void incUnsuccessful(Query query, Filter filter, Sort sort) {
        _lastQuerySuccessful.set(false);
        _lastQuery.set(query);
        _lastQuerySortFields.set(sort);
        _lastQueryFilter.set(filter);
        _totalUnsuccessfulQueries.incrementAndGet();
    }
    
    /**
     * The duration argument is in nanoseconds and is converted to milliseconds only when read,
     * while the search time taken from the result is stored and summed exactly as given.
     */
    public void incSuccessful(Query query, Filter filter, Sort sort,
            SearchResult result, long durationInNanoseconds, long limit,
            long offset) {
        
        _lastOffset.set(offset);
        _lastLimit.set(limit);
        _lastQuerySuccessful.set(true);
        _lastQuery.set(query);
        _lastQuerySortFields.set(sort);
        _lastQueryFilter.set(filter);
        _totalSuccessfulQueries.incrementAndGet();
        
        // The int hit counts widen into the long totals, so the totals can grow beyond the int
        // range.
        int totalNumberOfHits = result.getTotalNumberOfHits();
        _lastHitSize.set(totalNumberOfHits);
        _totalHitSize.addAndGet(totalNumberOfHits);
        
        long searchTime = result.getSearchTime();
        _lastSuccessfulLuceneSearchTime.set(searchTime);
        _totalSuccessfulLuceneSearchTime.addAndGet(searchTime);
        
        int searchHitSize = result.getSearchHitsSize();
        _lastResultSize.set(searchHitSize);
        _totalResultSize.addAndGet(searchHitSize);
        
        _lastSuccessfulSearchTime.set(durationInNanoseconds);
        _totalSuccessfulSearchTime.addAndGet(durationInNanoseconds);
        
        // The comparison is strict, so a later request with the same duration leaves the earlier
        // slowest record in place.
        if (durationInNanoseconds > _slowestRequestSuccessfulSearchTime.get()) {
        	_slowestRequestSuccessfulSearchTime.set(durationInNanoseconds);
        	_slowestRequestOffset.set(offset);
        	_slowestRequestLimit.set(limit);
        	_slowestRequestQuery.set(query);
            _slowestRequestQuerySortFields.set(sort);
            _slowestRequestQueryFilter.set(filter);
            _slowestRequestHitSize.set(totalNumberOfHits);
            _slowestRequestSuccessfulLuceneSearchTime.set(searchTime);
            _slowestRequestResultSize.set(searchHitSize);
            // Approximates when the request started by subtracting its duration from the current
            // time, for example 10,000 ms minus 2,500,000,000 ns (2,500 ms) gives 7,500 ms.
            _slowestRequestTimestamp.set(System.currentTimeMillis() - TimeUnit.NANOSECONDS.toMillis(durationInNanoseconds));
        }
    }

    public void incGetSearchable() {
        _totalGetSearchableCalls.incrementAndGet();
    }

    public long getLastLimit() {
        return _lastLimit.get();
    }

    public long getLastOffset() {
        return _lastOffset.get();
    }    
    
    public long getLastHitSize() {
        return _lastHitSize.get();
    }

    public long getTotalHitSize() {
        return _totalHitSize.get();
    }

    public long getLastSuccessfulSearchTime() {
        // toMillis truncates, so 1,999,999 ns is reported as 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(_lastSuccessfulSearchTime.get());
    }

    /**
     * The sum is converted once, at read time, so truncation does not build up for each query.
     */
    public long getTotalSuccessfulSearchTime() {
        return TimeUnit.NANOSECONDS.toMillis(_totalSuccessfulSearchTime.get());
    }

    public long getLastSuccessfulLuceneSearchTime() {
        return _lastSuccessfulLuceneSearchTime.get();
    }

    public long getTotalSuccessfulLuceneSearchTime() {
        return _totalSuccessfulLuceneSearchTime.get();
    }

    public String getLastQuery() {
        return toString(_lastQuery.get(), _lastQuerySortFields.get(),
                _lastQueryFilter.get());
    }

    public long getLastResultSize() {
        return _lastResultSize.get();
    }

    public boolean isLastQuerySuccessful() {
        return _lastQuerySuccessful.get();
    }

    public long getTotalResultSize() {
        return _totalResultSize.get();
    }

    public long getTotalSuccessfulQueries() {
        return _totalSuccessfulQueries.get();
    }

    public long getTotalUnsuccessfulQueries() {
        return _totalUnsuccessfulQueries.get();
    }

    public long getTotalGetSearchableCalls() {
        return _totalGetSearchableCalls.get();
    }

    /**
     * The zero check also guards against dividing by zero before any query is recorded. If only
     * failures are recorded, it returns 0. Example: 3 successful and 1 unsuccessful give 100.0 / 4
     * * 3 = 75.0, which rounds to 75.
     */
    public int getSuccessfulQueryPercentage() {
        long totalSuccessful = getTotalSuccessfulQueries();
        
        if (totalSuccessful == 0) {
            return 0;
        }
        
        return (int) Math.round(100.0 / (totalSuccessful + getTotalUnsuccessfulQueries()) * totalSuccessful);
    }
    
    /**
     * Integer division of the truncated millisecond total, for example 2,500 ms over 3 queries
     * gives 833.
     */
    public long getAverageSuccessfulSearchTime() {
        long totalSuccessful = getTotalSuccessfulQueries();
        
        if (totalSuccessful == 0) {
            return 0;
        }
        
        return getTotalSuccessfulSearchTime() / totalSuccessful;
    }

    /**
     * Uses the same unit as SearchResult.getSearchTime, because the Lucene times are never
     * converted.
     */
    public long getAverageSuccessfulLuceneSearchTime() {
        long totalSuccessful = getTotalSuccessfulQueries();
        
        if (totalSuccessful == 0) {
            return 0;
        }
        
        return getTotalSuccessfulLuceneSearchTime() / totalSuccessful;
    }
    
	public long getSlowestRequestLimit() {
		return _slowestRequestLimit.get();
	}

	public long getSlowestRequestOffset() {
		return _slowestRequestOffset.get();
	}

	public long getSlowestRequestHitSize() {
		return _slowestRequestHitSize.get();
	}

	public String getSlowestRequestQuery() {
		return toString(_slowestRequestQuery.get(), _slowestRequestQuerySortFields.get(),
				_slowestRequestQueryFilter.get());
	}

	public long getSlowestRequestResultSize() {
		return _slowestRequestResultSize.get();
	}

	public long getSlowestRequestSearchTime() {
		return TimeUnit.NANOSECONDS.toMillis(_slowestRequestSuccessfulSearchTime.get());
	}

	public long getSlowestRequestLuceneSearchTime() {
		return _slowestRequestSuccessfulLuceneSearchTime.get();
	}
	
	/**
	 * Before any successful query the field is 0, so the Date is the epoch.
	 */
	public Date getSlowestRequestTimestamp() {
		return new Date(_slowestRequestTimestamp.get());
	}

    /**
     * Returns null when no query has been recorded yet, and appends sort and filter only when
     * present, for example "QUERY:q, FILTER:f".
     */
    private String toString(Query query, Sort sort, Filter filter) {
        if (null == query) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("QUERY:" + query.toString());
        if (null != sort) {
            sb.append(", SORT:" + sort);
        }
        if (null != filter) {
            sb.append(", FILTER:" + filter);
        }

        return sb.toString();
    }
}
