package com.dorvavia.search.solr;

import com.dorvavia.cm.ContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Use this to filter the result data after it's has been retrieved from the
 * index. No more data will be fetched than necessary for the requested page.
 * This means that if you use this to remove a lot of results the data returned
 * might turn out to be less than the page size requested. (Slightly more data
 * might sometimes be fetched than the page size to manage pages that become
 * smaller when filtered).
 * <p/>
 * To use this you create a class which implements this interface and use it in
 * a call to
 * {@link PostFilteredSearchClient#filteredSearch(SolrQuery, int, PostFilter...)}.
 * <p/>
 * Well known usage areas for this are filtering out results which the caller is
 * not allowed to see based on security credentials.
 */
@PublicApi
public interface PostFilter
{
    /**
     * To keep a result in the filtered result, return true.
     */
    public boolean accept(ContentId cid);
}
