package com.dorvavia.search.metadata;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Searches for content based on categorization metadata.
 * 
 * <p>Use the {@link SearchCriteriaBuilder} to build a
 * <code>SearchCriteria</code> object used to search for the meta data.
 */
@PublicApi
public interface MetaDataSearcher
{

    /**
     * Performs a meta-data search using the supplied search criteria.
     * 
     * @see SearchCriteriaBuilder
     */
    MetaDataSearchResult search(SearchCriteria criteria) throws SearchFailedException;

}
