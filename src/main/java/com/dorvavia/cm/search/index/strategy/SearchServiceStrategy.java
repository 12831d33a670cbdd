package com.dorvavia.cm.search.index.strategy;

import com.dorvavia.cm.search.index.search.SearchService;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The interface which an index strategy can implement if a search service is to be created
 * along with the index.
 *
 */
@PublicApi
public interface SearchServiceStrategy {
    /**
     * Returns if a search service should be created for this index
     * @return true if a search service should be created
     */
    public boolean useSearchService();

    /**
     * Returns if the search service should be updated
     * @return true if the search service should be updated.
     */
    public boolean updateSearchService();

    /**
     * Create an instance of a search service to be used by this index. 
     * @return an instance of a search service interface
     */
    public SearchService createSearchService();

    /**
     * Create an instance of a search service to be used by this index
     * on a specific port.
     * @param port the port to be used by the search service instance
     * @return an instance of a search service interface
     */
    public SearchService createSearchService(int port);
}
