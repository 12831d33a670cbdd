/*
 * Adapts an IndexServerImpl to the SearchServiceLocator interface by forwarding both lookups to
 * it.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.search.SearchServiceLocator;
import com.dorvavia.cm.search.index.search.RemoteSearchService;
import com.dorvavia.management.ServiceNotAvailableException;

final class SearchServiceLocatorFromIndexServer implements SearchServiceLocator {
    private final IndexServerImpl indexServerImpl;

    SearchServiceLocatorFromIndexServer(IndexServerImpl indexServerImpl) {
        this.indexServerImpl = indexServerImpl;
    }

    public String[] getIndexNames() throws ServiceNotAvailableException {
        return indexServerImpl.getIndexNames();
    }

    public RemoteSearchService getRemoteSearchService(String indexName) throws ServiceNotAvailableException,
            ApplicationNotRunningException, IllegalArgumentException {
        // Resolves the indexer for the name on each call and then asks it for its remote search
        // service, so nothing is cached between calls.
        return indexServerImpl.getIndexer(indexName).getRemoteSearchService();
    }

}
