/*
 * Carries the SearchConfig to each search widget's buildSearchQuery call. The config is set once
 * in the constructor.
 */
package com.dorvavia.cm.app.search.searchwidget;

import com.dorvavia.cm.app.search.SearchConfig;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class SearchContext {
    private SearchConfig searchConfig;

    public SearchContext(SearchConfig searchConfig) {
        this.searchConfig = searchConfig;
    }

    public SearchConfig getSearchConfig() {
        return searchConfig;
    }
}
