/*
 * Creates a StandardSearchService, on port 0 when no port is given, and reports through
 * useSearchService whether a service should be used. The flag starts true and turns false after a
 * RemoteException in createSearchService, which then returns null. updateSearchService always
 * returns true.
 */
package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.search.SearchService;
import com.dorvavia.cm.search.index.search.StandardSearchService;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default search service strategy, creating a StandardSearchService.
 */
@PublicApi
public class StandardSearchServiceStrategy implements SearchServiceStrategy {

    private static String CLASS = StandardSearchServiceStrategy.class.getName();

    private static Logger logger = Logger.getLogger(CLASS);

    private static final String NEXT_OPTIMIZE_DATE = "nextOptimizeDate";

    private boolean useSearchService = true;

    public boolean useSearchService() {
        return useSearchService;
    }

    public boolean updateSearchService() {
        return true;
    }

    public SearchService createSearchService() {
        // Uses port 0, so a failure here follows the same path as the port overload.
        return createSearchService(0);
    }

    public SearchService createSearchService(int port) {
        try {
            SearchService svc = new StandardSearchService(port);
            return svc;
        } catch (RemoteException e) {
            logger.logp(Level.WARNING, CLASS, "createSearchService", "Could not create StandardSearchService", e);
            // Nothing in this class sets the flag back to true, so a later successful creation
            // still leaves useSearchService false.
            useSearchService = false;
            return null;
        }
    }
}
