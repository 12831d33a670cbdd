/*
 * Supplies a PublicSearchService for an index. The service is reported as wanted until creating
 * one throws a RemoteException. Updates are allowed at most once per 180-second interval, decided
 * by a SearchServiceUpdateScheduler.
 */
package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.search.PublicSearchService;
import com.dorvavia.cm.search.index.search.SearchService;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class PublicSearchServiceStrategy implements SearchServiceStrategy {
    private static String CLASS = PublicSearchServiceStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private boolean useSearchService;

    private SearchServiceUpdateScheduler updateScheduler;

    public PublicSearchServiceStrategy() {
        useSearchService = true;
        // 180 seconds become 180000 ms inside the scheduler. Its first check returns true, and
        // later checks return true only after the interval has passed.
        updateScheduler = new SearchServiceUpdateScheduler(180);
    }

    public boolean useSearchService() {
        return useSearchService;
    }

    public boolean updateSearchService() {
        return updateScheduler.shouldUpdateSearchService();
    }

    public SearchService createSearchService() {
        return createSearchService(0);
    }

    public SearchService createSearchService(int port) {
        try {
            return new PublicSearchService(port);
        } catch (RemoteException e) {
            logger.logp(Level.WARNING, CLASS, "createSearchService",
                    "Could not create StandardSearchService", e);
            // Once cleared, useSearchService returns false for this instance, even if a later
            // creation succeeds.
            useSearchService = false;
            return null;
        }
    }
}
