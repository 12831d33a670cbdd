package com.dorvavia.search.metadata;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * The result of a meta data search, wrapping the list of content ids.
 * 
 * @see MetaDataSearcher#search(SearchCriteria)
 */
@PublicApi
public interface MetaDataSearchResult
{
    /**
     * Returns a List of ContentIds matching the search query.
     */
    List<ContentId> getContentIds();
}
