package com.dorvavia.search.solr;

import com.dorvavia.management.ServiceNotAvailableException;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Iterator;

import org.apache.solr.client.solrj.SolrServerException;

/**
 * Represents a result from a solr query which straightforward handles
 * pagination. It does not handle "dropping" any documents for reasons other
 * than pagination.
 */
@PublicApi
public interface SearchResult extends Iterable<SearchResultPage>
{
    /**
     * Returns the approximate number of pages that will fill the requested row
     * range for the original query.
     * <p/>
     * This takes into account the requested first row for the first page, but
     * is limited the requested number of rows (collect_rows_hint may be
     * less and then the last page will be even smaller).
     */
    public int getApproximateNumberOfPages()
            throws IllegalStateException;

    /**
     * An iterator for the pages fulfuilling the requested row range. (Since
     * trimming off "drop" rows is not handled, actual contents might be less). 
     * 
     * Requesting an iterator repeatedly will use the cached results from the 
     * previous iterator requests, but will issue a new set of queries.
     * 
     * To be absolutely certain that the result is recalculated from scratch, get
     * a new SearchResult object instead with a fresh {@link SolrQuery} copy.
     */
    public Iterator<SearchResultPage> iterator();

    /**
     * Returnes a search result page based on first row and page size, or from
     * the cache if available. Keep in mind that rows/documents can be
     * "dropped" and therefor there is no guarantee that there will be a page
     * returned even if the requested first row is within the requested range.
     * 
     * @param rowPosition
     *            row position (starting with 0) of first row on requested page.
     * 
     */
    SearchResultPage getPage(int rowPosition)
            throws SolrServerException, ServiceNotAvailableException;
}
