/*
 * Chains search post filters: each registered filter receives the previous filter's output, in the
 * order added. With no filters, the input result is returned unchanged.
 */
package com.dorvavia.cm.app.search.impl;

import com.dorvavia.cm.app.search.SearchPostFilter;
import com.dorvavia.cm.search.index.search.SearchResult;

import java.util.ArrayList;

public class MultiSearchPostFilter implements SearchPostFilter {
    private final ArrayList<SearchPostFilter> _filters = new ArrayList<SearchPostFilter>();

    public void add(SearchPostFilter filter) {
        _filters.add(filter);
    }

    public SearchResult filterSearchResults(SearchResult searchResults) {
        SearchResult tmp = searchResults;

        for (SearchPostFilter filter : _filters) {
            tmp = filter.filterSearchResults(tmp);
        }

        return tmp;
    }
}
