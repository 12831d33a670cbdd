package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Date;

/**
 * A simple class to decide if the search service should be updated.
 * Updates will be done on an interval specified in the constructor.
 */
@PublicApi
public class SearchServiceUpdateScheduler {
    private Date nextSearchServiceUpdate;

    private int updateIntervalMillis;

    public SearchServiceUpdateScheduler(int updateIntervalSeconds) {
        // 180 gives 180000. Inputs above 2147483 seconds overflow int.
        updateIntervalMillis = updateIntervalSeconds * 1000;
    }

    public boolean shouldUpdateSearchService() {
        // The first call always returns true. The next update is counted from the time of this
        // call, not from the previous due time.
        if (nextSearchServiceUpdate == null || nextSearchServiceUpdate.before(new Date())) {
            nextSearchServiceUpdate = new Date(System.currentTimeMillis()
                    + updateIntervalMillis);
            return true;
        } else {
            return false;
        }
    }
}
