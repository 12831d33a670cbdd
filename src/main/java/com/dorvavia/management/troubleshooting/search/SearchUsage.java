/*
 * Holds a fixed snapshot of one search's statistics (query text, timings, hit count, limit, offset
 * and a success flag) and derives a status from them.
 */
package com.dorvavia.management.troubleshooting.search;

import com.dorvavia.management.troubleshooting.Status;

public class SearchUsage {

    private final String _name;

    private final String _query;

    private final long _searchTime;

    private final long _hitSize;

    private final long _limit;

    private final long _offset;

    private final long _totalSearchTime;

    private final boolean _successful;

    public SearchUsage(String name, String query, long searchTime, long hitSize, long limit, long offset,
            long totalSearchTime, boolean successful) {

        _name = name;
        _query = query;
        _searchTime = searchTime;
        _hitSize = hitSize;
        _limit = limit;
        _offset = offset;
        _totalSearchTime = totalSearchTime;
        _successful = successful;
    }

    public String getName() {
        return _name;
    }

    public String getQuery() {
        return _query;
    }

    public long getSearchTime() {
        return _searchTime;
    }

    public long getHitSize() {
        return _hitSize;
    }

    public long getLimit() {
        return _limit;
    }

    public long getOffset() {
        return _offset;
    }

    public long getTotalSearchTime() {
        return _totalSearchTime;
    }

    public boolean isSuccessful() {
        return _successful;
    }

    /**
     * Slowness takes precedence over absence: a search time above 1000 gives ALERT even with a
     * null query, and otherwise a null query gives NOT_AVAILABLE. The collector's defaults of a
     * null query and -1 therefore give NOT_AVAILABLE.
     */
    public Status getStatus() {
        return (_searchTime > 1000) ? Status.ALERT
                : ((_query == null) ? Status.NOT_AVAILABLE : Status.OK);
    }
}
