package com.dorvavia.cm.app.search;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * Classes implementing this interface are search widgets that provide their result as content ids.
 */
@PublicApi
public interface SearchResultProvider {
    /**
     * Returns the content ids of the current search result.
     */
    public List<ContentId> getSearchResult();
}
