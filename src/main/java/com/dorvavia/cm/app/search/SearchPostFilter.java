package com.dorvavia.cm.app.search;

import com.dorvavia.cm.search.index.search.SearchResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Implemented by a policy that wants to filter the result of the search
 * that is done with the search engine.
 */
@PublicApi
public interface SearchPostFilter {
    /**
     * Gets the search engine's result and returns what should be kept.
     */
    public SearchResult filterSearchResults(SearchResult results);
}
